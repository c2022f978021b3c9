/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.core.model;

/** Data of the ad an ad event is about. */
public class AdData {

  private String adTagUrl;
  private String adId;
  private String adCreativeId;
  private String adUniversalId;

  public String getAdTagUrl() {
    return adTagUrl;
  }

  public void setAdTagUrl(String adTagUrl) {
    this.adTagUrl = adTagUrl;
  }

  public String getAdId() {
    return adId;
  }

  public void setAdId(String adId) {
    this.adId = adId;
  }

  public String getAdCreativeId() {
    return adCreativeId;
  }

  public void setAdCreativeId(String adCreativeId) {
    this.adCreativeId = adCreativeId;
  }

  public String getAdUniversalId() {
    return adUniversalId;
  }

  public void setAdUniversalId(String adUniversalId) {
    this.adUniversalId = adUniversalId;
  }
}
