/*
 * Translates IMA DAI ad and error callbacks into DorisAdEvent objects and forwards each one to the
 * DorisAdHandler given at construction. onAdEvent maps each IMA event type. Events that mark break
 * or ad boundaries go through handleAdEvent, which compares them with the stored break flag and ad
 * id to produce break-start, ad-start, ad-end and break-end events. Every dispatched event is
 * stamped with ad type, provider and stream id. The stream id is read lazily from the
 * StreamManager passed to setStreamManager and cached until release clears it.
 */
package com.alletec.doris.ext.imadai;

import static com.alletec.doris.entity.DorisAdEvent.Event.AD_BREAK_ENDED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_BREAK_STARTED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_CLICKED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_ENDED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_FIRST_QUARTILE;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_LOADED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_MIDPOINT;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_PAUSED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_RESUMED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_SKIPPED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_STARTED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_TAPPED;
import static com.alletec.doris.entity.DorisAdEvent.Event.AD_THIRD_QUARTILE;
import static com.alletec.doris.entity.DorisAdEvent.Event.UNKNOWN;

import androidx.media3.common.util.Util;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisAdEvent.AdProvider;
import com.alletec.doris.entity.DorisAdEvent.AdType;
import com.alletec.doris.entity.DorisAdEvent.Details;
import com.alletec.doris.entity.DorisAdEvent.Event;
import com.alletec.doris.ext.imadai.entity.AdInfo;
import com.alletec.doris.internal.DorisAdHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.StreamManager;

/**
 * The class for catching IMA event's and translating them into {@link
 * DorisAdEvent.Event}.
 *
 * <p>Custom event {@link DorisAdEvent.Event#AD_FIRST_QUARTILE} is fired when {@link
 * AdEvent.AdEventType#FIRST_QUARTILE} happened.
 *
 * <p>Custom event {@link DorisAdEvent.Event#AD_MIDPOINT} is fired when {@link
 * AdEvent.AdEventType#MIDPOINT} happened
 *
 * <p>Custom event {@link DorisAdEvent.Event#AD_THIRD_QUARTILE} is fired when {@link
 * AdEvent.AdEventType#THIRD_QUARTILE} happened
 *
 * <p>Custom event {@link DorisAdEvent.Event#AD_SKIPPED} is fired when {@link
 * AdEvent.AdEventType#SKIPPED} happened
 *
 * <p>Custom event {@link DorisAdEvent.Event#AD_PAUSED} is fired when {@link
 * AdEvent.AdEventType#PAUSED} happened
 *
 * <p>Custom event {@link DorisAdEvent.Event#AD_RESUMED} is fired when {@link
 * AdEvent.AdEventType#RESUMED} happened
 */
public class ExoDorisImaDaiListener {

  /**
   * Receives every dispatched event and the ad group marker updates.
   */
  private final DorisAdHandler adHandler;
  /**
   * Id of the ad currently treated as playing, or null outside an ad; handleAdEvent compares new
   * events against it.
   */
  private String adId;
  /**
   * Cached stream id; null means it has not been read yet, so getStreamId tries again.
   */
  private String streamId;
  private boolean isInAdBreak;
  private StreamManager streamManager;

  public ExoDorisImaDaiListener(final DorisAdHandler adHandler) {
    this.adHandler = adHandler;
  }

  public void setStreamManager(final StreamManager streamManager) {
    this.streamManager = streamManager;
  }

  /**
   * Resetting the break flag and ad id means the next event that enters a break on a reused
   * listener emits AD_BREAK_STARTED again.
   */
  public void release() {
    streamManager = null;
    isInAdBreak = false;
    adId = null;
    streamId = null;
  }

  /** Dispatches a request for ad tag parameters at the given position. */
  public void onRequireAdTagParameters(final long positionMs) {
    DorisAdEvent event = DorisAdEvent.of(Event.REQUIRE_AD_TAG_PARAMETERS);
    event.details.positionMs = positionMs;
    dispatchAdEvent(event);
  }

