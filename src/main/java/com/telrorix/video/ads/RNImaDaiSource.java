/*
 * Copies the stream fields out of a JavaScript map once. Afterwards only the ad tag parameters and
 * their date window can change, and replaceAdTagParameters sets all three together.
 */
package com.telrorix.video.ads;

import java.util.Collections;
import java.util.Map;

/**
 * The IMA DAI stream the JavaScript side describes in {@code source.ima} (and in the
 * {@code replaceAdTagParameters} command): stream ids, ad tag parameters and the dates between which these
 * parameters hold, in epoch seconds.
 */
public class RNImaDaiSource {
    private final String assetKey;
    private final String contentSourceId;
    private final String videoId;
    private final String authToken;
    private final String language;
    private Map<String, Object> adTagParametersMap;
    private double startDate;
    private double endDate;

    @SuppressWarnings("unchecked")
    public RNImaDaiSource(Map<String, Object> imaSource) {
        // Each id is cast straight to String: a missing or null entry gives null, while a value of
        // another type throws ClassCastException.
        assetKey = (String) imaSource.get("assetKey");
        contentSourceId = (String) imaSource.get("contentSourceId");
        videoId = (String) imaSource.get("videoId");
        authToken = (String) imaSource.get("authToken");
        language = (String) imaSource.get("language");
        Object parameters = imaSource.get("adTagParameters");
        // Anything that is not a map, including a missing entry, becomes an empty immutable map,
        // so right after construction the getter does not return null.
        adTagParametersMap = parameters instanceof Map ? (Map<String, Object>) parameters : Collections.emptyMap();
        startDate = toDouble(imaSource.get("startDate"));
        endDate = toDouble(imaSource.get("endDate"));
    }

    private static double toDouble(Object value) {
        // For example, an Integer 1700000000 becomes 1.7E9, while a missing entry or a string such
        // as "1700000000" becomes 0.
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public String getContentSourceId() {
        return contentSourceId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getLanguage() {
        return language;
    }

    public Map<String, Object> getAdTagParametersMap() {
        return adTagParametersMap;
    }

    public double getStartDate() {
        return startDate;
    }

    public double getEndDate() {
        return endDate;
    }

    public void replaceAdTagParameters(Map<String, Object> adTagParametersMap, double startDate, double endDate) {
        // The map is stored as passed.
        this.adTagParametersMap = adTagParametersMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
