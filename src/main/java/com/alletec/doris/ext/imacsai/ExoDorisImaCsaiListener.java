package com.alletec.doris.ext.imacsai;

import androidx.annotation.OptIn;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;

import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.internal.DorisAdHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;

@OptIn(markerClass = UnstableApi.class)
public class ExoDorisImaCsaiListener implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    /**
     * Must be set before IMA delivers any event, because dispatchAdEvent calls it without a check.
     */
    private DorisAdHandler adHandler;
    /**
     * Together with adId, this holds the state left by the last handleAdEvent call; each new call
     * compares against it to detect transitions.
     */
    private boolean isInAdBreak;
    private String adId;

    /**
     * Sets the ad handler.
     *
     * @param adHandler the ad handler
     */
    public void setAdHandler(DorisAdHandler adHandler) {
        this.adHandler = adHandler;
    }

    /**
     * Clears the ad break state and the current ad id.
     */
    public void reset() {
        // Clearing both fields makes the next STARTED or AD_BREAK_STARTED emit AD_BREAK_STARTED
        // again.
        isInAdBreak = false;
        adId = null;
    }

    /**
     * @see AdEvent.AdEventListener#onAdEvent(AdEvent)
     */
    @Override
    public void onAdEvent(AdEvent adEvent) {
        AdEvent.AdEventType eventType = adEvent.getType();
        // AD_PROGRESS is dropped before the switch, so it never falls through to the default
        // UNKNOWN branch.
        if (eventType == AdEvent.AdEventType.AD_PROGRESS) {
            return;
        }

        switch (eventType) {
            case AD_BREAK_FETCH_ERROR:
                // checkNotNull throws if the ad data has no adBreakTime entry; with a value of 30
                // the message reads "Fetch error for ad at 30 seconds".
                String adbreaktime = Assertions.checkNotNull((String) adEvent.getAdData().get("adBreakTime"));
                DorisAdEvent adErrorEvent = DorisAdEvent.of(DorisAdEvent.Event.ERROR);
                adErrorEvent.details.error = new Exception("Fetch error for ad at " + adbreaktime + " seconds");
                dispatchAdEvent(adErrorEvent);
                break;
            case AD_BREAK_ENDED:
            case CONTENT_RESUME_REQUESTED:
                // Passing no ad id means a still-tracked ad gets AD_ENDED before AD_BREAK_ENDED.
                handleAdEvent(/* isInAdBreak= */ false, /* includeAdId= */ false, adEvent);
                break;
            case AD_BREAK_STARTED:
            case CONTENT_PAUSE_REQUESTED:
            case COMPLETED:
                // COMPLETED keeps the break open but clears the ad id, so the current ad ends
                // without ending the break.
                handleAdEvent(/* isInAdBreak= */ true, /* includeAdId= */ false, adEvent);
                break;
            case LOADED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_LOADED, adEvent));
                break;
            case STARTED:
                handleAdEvent(/* isInAdBreak= */ true, /* includeAdId= */ true, adEvent);
                break;
            case FIRST_QUARTILE:
                // Calling handleAdEvent before the quartile dispatch means that, if STARTED was
                // missed, the break and ad start events still arrive before the quartile event.
                handleAdEvent(/* isInAdBreak= */ true, /* includeAdId= */ true, adEvent);
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_FIRST_QUARTILE, adEvent));
                break;
            case MIDPOINT:
                handleAdEvent(/* isInAdBreak= */ true, /* includeAdId= */ true, adEvent);
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_MIDPOINT, adEvent));
                break;
            case THIRD_QUARTILE:
                handleAdEvent(/* isInAdBreak= */ true, /* includeAdId= */ true, adEvent);
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_THIRD_QUARTILE, adEvent));
                break;
            case PAUSED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_PAUSED, adEvent));
                break;
            case RESUMED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_RESUMED, adEvent));
                break;
            case SKIPPED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_SKIPPED, adEvent));
                break;
            case CLICKED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_CLICKED, adEvent));
                break;
            case TAPPED:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_TAPPED, adEvent));
                break;
            default:
                dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.UNKNOWN, adEvent));
        }
    }

    /**
     * @see AdErrorEvent.AdErrorListener#onAdError(AdErrorEvent)
     */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        AdError error = adErrorEvent.getError();

        DorisAdEvent dorisAdEvent = DorisAdEvent.of(DorisAdEvent.Event.ERROR);
        dorisAdEvent.details.error = error;
        dispatchAdEvent(dorisAdEvent);
    }

    /**
     * Tracing from (false, null): STARTED with ad "a" emits AD_BREAK_STARTED then AD_STARTED;
     * COMPLETED clears the id and emits AD_ENDED; CONTENT_RESUME_REQUESTED then emits only
     * AD_BREAK_ENDED. A direct switch from ad "a" to "b" emits AD_STARTED alone, because the new
     * id is not null.
     */
    private void handleAdEvent(boolean isInAdBreak, boolean includeAdId, AdEvent adEvent) {
        String adId =
            includeAdId && adEvent != null && adEvent.getAd() != null
                ? adEvent.getAd().getAdId()
                : null;

        boolean adBreakStateChanged = this.isInAdBreak != isInAdBreak;
        boolean adIdChanged = !Util.areEqual(this.adId, adId);

        // The checks are ordered so a break opens before its ad starts and an ad ends before its
        // break closes.
        if (adBreakStateChanged && isInAdBreak) {
            dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_BREAK_STARTED, adEvent));
        }

        if (adIdChanged) {
            DorisAdEvent.Event lifecycleEvent = adId == null
                ? DorisAdEvent.Event.AD_ENDED : DorisAdEvent.Event.AD_STARTED;
            dispatchAdEvent(toDorisAdEvent(lifecycleEvent, adEvent));
        }

        if (adBreakStateChanged && !isInAdBreak) {
            dispatchAdEvent(toDorisAdEvent(DorisAdEvent.Event.AD_BREAK_ENDED, adEvent));
        }

        // State is stored only after all dispatches, so the comparisons above see the previous
        // values.
        this.isInAdBreak = isInAdBreak;
        this.adId = adId;
    }

    /**
     * Converts an Ima AdEvent to a DorisAdEvent.
     *
     * @param eventType the DorisAdEvent event
     * @param adEvent the Ima AdEvent
     * @return the DorisAdEvent
     */
    private DorisAdEvent toDorisAdEvent(DorisAdEvent.Event eventType, AdEvent adEvent) {
        DorisAdEvent event = DorisAdEvent.of(eventType);
        // Each event gets fresh details here, so values from an earlier event never carry over.
        event.details = new DorisAdEvent.Details();

        Ad imaAd = null;
        if (adEvent != null) {
            imaAd = adEvent.getAd();
            event.details.eventType = adEvent.getType().name();
        }
        // Without an ad only the event type is filled in
        if (imaAd == null) {
            return event;
        }

        event.details.adId = imaAd.getAdId();
        event.details.title = imaAd.getTitle();
        event.details.description = imaAd.getDescription();
        UniversalAdId[] universalAdIds = imaAd.getUniversalAdIds();
        if (universalAdIds != null && universalAdIds.length > 0) {
            event.details.adUniversalId = universalAdIds[0].getAdIdValue();
            event.details.adUniversalIdRegistry = universalAdIds[0].getAdIdRegistry();
        }
        event.details.contentType = imaAd.getContentType();
        event.details.adSystem = imaAd.getAdSystem();
        event.details.creativeId = imaAd.getCreativeId();

        // Duration is given in seconds: 15.2 becomes 15200 ms. Non-positive durations, widths and
        // heights leave the detail fields at their defaults.
        if (imaAd.getDuration() > 0) {
            event.details.durationMs = Math.round(imaAd.getDuration() * 1000);
        }
        if (imaAd.getVastMediaWidth() > 0) {
            event.details.width = imaAd.getVastMediaWidth();
        }
        if (imaAd.getVastMediaHeight() > 0) {
            event.details.height = imaAd.getVastMediaHeight();
        }

        AdPodInfo podInfo = imaAd.getAdPodInfo();
        if (podInfo != null) {
            event.details.adIndex = podInfo.getAdPosition();
            event.details.totalAds = podInfo.getTotalAds();
            event.details.podIndex = podInfo.getPodIndex();
            // Pod index -1 maps to POSTROLL, 0 to PREROLL, and any other value to MIDROLL.
            event.details.podPosition = getPodPosition(event.details.podIndex);
        }
        return event;
    }

    private void dispatchAdEvent(DorisAdEvent event) {
        event.details.adType = DorisAdEvent.AdType.IMA_CSAI;
        event.details.adProvider = DorisAdEvent.AdProvider.IMA;
        adHandler.handleAdEvent(event);
    }

    private DorisAdEvent.AdPosition getPodPosition(int podIndex) {
        switch (podIndex) {
            case -1:
                return DorisAdEvent.AdPosition.POSTROLL;
            case 0:
                return DorisAdEvent.AdPosition.PREROLL;
            default:
                return DorisAdEvent.AdPosition.MIDROLL;
        }
    }

    private String getAdEventString(AdEvent event) {
        StringBuilder builder = new StringBuilder("AdEvent{");
        // With a null event or no ad, the result is just "AdEvent{}"; missing pod info prints -1
        // for the index and the total.
        Ad ad = event == null ? null : event.getAd();

        if (ad != null) {
            AdPodInfo podInfo = ad.getAdPodInfo();
            builder.append("adId=")
                .append(ad.getAdId())
                .append(", eventType=")
                .append(event.getType())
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
        return builder.append("}").toString();
    }
}
