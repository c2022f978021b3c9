package com.velnodex.admanagement.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * What the HLS and DASH manifest parsers found in a master manifest: the analytics, pause and playback URLs
 * and the session identifier.
 */
public class PlaylistPayload {

    private final Map<String, String> mData;
    private final int mIntersegmentTimeout;
    private final String mRawData;

    /**
     * @param data                  values found by the parser, by key ({@code ANALYTICURL}, {@code PAUSEURL},
     *                              {@code LOCATION}, {@code SESSIONIDENTIFIER}, ...)
     * @param intersegmentTimeoutMs the time to wait for timed metadata between segments
     * @param rawData               the manifest as received
     */
    public PlaylistPayload(Map<String, String> data, int intersegmentTimeoutMs, String rawData) {
        mData = data == null ? new HashMap<>() : new HashMap<>(data);
        mIntersegmentTimeout = intersegmentTimeoutMs;
        mRawData = rawData;
    }

    public String getAnalyticUrl() {
        return mData.get("ANALYTICURL");
    }

    /**
     * @return the playback URL
     */
    public String getLocation() {
        return mData.get("LOCATION");
    }

    public String getPauseUrl() {
        return mData.get("PAUSEURL");
    }

    public String getSessionIdentifier() {
        return mData.get("SESSIONIDENTIFIER");
    }

    public int getIntersegmentTimeout() {
        return mIntersegmentTimeout;
    }

    public String getRawData() {
        return mRawData;
    }

    @Override
    public String toString() {
        return "PlaylistPayload " + mData + " intersegmentTimeout:" + mIntersegmentTimeout;
    }
}
