package com.alletec.doris.common.ad.util;

import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

/**
 * Time conversions and value parsing used by the SSAI players.
 */
public final class AdUtil {

    private AdUtil() {
    }

    public static boolean isInMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static double msToS(long timeMs) {
        return timeMs / 1000.0;
    }

    public static double usToS(long timeUs) {
        return timeUs / 1000000.0;
    }

    /**
     * Milliseconds to microseconds, keeping {@link C#TIME_UNSET} and {@link C#TIME_END_OF_SOURCE}.
     */
    public static long msToUs(long timeMs) {
        return (timeMs == C.TIME_UNSET || timeMs == C.TIME_END_OF_SOURCE) ? timeMs : timeMs * 1000;
    }

    /**
     * Microseconds to milliseconds, keeping {@link C#TIME_UNSET} and {@link C#TIME_END_OF_SOURCE}.
     */
    public static long usToMs(long timeUs) {
        return (timeUs == C.TIME_UNSET || timeUs == C.TIME_END_OF_SOURCE) ? timeUs : timeUs / 1000;
    }

    /**
     * Parses an integer attribute, 0 when it is missing or not a number.
     */
    public static int getInt(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses a VAST time "HH:MM:SS" or "HH:MM:SS.mmm" to milliseconds.
     *
     * @param hms       the time
     * @param defaultMs returned when the time is missing or malformed
     */
    public static long hmsToMs(@Nullable String hms, long defaultMs) {
        if (TextUtils.isEmpty(hms)) {
            return defaultMs;
        }
        String[] parts = hms.trim().split(":");
        if (parts.length != 3) {
            return defaultMs;
        }
        try {
            long hours = Long.parseLong(parts[0]);
            long minutes = Long.parseLong(parts[1]);
            double seconds = Double.parseDouble(parts[2]);
            if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds >= 60) {
                return defaultMs;
            }
            return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return defaultMs;
        }
    }
}
