package com.alletec.doris.entity;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Util;

/**
 * Additional configuration options for IMA DAI.
 */
public class ImaDaiProperties implements Source.AdProperties {
    private final String assetKey;
    private final String contentSourceId;
    private final String videoId;
    private final String authToken;
    private final String apiKey;
    private final Uri fallbackUri;
    private final String language;
    private AdTagParameters adTagParameters;
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    ImaDaiProperties(@Nullable String assetKey,
                     @Nullable String contentSourceId,
                     @Nullable String videoId,
                     @Nullable String authToken,
                     @Nullable String apiKey,
                     @Nullable Uri fallbackUri,
                     @Nullable String language,
                     @Nullable AdTagParameters adTagParameters,
                     long adTagParametersValidFrom, long adTagParametersValidUntil) {
        this.assetKey = assetKey;
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.authToken = authToken;
        this.apiKey = apiKey;
        this.fallbackUri = fallbackUri;
        this.language = language;
        this.adTagParameters = adTagParameters;
        this.adTagParametersValidFrom = adTagParametersValidFrom;
        this.adTagParametersValidUntil = adTagParametersValidUntil;
    }

    /**
     * Asset key for IMA DAI live streaming.
     */
    @Nullable
    public String getAssetKey() {
        return assetKey;
    }

    /**
     * Content source ID for IMA DAI VOD streaming.
     */
    @Nullable
    public String getContentSourceId() {
        return contentSourceId;
    }

    /**
     * Video ID for IMA DAI VOD streaming.
     */
    @Nullable
    public String getVideoId() {
        return videoId;
    }

    /**
     * Auth token.
     */
    @Nullable
    public String getAuthToken() {
        return authToken;
    }

    /**
     * API key.
     */
    @Nullable
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Fallback stream URL.
     */
    @Nullable
    public Uri getFallbackUri() {
        return fallbackUri;
    }

    /**
     * True for VOD streams, false for live.
     */
    public boolean isVod() {
        return assetKey == null;
    }

    /**
     * Language.
     */
    @Nullable
    public String getLanguage() {
        return language;
    }

    /**
     * Ad tag params used when requesting ads.
     */
    @Nullable
    public AdTagParameters getAdTagParameters() {
        return adTagParameters;
    }

    /**
     * Sets ad tag params used when requesting ads.
     */
    public void setAdTagParameters(@Nullable AdTagParameters adTagParameters) {
        this.adTagParameters = adTagParameters;
    }

    /**
     * The time from which ad tag parameters are valid, this should be epoch or higher.
     */
    public long getAdTagParametersValidFrom() {
        return adTagParametersValidFrom;
    }

    /**
     * Sets the time from which ad tag parameters are valid, this should be epoch or higher.
     */
    public void setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        this.adTagParametersValidFrom = adTagParametersValidFrom;
    }

    /**
     * The time until which ad tag parameters are valid, this should be epoch or higher.
     */
    public long getAdTagParametersValidUntil() {
        return adTagParametersValidUntil;
    }

    /**
     * Sets the time until which ad tag parameters are valid, this should be epoch or higher.
     */
    public void setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        this.adTagParametersValidUntil = adTagParametersValidUntil;
    }

    /**
     * Determines if this Object is equal to another
     * This will return true if all properties are equal
     *
     * @param other The object to compare to
     * @return True or false depending on equality
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ImaDaiProperties)) {
            return false;
        }
        ImaDaiProperties otherSource = (ImaDaiProperties) other;
        return !(!Util.areEqual(assetKey, otherSource.assetKey) ||
                !Util.areEqual(contentSourceId, otherSource.contentSourceId) ||
                !Util.areEqual(videoId, otherSource.videoId) ||
                !Util.areEqual(authToken, otherSource.authToken) ||
                !Util.areEqual(apiKey, otherSource.apiKey) ||
                !Util.areEqual(fallbackUri, otherSource.fallbackUri) ||
                !Util.areEqual(language, otherSource.language) ||
                !Util.areEqual(adTagParameters, otherSource.adTagParameters) ||
                adTagParametersValidFrom != otherSource.adTagParametersValidFrom ||
                adTagParametersValidUntil != otherSource.adTagParametersValidUntil
        );
    }

    @Override
    public int hashCode() {
        int result = assetKey != null ? assetKey.hashCode() : 0;
        result = 31 * result + (contentSourceId != null ? contentSourceId.hashCode() : 0);
        result = 31 * result + (videoId != null ? videoId.hashCode() : 0);
        result = 31 * result + (authToken != null ? authToken.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (fallbackUri != null ? fallbackUri.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (adTagParameters != null ? adTagParameters.hashCode() : 0);
        result = 31 * result + (int) (adTagParametersValidFrom ^ (adTagParametersValidFrom >>> 32));
        result = 31 * result + (int) (adTagParametersValidUntil ^ (adTagParametersValidUntil >>> 32));
        return result;
    }
}
