package com.velnodex.admanagement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Failures to deliver tracking beacons.
 */
public class TrackingErrors {

    /**
     * A tracking beacon that could not be delivered.
     */
    public static class Error {
        private final String mUrl;
        private final int mErrorCode;
        private final String mEventType;
        private final String mAdBreakIdentifier;
        private final String mMediaIdentifier;

        /**
         * @param url          the beacon URL as given, before macro substitution
         * @param errorCode    the HTTP status, or the negative {@link Constant.ResponseErrorCode} value when no response came
         * @param eventType    the tracking event
         * @param adBreakIdentifier the ad break identifier
         * @param mediaIdentifier   the advert media identifier
         */
        Error(String url, int errorCode, String eventType, String adBreakIdentifier, String mediaIdentifier) {
            mUrl = url;
            mErrorCode = errorCode;
            mEventType = eventType;
            mAdBreakIdentifier = adBreakIdentifier;
            mMediaIdentifier = mediaIdentifier;
        }

        public String getUrl() {
            return mUrl;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getEventType() {
            return mEventType;
        }

        public String getAdBreakIdentifier() {
            return mAdBreakIdentifier;
        }

        public String getMediaIdentifier() {
            return mMediaIdentifier;
        }

        public String toJsonString() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", mUrl);
                json.put("errorCode", mErrorCode);
                json.put("eventType", mEventType);
                json.put("adBreakId", mAdBreakIdentifier);
                json.put("mediaId", mMediaIdentifier);
            } catch (JSONException e) {
                return "{}";
            }
            return json.toString();
        }

        @Override
        public String toString() {
            return toJsonString();
        }
    }
}
