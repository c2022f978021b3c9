package com.velnodex.admanagement.util;

import android.text.TextUtils;

import com.velnodex.admanagement.Constant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ConversionUtils {
    public static final int INVALID_TIME_STRING = -1;

    /**
     * Converts an {@link String} representation of a time in the format HH:MM:SS.mmm into a {@link int}
     * representing a corresponding number of milliseconds.
     *
     * @param timeString {@link String} representing the time to be parsed.
     * @return {@link int} time in milliseconds. Will return -1 if the String is not
     * parseable.
     */
    public static int timeStringtoMillis(String timeString) {
        return timeStringtoMillis(timeString, INVALID_TIME_STRING);
    }

    public static int timeStringtoMillis(String timeString, int nullValue) {
        if (TextUtils.isEmpty(timeString)) {
            return nullValue;
        }

        String[] nT = timeString.split(":");
        if (nT.length != 3) {
            YoLog.w(Constant.getLogTag(), "Badly formed time string in VAST/VMAP:" + timeString);
            return nullValue;
        }

        Integer hh = toInteger(nT[0]);
        Integer mm = toInteger(nT[1]);
        Integer ss = 0;
        Integer mis = 0;

        String[] secondsParts = nT[2].split("\\.");
        if (secondsParts.length != 2) {
            YoLog.w(Constant.getLogTag(), "no milliseconds in time string in VAST/VMAP: " + timeString);
            ss = toInteger(nT[2]);
        } else {
            ss = toInteger(secondsParts[0]);
            // the fraction of a second, read to millisecond precision ("10.5" is 10500 ms)
            mis = toInteger((secondsParts[1] + "00").substring(0, 3));
        }

        if (hh == null || mm == null || ss == null || mis == null) {
            YoLog.w(Constant.getLogTag(), "Badly formed time string in VAST/VMAP:" + timeString);
            return nullValue;
        }

        return hh * 60 * 60 * 1000 + mm * 60 * 1000 + ss * 1000 + mis;
    }


    /**
     * Converts a timestamp in milliseconds into a simple, HH:mm:ss/milliseconds-digit format.
     *
     * @param timeInMillis {@link long}
     * @return {@link String}
     */
    public static String millisToTimeString(long timeInMillis) {
        long mis = timeInMillis % 1000;
        long ss = (timeInMillis / 1000) % 60;
        long mm = (timeInMillis / 60000) % 60;
        long hh = timeInMillis / 3600000;
        return String.format("%02d:%02d:%02d.%03d", hh, mm, ss, mis);
    }

    public static String millisToTimestamp(long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return sdf.format(new Date(milliseconds));
    }

    public static String millisToUTCTimestamp(long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(milliseconds));
    }


    public static Double toDouble(String intValue) {
        try {
            return Double.parseDouble(intValue);
        } catch (Exception e) {
            return null;
        }
    }

    public static Float toFloat(String intValue) {
        try {
            return Float.parseFloat(intValue);
        } catch (Exception e) {
            return null;
        }
    }

    public static Integer toInteger(String intValue) {
        try {
            return Integer.parseInt(intValue);
        } catch (Exception e) {
            return null;
        }
    }
    
    public static Long toLong(String longValue) {
        try {
            return Long.parseLong(longValue);
        } catch (Exception e) {
            return null;
        }
    }

    public static Boolean toBoolean(String longValue) {
        return Boolean.parseBoolean(longValue);
    }


    private ConversionUtils() {
    }
}
