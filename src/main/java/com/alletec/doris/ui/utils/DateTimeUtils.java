/*
 * Formats millisecond timestamps as clock text in the device's default locale, falling back to a
 * fixed 24-hour hour:minute pattern when the caller's pattern is rejected, and joins two such
 * times into a start-end range; an empty string stands for a formatting failure.
 */
package com.alletec.doris.ui.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    private static final String TAG = "DateTimeUtils";

    /**
     * A new SimpleDateFormat is built on every call, so no formatter is shared between threads; an
     * invalid or null pattern throws from the constructor and control drops to the fallback
     * pattern.
     */
    public static String formatHourMinute(final long timeMs,
                                          final String format) {
        final Date date = new Date(timeMs);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            return dateFormat.format(date);
        } catch (final Exception e) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                return dateFormat.format(date);
            } catch (Exception ex) {
                Log.d(TAG, "Exception while formatting program date", ex);
                return "";
            }
        }
    }

    public static String formatProgramTime(final long startTimeMs,
                                           final long endTimeMs,
                                           final String format) {
        final String startFormattedTime = DateTimeUtils.formatHourMinute(startTimeMs, format);
        final String endFormattedTime = DateTimeUtils.formatHourMinute(endTimeMs, format);
        // If either end fails to format, the whole range is empty, so callers never get a half
        // range such as "10:00 - ".
        return startFormattedTime.isEmpty()
                || endFormattedTime.isEmpty()
                ? "" : startFormattedTime + " - " + endFormattedTime;
    }

}
