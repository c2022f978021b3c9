/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.media3_ima

import androidx.media3.common.Player

/** The ad tag URL of the player's current media item, or null when it has no ads configuration. */
val Player.adTagUrl: String?
    get() = currentMediaItem?.localConfiguration?.adsConfiguration?.adTagUri?.toString()
