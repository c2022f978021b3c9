/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.media3_ima;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;
import com.mux.stats.sdk.core.events.playback.AdBreakEndEvent;
import com.mux.stats.sdk.core.events.playback.AdBreakStartEvent;
import com.mux.stats.sdk.core.events.playback.AdEndedEvent;
import com.mux.stats.sdk.core.events.playback.AdFirstQuartileEvent;
import com.mux.stats.sdk.core.events.playback.AdMidpointEvent;
import com.mux.stats.sdk.core.events.playback.AdPauseEvent;
import com.mux.stats.sdk.core.events.playback.AdPlayEvent;
import com.mux.stats.sdk.core.events.playback.AdPlayingEvent;
import com.mux.stats.sdk.core.events.playback.AdThirdQuartileEvent;
import com.mux.stats.sdk.core.model.AdData;
import com.mux.stats.sdk.muxstats.AdCollector;
import com.mux.stats.sdk.muxstats.MuxStatsSdkMedia3;

/**
 * IMA ad listener that records the IMA ad events as Mux ad events of a view, then hands each
 * event on to the listeners it wraps.
 */
public class MuxImaAdsListener implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

  private final MuxStatsSdkMedia3<?> muxStats;
  @Nullable private final AdEvent.AdEventListener adEventListener;
  @Nullable private final AdErrorEvent.AdErrorListener adErrorListener;

  private MuxImaAdsListener(MuxStatsSdkMedia3<?> muxStats,
      @Nullable AdEvent.AdEventListener adEventListener,
      @Nullable AdErrorEvent.AdErrorListener adErrorListener) {
    this.muxStats = muxStats;
    this.adEventListener = adEventListener;
    this.adErrorListener = adErrorListener;
  }

  public static MuxImaAdsListener newListener(MuxStatsSdkMedia3<?> muxStats,
      @Nullable AdEvent.AdEventListener adEventListener,
      @Nullable AdErrorEvent.AdErrorListener adErrorListener) {
    return new MuxImaAdsListener(muxStats, adEventListener, adErrorListener);
  }

  @Override
  public void onAdEvent(AdEvent adEvent) {
    AdCollector collector = muxStats.getAdCollector();
    Player player = muxStats.getBoundPlayer();
    Ad ad = adEvent.getAd();
    switch (adEvent.getType()) {
      case CONTENT_PAUSE_REQUESTED:
        collector.onStartPlayingAds();
        dispatch(collector, new AdBreakStartEvent(null), player, ad);
        break;
      case STARTED:
      case RESUMED:
        dispatch(collector, new AdPlayEvent(null), player, ad);
        dispatch(collector, new AdPlayingEvent(null), player, ad);
        break;
      case FIRST_QUARTILE:
        dispatch(collector, new AdFirstQuartileEvent(null), player, ad);
        break;
      case MIDPOINT:
        dispatch(collector, new AdMidpointEvent(null), player, ad);
        break;
      case THIRD_QUARTILE:
        dispatch(collector, new AdThirdQuartileEvent(null), player, ad);
        break;
      case PAUSED:
        dispatch(collector, new AdPauseEvent(null), player, ad);
        break;
      case COMPLETED:
      case SKIPPED:
        dispatch(collector, new AdEndedEvent(null), player, ad);
        break;
      case CONTENT_RESUME_REQUESTED:
        dispatch(collector, new AdBreakEndEvent(null), player, ad);
        collector.onFinishPlayingAds(player.getPlayWhenReady());
        break;
      default:
        break;
    }
    if (adEventListener != null) {
      adEventListener.onAdEvent(adEvent);
    }
  }

  @Override
  public void onAdError(AdErrorEvent adErrorEvent) {
    muxStats.getAdCollector().dispatch(
        new com.mux.stats.sdk.core.events.playback.AdErrorEvent(null));
    if (adErrorListener != null) {
      adErrorListener.onAdError(adErrorEvent);
    }
  }

  private static void dispatch(AdCollector collector,
      com.mux.stats.sdk.core.events.playback.AdEvent event, Player player, @Nullable Ad ad) {
    AdData adData = new AdData();
    MediaItem mediaItem = player.getCurrentMediaItem();
    if (mediaItem != null && mediaItem.localConfiguration != null
        && mediaItem.localConfiguration.adsConfiguration != null) {
      adData.setAdTagUrl(mediaItem.localConfiguration.adsConfiguration.adTagUri.toString());
    }
    if (ad != null) {
      adData.setAdId(ad.getAdId());
      adData.setAdCreativeId(ad.getCreativeId());
      UniversalAdId[] universalAdIds = ad.getUniversalAdIds();
      if (universalAdIds != null && universalAdIds.length > 0) {
        adData.setAdUniversalId(universalAdIds[0].getAdIdValue());
      }
    }
    event.setAdData(adData);
    collector.dispatch(event);
  }
}
