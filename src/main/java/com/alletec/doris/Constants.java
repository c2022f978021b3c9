package com.alletec.doris;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Collection of constants.
 */
public final class Constants {
    /** Fraction to scale the current bitrate estimate to determine the selected bitrate */
    public static final float BANDWIDTH_FRACTION = 0.7f;

    /** Minimum duration of buffered data to retain after discarding chunks */
    public static final int MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS = 25000;

    /** Minimum duration of buffered data required for increasing the selected quality */
    public static final int MIN_DURATION_FOR_QUALITY_INCREASE_MS = 25000;

    /** Maximum duration of buffered data required for triggering a switch down to a lower quality variant */
    public static final int MAX_DURATION_FOR_QUALITY_DECREASE_MS = 50000;

    /** The buffer size for loading the player */
    public static final int LOAD_CONTROL_BUFFER_MS = 60000;

    /** The buffer size for starting playback of the player */
    public static final int LOAD_CONTROL_START_BUFFER_MS = 2000;

    /** The buffer size after rebuffering of the player */
    public static final int LOAD_CONTROL_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    /** Whether the player should call {@link androidx.media3.common.Player#play()} when it is ready by default */
    public static final boolean DEFAULT_PLAY_WHEN_READY = true;

    /** User agent used when no user agent is provided */
    public static final String DEFAULT_USER_AGENT = "ExoDoris";

    private Constants() {
        // Nothing to do
    }

    /**
     * Checks whether the timestamp is valid.
     */
    public static boolean isValidTimeStamp(long timestamp) {
        return timestamp > 864000000L;
    }

    /**
     * Generates a user agent similar to: ExoDoris/3.10.6 (Android 12; en_GB; Pixel 6; Build/SP1A) AndroidXMedia3/1.2.1
     */
    @NonNull
    public static String getUserAgent(@NonNull Context context) {
        String versionName = BuildConfig.RELEASE_VERSION_NAME;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // We can safely ignore the exception
        }

        return BuildConfig.LIBRARY_NAME
                + "/"
                + versionName
                + " (Android "
                + Build.VERSION.RELEASE
                + "; "
                + Locale.getDefault()
                + "; "
                + Build.MODEL
                + "; Build/"
                + Build.ID
                + ") AndroidXMedia3/1.2.1";
    }

}
