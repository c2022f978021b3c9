/*
 * Static text helpers: one upper-cases the first character of a string, and the other turns an
 * exception and its cause chain into a multi-line report. For a PlaybackException the report adds
 * the media3 error code and name, and it keeps only stack frames whose class name contains
 * "media3".
 */
package com.alletec.doris.custom.utils;

import androidx.media3.common.PlaybackException;

/**
 * The class include methods for work with String data type.
 */

public class StringUtils {

    private StringUtils() {}

    /**
     * Returns string with first upper letter.
     */
    public static String capitalize(String string) {
        // A null argument throws NullPointerException here, and an empty string comes back
        // unchanged.
        if (string.isEmpty()) {
            return string;
        } else if (string.length() == 1) {
            return string.toUpperCase();
        } else {
            char first = string.charAt(0);
            char upperFirst = Character.toUpperCase(first);
            // The same instance is returned when the first character is already upper case or has
            // no case, e.g. "1abc".
            if (first == upperFirst) {
                return string;
            } else {
                return upperFirst + string.substring(1);
            }
        }
    }

    public static String parseInformation(Exception e) {
        if (e == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (e instanceof PlaybackException) {
            int code = ((PlaybackException) e).errorCode;
            sb.append("code:" + code + ", " + ((PlaybackException) e).getErrorCodeName() + ", ");
        }
        sb.append("message:" + e.getMessage() + "\n");
        parseStackTrace(sb, e.getStackTrace());
        Throwable cause = e.getCause();
        // Each cause in the chain adds its own Cause line and filtered frames, so an exception
        // with one cause yields a message line plus one Cause line.
        while (cause != null) {
            sb.append("Cause:" + cause.getMessage() + "\n");
            parseStackTrace(sb, cause.getStackTrace());
            cause = cause.getCause();
        }

        return sb.toString();
    }

    private static void parseStackTrace(StringBuilder sb, StackTraceElement[] trace) {
        if (trace == null) {
            return;
        }

        for (StackTraceElement el : trace) {
            // Frames from other classes are dropped, so a trace with no media3 frames adds nothing
            // after its message line.
            if (el.getClassName().contains("media3")) {
                sb.append("    " + el + "\n");
            }
        }
    }
}
