/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.core.events.playback;

import androidx.annotation.Nullable;

import com.mux.stats.sdk.core.model.AdData;
import com.mux.stats.sdk.core.model.PlayerData;

/** An ad playback event, named by its Mux event type. */
public abstract class AdEvent {

  private final String type;
  @Nullable private final PlayerData playerData;
  @Nullable private AdData adData;

  protected AdEvent(String type, @Nullable PlayerData playerData) {
    this.type = type;
    this.playerData = playerData;
  }

  public String getType() {
    return type;
  }

  @Nullable
  public PlayerData getPlayerData() {
    return playerData;
  }

  @Nullable
  public AdData getAdData() {
    return adData;
  }

  public void setAdData(@Nullable AdData adData) {
    this.adData = adData;
  }

  @Override
  public String toString() {
    return type;
  }
}