  public void onAdEvent(final AdEvent adEvent, final AdInfo adInfo) {
    final AdEventType adEventType = adEvent.getType();
    switch (adEventType) {
      case AD_PROGRESS: // ignore
        return;
      // The stream id is re-read before it is passed along with the marker times, so the markers
      // carry the manager's current id rather than a stale cached one.
      case CUEPOINTS_CHANGED:
        initStreamId();
        adHandler.setExtraAdGroupMarkers(
            getStreamId(),
            AdType.IMA_DAI,
            adInfo.getAdGroupTimesMs(),
            adInfo.getPlayedAdGroups());
        break;
      // These keep the break flag true with no ad id. A COMPLETED after an ad therefore emits
      // AD_ENDED while the break stays open.
      case AD_BREAK_STARTED:
      case CONTENT_PAUSE_REQUESTED:
      case COMPLETED:
        handleAdEvent(true, false, adEvent);
        break;
      // Example: from idle, STARTED with ad "a1" emits AD_BREAK_STARTED and then AD_STARTED, and
      // stores "a1".
      case STARTED:
        handleAdEvent(true, true, adEvent);
        break;
      // Quartile events also pass through handleAdEvent, so a missed STARTED or a new ad id still
      // produces the start events before the quartile event.
      case FIRST_QUARTILE:
        handleAdEvent(true, true, adEvent);
        dispatchAdEvent(toDorisAdEvent(AD_FIRST_QUARTILE, adEvent));
        break;
      case MIDPOINT:
        handleAdEvent(true, true, adEvent);
        dispatchAdEvent(toDorisAdEvent(AD_MIDPOINT, adEvent));
        break;
      case THIRD_QUARTILE:
        handleAdEvent(true, true, adEvent);
        dispatchAdEvent(toDorisAdEvent(AD_THIRD_QUARTILE, adEvent));
        break;
      // Leaving the break: if an ad id is still stored, AD_ENDED is sent before AD_BREAK_ENDED.
      case CONTENT_RESUME_REQUESTED:
      case AD_BREAK_ENDED:
        handleAdEvent(false, false, adEvent);
        break;
      case LOADED:
        dispatchAdEvent(toDorisAdEvent(AD_LOADED, adEvent));
        break;
      case PAUSED:
        dispatchAdEvent(toDorisAdEvent(AD_PAUSED, adEvent));
        break;
      case RESUMED:
        dispatchAdEvent(toDorisAdEvent(AD_RESUMED, adEvent));
        break;
      case SKIPPED:
        dispatchAdEvent(toDorisAdEvent(AD_SKIPPED, adEvent));
        break;
      case CLICKED:
        dispatchAdEvent(toDorisAdEvent(AD_CLICKED, adEvent));
        break;
      case TAPPED:
        dispatchAdEvent(toDorisAdEvent(AD_TAPPED, adEvent));
        break;
      // Unmapped types are still forwarded as UNKNOWN, with the IMA type name in
      // details.eventType.
      default:
        dispatchAdEvent(toDorisAdEvent(UNKNOWN, adEvent));
        break;
    }
  }

  /**
   * Error events carry no ad data; only the IMA error object is attached.
   */
  public void onAdError(final AdErrorEvent errorEvent) {
    AdError adError = errorEvent.getError();
    DorisAdEvent event = DorisAdEvent.of(Event.ERROR);
    event.details.error = adError;
    dispatchAdEvent(event);
  }

