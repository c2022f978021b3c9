package com.alletec.doris;

/**
 * Global settings of the Doris player.
 *
 * <p>Manifest 404 limits: once a manifest answers 404 this many times in a short period
 * (see {@link androidx.media3.common.endeavor.SlidingCounter}), playback is stopped. Defaults:
 * {@value #DEFAULT_MAX_HLS_MANIFEST_404_COUNT} per HLS playlist and
 * {@value #DEFAULT_MAX_DASH_MANIFEST_404_COUNT} for a DASH manifest: one more than media3's default load
 * error policy tries one load (four attempts, then an error), so a load that fails ends in the player's
 * error, while 404s of repeated live manifest reloads, played on from the buffer, stop the player.
 */
public final class ExoDorisConfig {

    public static final int DEFAULT_MAX_HLS_MANIFEST_404_COUNT = 5;
    public static final int DEFAULT_MAX_DASH_MANIFEST_404_COUNT = 5;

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
