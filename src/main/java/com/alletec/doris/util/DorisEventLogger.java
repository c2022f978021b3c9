/*
 * Extends Media3's EventLogger, which logs player events under the same tag, and adds one debug
 * line per loaded source with its id, URL, content type, offline flag, resume position and limited
 * seek range.
 */
package com.alletec.doris.util;

import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.util.EventLogger;

import com.alletec.doris.entity.Source;

/**
 * Logs the player's events, and each source it loads.
 */
public class DorisEventLogger extends EventLogger {

    private static final String TAG = "DorisEventLogger";

    public DorisEventLogger() {
        super(TAG);
    }

    public void onLoadSource(Source source) {
        Log.d(TAG, "loadSource [id=" + source.getId()
                + ", url=" + source.getUrl()
                + ", contentType=" + source.getContentType()
                + ", offline=" + source.shouldPlayOffline()
                + ", resumePosition=" + source.getResumePosition()
                + ", limitedSeekRange=" + source.getLimitedSeekRange() + "]");
    }
}
