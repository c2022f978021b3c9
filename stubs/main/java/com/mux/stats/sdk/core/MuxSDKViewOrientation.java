/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.core;

/** Orientation of the player view. */
public enum MuxSDKViewOrientation {
  PORTRAIT,
  LANDSCAPE
}
