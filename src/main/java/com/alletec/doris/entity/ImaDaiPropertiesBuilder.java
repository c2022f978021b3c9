/*
 * Collects the ten values of an ImaDaiProperties through chainable setters and passes them to its
 * constructor in build. Each setter stores its argument as given, null included, and returns this,
 * so calls can come in any order and a later call to the same setter overwrites the earlier value.
 * Nothing is checked here; which combination of keys is valid is left to the code that reads the
 * built properties.
 */
package com.alletec.doris.entity;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * A builder for {@link ImaDaiProperties}.
 */
public final class ImaDaiPropertiesBuilder {
    private String assetKey;
    private String contentSourceId;
    private String videoId;
    private String authToken;
    private String apiKey;
    private Uri fallbackUri;
    private String language;
    private AdTagParameters adTagParameters;
    /**
     * The two validity bounds are primitive longs, so they stay 0 when their setters are never
     * called; null is not available to mark them unset.
     */
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    /** Asset key, for live streams. */
    public ImaDaiPropertiesBuilder setAssetKey(@Nullable String assetKey) {
        this.assetKey = assetKey;
        return this;
    }

    /** Content source id, for VOD. */
    public ImaDaiPropertiesBuilder setContentSourceId(@Nullable String contentSourceId) {
        this.contentSourceId = contentSourceId;
        return this;
    }

    /** Video id, for VOD. */
    public ImaDaiPropertiesBuilder setVideoId(@Nullable String videoId) {
        this.videoId = videoId;
        return this;
    }

    public ImaDaiPropertiesBuilder setAuthToken(@Nullable String authToken) {
        this.authToken = authToken;
        return this;
    }

    public ImaDaiPropertiesBuilder setApiKey(@Nullable String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /** Stream played when the DAI stream cannot be requested. */
    public ImaDaiPropertiesBuilder setFallbackUri(@Nullable Uri fallbackUri) {
        this.fallbackUri = fallbackUri;
        return this;
    }

    public ImaDaiPropertiesBuilder setLanguage(@Nullable String language) {
        this.language = language;
        return this;
    }

    public ImaDaiPropertiesBuilder setAdTagParameters(@Nullable AdTagParameters adTagParameters) {
        this.adTagParameters = adTagParameters;
        return this;
    }

    public ImaDaiPropertiesBuilder setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        this.adTagParametersValidFrom = adTagParametersValidFrom;
        return this;
    }

    public ImaDaiPropertiesBuilder setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        this.adTagParametersValidUntil = adTagParametersValidUntil;
        return this;
    }

    /**
     * Each call passes the current field values to a new ImaDaiProperties, so the builder can be
     * changed and built again; later setter calls do not alter an object already built.
     */
    public ImaDaiProperties build() {
        return new ImaDaiProperties(assetKey, contentSourceId, videoId, authToken, apiKey, fallbackUri,
                language, adTagParameters, adTagParametersValidFrom, adTagParametersValidUntil);
    }
}
