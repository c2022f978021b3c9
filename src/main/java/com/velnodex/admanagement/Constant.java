package com.velnodex.admanagement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants shared across the SDK.
 */
public final class Constant {

    private static final String LOG_TAG = "VelnodexSDK";

    /**
     * User-Agent of the analytics and pause polls.
     */
    public static final String USER_AGENT = "VelnodexAdManagement/3.8.1 (Android)";

    /**
     * Tracking event names from earlier VAST versions, mapped to the names used since VAST 4.1.
     */
    static final Map<String, String> mLegacyEventMapping;

    static {
        Map<String, String> mapping = new HashMap<>();
        mapping.put("fullscreen", "playerExpand");
        mapping.put("exitFullscreen", "playerCollapse");
        mapping.put("expand", "playerExpand");
        mapping.put("collapse", "playerCollapse");
        mapping.put("acceptInvitationLinear", "acceptInvitation");
        mLegacyEventMapping = Collections.unmodifiableMap(mapping);
    }

    /**
     * Error codes of HTTP exchanges. The values are the {@link Session} result codes for the same failures.
     */
    public enum ResponseErrorCode {
        NONE(0),
        ERR_CONNECTION_FAILED(Session.CONNECTION_ERROR),
        ERR_TIMEOUT(Session.CONNECTION_TIMEOUT),
        ERR_MALFORMED_URL(Session.MALFORMED_URL),
        ERR_READ_STREAM(Session.CONNECTION_ERROR);

        private final int mValue;

        ResponseErrorCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private Constant() {
    }

    /**
     * @return the tag of the SDK's log output
     */
    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * @param depth number of frames above the caller of this method whose class names the tag
     * @return the SDK tag followed by the simple name of the class {@code depth} frames up the stack
     */
    public static String getLogTag(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (depth < 1 || depth >= stack.length) {
            return LOG_TAG;
        }
        String className = stack[depth].getClassName();
        return LOG_TAG + ":" + className.substring(className.lastIndexOf('.') + 1);
    }
}
