package com.alletec.doris.entity;

import java.util.Arrays;

/**
 * Information about the occurring of any ad event.
 */

public class DorisAdEvent {

    public Event event;

    public Details details;

    public DorisAdEvent() {
        event = Event.UNKNOWN;
        details = new Details();
    }

    public static DorisAdEvent of(Event event) {
        DorisAdEvent adEvent = new DorisAdEvent();
        adEvent.event = event;
        return adEvent;
    }

    @Override
    public String toString() {
        return "DorisAdEvent{type=" + event + ", details=" + details + '}';
    }


    public enum Event {
        AD_MARKERS_CHANGED,
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_STARTED,
        AD_FIRST_QUARTILE,
        AD_MIDPOINT,
        AD_THIRD_QUARTILE,
        AD_ENDED,
        AD_LOADING,
        AD_LOADED,
        AD_PAUSED,
        AD_RESUMED,
        AD_SKIPPED,
        AD_CLICKED,
        AD_TAPPED,
        AD_POST_ROLL_SKIPPED,
        REQUIRE_AD_TAG_PARAMETERS,
        ERROR,
        UNKNOWN,
        ;

        Event() {
        }
    }

    public enum AdType {
        IMA_CSAI,
        IMA_CSAI_LIVE,
        IMA_DAI,
        YO_SSAI,
        AMT_SSAI
    }

    public enum AdPosition {
        PREROLL,
        MIDROLL,
        POSTROLL
    }

    public enum AdProvider {
        IMA("Google IMA SDK"),
        YO_SPACE("VelnoDex SDK");

        public final String providerName;

        AdProvider(String providerName) {
            this.providerName = providerName;
        }
    }

    public static class AdMarkers {
        public final long[] adGroupTimesMs;
        public final boolean[] playedAdGroups;

        public AdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount) {
            boolean sizeMismatch = adGroupCount != adGroupTimesMs.length;
            this.adGroupTimesMs = sizeMismatch ? Arrays.copyOf(adGroupTimesMs, adGroupCount) : adGroupTimesMs;
            this.playedAdGroups = sizeMismatch ? Arrays.copyOf(playedAdGroups, adGroupCount) : playedAdGroups;
        }

        @Override
        public String toString() {
            return "AdMarkers{adGroupTimesMs=" + Arrays.toString(adGroupTimesMs)
                    + ", playedAdGroups=" + Arrays.toString(playedAdGroups) + '}';
        }
    }

    public static class Details {

        public AdType adType;

        public AdProvider adProvider;

        public String eventType;

        public String creativeId;

        public String streamId;

        /**
         * The media's description.
         */
        public String description;

        /**
         * The media's title.
         */
        public String title;

        /**
         * The most accurate ad system's name, identifying the ad used for this media.
         */
        public String adSystem;

        /**
         * The media's ad id.
         */
        public String adId;

        /**
         * The type of the delivered ad.
         */
        public String contentType;

        /**
         * The duration of the ad.
         */
        public long durationMs = -1;

        /**
         * The width of the ad.
         */
        public int width = -1;

        /**
         * The height of the ad.
         */
        public int height = -1;

        /**
         * The index of the current ad in the pod.
         */
        public int adIndex = -1;

        /**
         * The total count of ads in the pod.
         */
        public int totalAds = -1;


        /**
         * This field is available for IMA SSAI.
         * The adUniversalId value is set by demand-side platforms to identify the media that is associated with the creative.
         */
        public String adUniversalId;

        /**
         * This field is available for IMA SSAI.
         * The adUniversalIdRegistry value identifies the registry used for the ADUniversalId.
         */
        public String adUniversalIdRegistry;


        public long positionMs = -1;

        public AdPosition podPosition;

        public int podIndex = -1;

        public Exception error;

        public AdMarkers adMarkers;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Details{");
            sb.append("adType=").append(adType);
            if (eventType != null) {
                sb.append(", eventType=").append(eventType);
            }
            if (streamId != null) {
                sb.append(", streamId=").append(streamId);
            }
            if (adMarkers != null) {
                sb.append(", adMarkers=").append(adMarkers);
            } else if (error != null) {
                sb.append(", error=").append(error.getMessage());
            } else if (adId != null) {
                sb.append(", adId=").append(adId);
                sb.append(", contentType=").append(contentType);
                sb.append(", durationMs=").append(durationMs);
                sb.append(", width=").append(width);
                sb.append(", height=").append(height);
                sb.append(", adIndex=").append(adIndex);
                sb.append(", totalAds=").append(totalAds);
            }
            if (positionMs != -1) {
                sb.append(", positionMs=").append(positionMs);
            }
            return sb.append('}').toString();
        }

    }

}
