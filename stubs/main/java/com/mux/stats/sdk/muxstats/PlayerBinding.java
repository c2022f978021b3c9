/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.muxstats;

import androidx.media3.common.Player;

/** Connects a player's events to a {@link MuxStatsSdkMedia3}. */
public interface PlayerBinding<P extends Player> {

  void bindPlayer(P player, MuxStatsSdkMedia3<P> muxStats);

  void unbindPlayer(P player);
}