  /**
   * The fixed order is break start, then ad change, then break end, so listeners see
   * AD_BREAK_STARTED before AD_STARTED and AD_ENDED before AD_BREAK_ENDED within one call.
   */
  private void handleAdEvent(
      final boolean isInAdBreak, final boolean isInAd, final AdEvent adEvent) {
    // The ad id is only taken when the caller says an ad is playing; otherwise null, which counts
    // as "no ad".
    final String adId = isInAd && adEvent != null && adEvent.getAd() != null
        ? adEvent.getAd().getAdId()
        : null;
    final boolean adBreakChanged = this.isInAdBreak != isInAdBreak;
    // Util.areEqual treats two nulls as equal, so repeated break-only events emit no ad events.
    final boolean adChanged = !Util.areEqual(this.adId, adId);

    if (adBreakChanged && isInAdBreak) {
      dispatchAdEvent(toDorisAdEvent(AD_BREAK_STARTED, adEvent));
    }

    if (adChanged) {
      dispatchAdEvent(toDorisAdEvent(adId == null ? AD_ENDED : AD_STARTED, adEvent));
    }

    if (adBreakChanged && !isInAdBreak) {
      dispatchAdEvent(toDorisAdEvent(AD_BREAK_ENDED, adEvent));
    }

    // State is stored only after dispatch, so a repeated event with the same flags produces
    // nothing.
    this.isInAdBreak = isInAdBreak;
    this.adId = adId;
  }

  private DorisAdEvent toDorisAdEvent(final Event event, final AdEvent adEvent) {
    DorisAdEvent dorisAdEvent = DorisAdEvent.of(event);
    // A fresh Details replaces whatever DorisAdEvent.of supplied, so no fields carry over.
    dorisAdEvent.details = new Details();
    final Ad ad;
    if (adEvent != null) {
      ad = adEvent.getAd();
      dorisAdEvent.details.eventType = adEvent.getType().name();
    } else {
      ad = null;
    }

    if (ad != null) {
      dorisAdEvent.details.adId = ad.getAdId();
      dorisAdEvent.details.contentType = ad.getContentType();
      // IMA durations are in seconds; 15.5 becomes 15500 ms. Zero or negative values leave the
      // field at its default.
      if (ad.getDuration() > 0) {
        dorisAdEvent.details.durationMs = Math.round(ad.getDuration() * 1000D);
      }
      if (ad.getVastMediaWidth() > 0) {
        dorisAdEvent.details.width = ad.getVastMediaWidth();
      }
      if (ad.getVastMediaHeight() > 0) {
        dorisAdEvent.details.height = ad.getVastMediaHeight();
      }
      AdPodInfo podInfo = ad.getAdPodInfo();
      if (podInfo != null) {
        dorisAdEvent.details.adIndex = podInfo.getAdPosition();
        dorisAdEvent.details.totalAds = podInfo.getTotalAds();
      }
    }

    return dorisAdEvent;
  }

  private void dispatchAdEvent(final DorisAdEvent adEvent) {
    adEvent.details.adType = AdType.IMA_DAI;
    adEvent.details.adProvider = AdProvider.IMA;
    adEvent.details.streamId = getStreamId();
    adHandler.handleAdEvent(adEvent);
  }

  private void initStreamId() {
    // Stays null when no StreamManager has been set or after release.
    streamId = streamManager == null ? null : streamManager.getStreamId();
  }

  /**
   * A null result is not cached, so the manager is asked again on each call until it returns an
   * id.
   */
  private String getStreamId() {
    if (streamId == null) {
      initStreamId();
    }
    return streamId;
  }

  /**
   * Raw values: the duration stays in seconds, width and height come from getWidth and getHeight
   * rather than the VAST media size, and pod fields are -1 when pod info is absent.
   */
  private String getAdEventString(final AdEvent adEvent) {
    StringBuilder sb = new StringBuilder();
    sb.append("AdEvent{");
    final Ad ad = adEvent == null ? null : adEvent.getAd();
    if (ad != null) {
      AdPodInfo podInfo = ad.getAdPodInfo();
      sb.append("adId=")
          .append(ad.getAdId())
          .append(", eventType=")
          .append(adEvent.getType())
          .append(", contentType=")
          .append(ad.getContentType())
          .append(", durationMs=")
          .append(ad.getDuration())
          .append(", width=")
          .append(ad.getWidth())
          .append(", height=")
          .append(ad.getHeight())
          .append(", adIndex=")
          .append(podInfo == null ? -1 : podInfo.getAdPosition())
          .append(", totalAds=")
          .append(podInfo == null ? -1 : podInfo.getTotalAds());
    }

    sb.append("}");
    return sb.toString();
  }
}
