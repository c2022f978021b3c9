/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.core.model;

/** Player-level customer data of a Mux view. */
public class CustomerPlayerData {

  private String environmentKey;
  private String viewerUserId;
  private String playerName;
  private String playerVersion;
  private String subPropertyId;
  private String experimentName;

  public String getEnvironmentKey() {
    return environmentKey;
  }

  public void setEnvironmentKey(String environmentKey) {
    this.environmentKey = environmentKey;
  }

  public String getViewerUserId() {
    return viewerUserId;
  }

  public void setViewerUserId(String viewerUserId) {
    this.viewerUserId = viewerUserId;
  }

  public String getPlayerName() {
    return playerName;
  }

  public void setPlayerName(String playerName) {
    this.playerName = playerName;
  }

  public String getPlayerVersion() {
    return playerVersion;
  }

  public void setPlayerVersion(String playerVersion) {
    this.playerVersion = playerVersion;
  }

  public String getSubPropertyId() {
    return subPropertyId;
  }

  public void setSubPropertyId(String subPropertyId) {
    this.subPropertyId = subPropertyId;
  }

  public String getExperimentName() {
    return experimentName;
  }

  public void setExperimentName(String experimentName) {
    this.experimentName = experimentName;
  }
}
