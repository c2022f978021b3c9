/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.core.model;

/** Free custom dimensions of a Mux view. */
public class CustomData {

  private String customData1;
  private String customData2;
  private String customData3;

  public String getCustomData1() {
    return customData1;
  }

  public void setCustomData1(String customData1) {
    this.customData1 = customData1;
  }

  public String getCustomData2() {
    return customData2;
  }

  public void setCustomData2(String customData2) {
    this.customData2 = customData2;
  }

  public String getCustomData3() {
    return customData3;
  }

  public void setCustomData3(String customData3) {
    this.customData3 = customData3;
  }
}
