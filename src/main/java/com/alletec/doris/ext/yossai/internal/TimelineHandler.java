package com.alletec.doris.ext.yossai.internal;

import android.annotation.SuppressLint;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.Timeline.Period;
import androidx.media3.common.Timeline.Window;
import androidx.media3.common.util.Log;

import com.alletec.doris.common.ad.util.AdUtil;

@SuppressWarnings("WeakerAccess")
public class TimelineHandler {
    private static final String TAG = "YoSsaiTimelineHandler";
    private final YoTimeManager yoTimeManager;
    private final Window window;
    private final Period period;
    private long curDurationMs;
    private long curWindowStartMs;
    private long initWindowStartMs;
    private String timelineString;

    protected TimelineHandler(YoTimeManager yoTimeManager) {
        this.yoTimeManager = yoTimeManager;
        window = new Window();
        period = new Period();
    }

    @SuppressLint("DefaultLocale")
    protected void onTimelineChanged(Timeline timeline) {
        if (timeline == null || timeline.isEmpty()) {
            return;
        }
        timeline.getWindow(0, window);
        long durationMs = window.getDurationMs();
        if (durationMs < 1) {
            return;
        }
        int contentType = yoTimeManager.getContentType();
        long windowStartMs = yoTimeManager.scaleTimelineToYoTimeMs(0);
        if (contentType == C.CONTENT_TYPE_HLS) {
            windowStartMs = -timeline.getPeriod(yoTimeManager.getPlayer().getCurrentPeriodIndex(),
                    period).getPositionInWindowMs();
        } else if (contentType == C.CONTENT_TYPE_DASH) {
            windowStartMs = window.windowStartTimeMs;
            if (initWindowStartMs == 0) {
                initWindowStartMs = windowStartMs;
            }
            curWindowStartMs = windowStartMs;
            windowStartMs = windowStartMs - initWindowStartMs;
        }
        boolean isTimelineInit = curDurationMs <= 0;
        applyTimelineChanged(windowStartMs, durationMs, yoTimeManager.getPlayer().getCurrentPosition());
        if (isTimelineInit) {
            yoTimeManager.onFirstTimeline();
        }
        if (!yoTimeManager.isDynamicUpdate()) {
            return;
        }
        yoTimeManager.setAdMarkers(null);
        AdPlaybackState adPlaybackState = yoTimeManager.getAdPlaybackState();
        int adGroupCount = adPlaybackState == null ? 0 : adPlaybackState.adGroupCount;
        if (adGroupCount > 0) {
            AdPlaybackState.AdGroup adGroup = adPlaybackState.getAdGroup(adGroupCount - 1);
            if (yoTimeManager.isBreakOutWindow(adGroup)) {
                yoTimeManager.setNewAdPlaybackState(null);
                Log.i(TAG, "remove ads state for all breaks are out of window, " +
                        getTimelineString());
            }
        }
    }

    protected boolean isReady() {
        return curDurationMs > 0;
    }

    protected long getDurationMs() {
        return curDurationMs;
    }

    protected String getTimelineString() {
        return timelineString;
    }

    protected void reset() {
        initWindowStartMs = 0;
        curWindowStartMs = 0;
        applyTimelineChanged(0, 0, 0);
    }

    @SuppressLint("DefaultLocale")
    private void applyTimelineChanged(long startMs, long durationMs, long posMs) {
        curDurationMs = durationMs;
        timelineString = String.format("yoWindowShot [start %.3f, dur %.3f, pos %.3f]",
                AdUtil.msToS(startMs),
                AdUtil.msToS(durationMs),
                AdUtil.msToS(posMs));
        yoTimeManager.setYoWindowStartMs(startMs);
    }
}
