/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.muxstats;

import com.mux.stats.sdk.core.events.playback.AdEvent;

/** Collects the ad events of a {@link MuxStatsSdkMedia3} view. */
public class AdCollector {

  private final MuxStatsSdkMedia3<?> muxStats;
  private boolean playingAds;

  AdCollector(MuxStatsSdkMedia3<?> muxStats) {
    this.muxStats = muxStats;
  }

  /** Called when an ad break starts: content events stop counting as content. */
  public void onStartPlayingAds() {
    playingAds = true;
  }

  /**
   * Called when an ad break ends.
   *
   * @param willPlayImmediately whether content resumes playing at once (then play and playing
   *     are recorded for the content).
   */
  public void onFinishPlayingAds(boolean willPlayImmediately) {
    playingAds = false;
    if (willPlayImmediately) {
      muxStats.recordEvent(MuxStatsSdkMedia3.EVENT_PLAY);
      muxStats.recordEvent(MuxStatsSdkMedia3.EVENT_PLAYING);
    }
  }

  public boolean isPlayingAds() {
    return playingAds;
  }

  public void dispatch(AdEvent event) {
    muxStats.recordAdEvent(event);
  }
}
