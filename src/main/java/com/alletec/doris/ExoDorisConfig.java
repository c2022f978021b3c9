package com.alletec.doris;

/**
 * Global settings of the Doris player.
 *
 * <p>Manifest 404 limits: once a manifest answers 404 this many times in a short period
 * (see {@link androidx.media3.common.endeavor.SlidingCounter}), playback is stopped. Defaults:
 * {@value #DEFAULT_MAX_HLS_MANIFEST_404_COUNT} per HLS playlist and
 * {@value #DEFAULT_MAX_DASH_MANIFEST_404_COUNT} for a DASH manifest, so the player stops on the third
 * 404 in a row, before media3's default load error policy (four attempts) fails with an error.
 */
public final class ExoDorisConfig {

    public static final int DEFAULT_MAX_HLS_MANIFEST_404_COUNT = 3;
    public static final int DEFAULT_MAX_DASH_MANIFEST_404_COUNT = 3;

    private static final ExoDorisConfig INSTANCE = new ExoDorisConfig();

    private ExoDorisConfig() {
    }

    public static ExoDorisConfig getInstance() {
        return INSTANCE;
    }

    public int getMaxHlsManifest404Count() {
        return DEFAULT_MAX_HLS_MANIFEST_404_COUNT;
    }

    public int getMaxDashManifest404Count() {
        return DEFAULT_MAX_DASH_MANIFEST_404_COUNT;
    }
}
