package com.telrorix.util;

import android.content.Context;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Dates that React Native hands over as strings.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * @return the epoch milliseconds of an ISO-8601 time stamp with an offset (e.g. {@code 2024-05-01T10:00:00Z}),
     * or -1 when it cannot be parsed.
     */
    public static long parseTimestamp(Context context, String timestamp) {
        if (timestamp == null) return -1;
        try {
            return OffsetDateTime.parse(timestamp).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }
}
