/*
 * Static logging front end over android.util.Log. The d and i calls, and trace through d, emit
 * only when their flag shares a bit with the static mDebugFlags mask set by setDebugFlags; w and e
 * always emit. Each public call hands its message and a lambda for the chosen Log level to the
 * private log methods. Those methods turn a throwable into stack-trace text and split long text
 * into pieces of at most MAX_LOG_LENGTH characters.
 */
package com.velnodex.admanagement.util;

import android.util.Log;

import com.velnodex.admanagement.Constant;

import java.util.ArrayList;
import java.util.List;

public final class YoLog {
    //Playback debugging
    public static final int DEBUG_PLAYBACK      = 1;
    public static final int DEBUG_LIFECYCLE     = 1 << 1;
    public static final int DEBUG_POLLING       = 1 << 2;
    public static final int DEBUG_REPORTS       = 1 << 3;
    public static final int DEBUG_STATE_MACHINE = 1 << 4;
    public static final int DEBUG_HTTP_REQUESTS = 1 << 5;
    public static final int DEBUG_PARSING       = 1 << 6;
    public static final int DEBUG_VALIDATION    = 1 << 7;

    /**
     * Integer.MAX_VALUE sets every bit except the sign bit, so it passes the "> 0" gate for each
     * flag defined above.
     */
    public static final int DEBUG_ALL = Integer.MAX_VALUE;

    /**
     * Starts at 0, so d, i and trace print nothing until setDebugFlags sets a nonzero mask.
     */
    private static int mDebugFlags = 0;

    private static final int MAX_LOG_LENGTH = 4000;

    /**
     * Lets the one chunking routine write each piece to whichever Log level the public caller
     * picked.
     */
    private interface LogCallback {
        void log(String s);
    }

    /**
     * Disable constructor, we are a static class
     */
    private YoLog() {
    }

    public static void setDebugFlags(int flags) {
        mDebugFlags = flags;
    }

    public static int getDebugFlags() {
        return mDebugFlags;
    }

    public static void d(int flag, String tag, String message) {
        // Passes when the flag and the mask share a bit below the sign bit; for example
        // DEBUG_PARSING (64) against a mask of 96 gives 64 and logs.
        if ((flag & mDebugFlags) > 0) {
            log(message, s -> Log.d(tag, s));
        }
    }

    public static void e(String tag, String message) {
        log(message, s -> Log.e(tag, s));
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(message, throwable, s -> Log.e(tag, s));
    }

    public static void i(int flag, String tag, String message) {
        if ((flag & mDebugFlags) > 0) {
            log(message, s -> Log.i(tag, s));
        }
    }

    public static void w(String tag, String message) {
        log(message, s -> Log.w(tag, s));
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(message, throwable, s -> Log.w(tag, s));
    }

    /**
     * The above functions conform to the standard android logging methods.
     * In some instances profiling the SDK can be useful, the following method is provided, does not specify a TAG.
     * Logcat can be filtered by the [YoSDK: prefix; each message carries a millisecond timestamp.
     * Output only appears when DEBUG_VALIDATION is enabled.
     *
     * @param message The message that we are tracing
     */
    public static void trace(String message) {
        d(DEBUG_VALIDATION, Constant.getLogTag(2), "[" + System.currentTimeMillis() + "][YoSDK:" + message + "]");
    }


    public static String resolveDebugFlags() {
        // Only an exact match reports DEBUG_ALL; any other mask lists each named bit, so a mask of
        // 9 yields "DEBUG_PLAYBACK|DEBUG_REPORTS" and 0 yields an empty string.
        if (mDebugFlags == DEBUG_ALL) {
            return "DEBUG_ALL";
        }

        List<String> velnodexLogFlagsList = new ArrayList<>();
        if ((mDebugFlags & DEBUG_PLAYBACK) > 0) {
            velnodexLogFlagsList.add("DEBUG_PLAYBACK");
        }
        if ((mDebugFlags & DEBUG_LIFECYCLE) > 0) {
            velnodexLogFlagsList.add("DEBUG_LIFECYCLE");
        }
        if ((mDebugFlags & DEBUG_POLLING) > 0) {
            velnodexLogFlagsList.add("DEBUG_POLLING");
        }
        if ((mDebugFlags & DEBUG_REPORTS) > 0) {
            velnodexLogFlagsList.add("DEBUG_REPORTS");
        }
        if ((mDebugFlags & DEBUG_STATE_MACHINE) > 0) {
            velnodexLogFlagsList.add("DEBUG_STATE_MACHINE");
        }
        if ((mDebugFlags & DEBUG_HTTP_REQUESTS) > 0) {
            velnodexLogFlagsList.add("DEBUG_HTTP_REQUESTS");
        }
        if ((mDebugFlags & DEBUG_PARSING) > 0) {
            velnodexLogFlagsList.add("DEBUG_PARSING");
        }
        if ((mDebugFlags & DEBUG_VALIDATION) > 0) {
            velnodexLogFlagsList.add("DEBUG_VALIDATION");
        }

        return String.join("|", velnodexLogFlagsList);
    }


    private static void log(String message, LogCallback callback) {
        // A null message is logged as the literal text "null" instead of being split.
        if (message == null) {
            callback.log("null");
            return;
        }

        int offset = 0;
        // The do-while runs at least once, so an empty message still produces one empty log call.
        do {
            int endIndex = offset + MAX_LOG_LENGTH;
            String substring;
            if (endIndex > message.length()) {
                endIndex = message.length();
                substring = message.substring(offset, endIndex);
            } else {
                String fragment = message.substring(offset, endIndex);
                // A window that reaches the limit is cut just after its last newline; with a
                // newline at index 2999 the piece is 3000 characters and the next one starts at
                // 3000. With no newline it is cut at exactly 4000.
                int lastNewLineIndex = fragment.lastIndexOf('\n');
                if (lastNewLineIndex != -1) {
                    substring = message.substring(offset, offset + lastNewLineIndex + 1);
                    endIndex = offset + lastNewLineIndex + 1;
                } else {
                    substring = message.substring(offset, endIndex);
                }
            }
            callback.log(substring);
            offset = endIndex;
        } while (offset < message.length());
    }

    private static void log(String message, Throwable throwable, LogCallback callback) {
        if (throwable == null) {
            log(message, callback);
            return;
        }

        // The stack trace goes on a new line after the message and is then split like any other
        // text.
        String stackTraceString = Log.getStackTraceString(throwable);
        if (message != null) {
            stackTraceString = message + "\n" + stackTraceString;
        }
        log(stackTraceString, callback);
    }

}
