package com.alletec.doris.util;

import androidx.media3.common.C;

/**
 * Tells whether a live position is at the live edge.
 */
public class LiveEdgeHolder {

    /** Distance from the live edge that still counts as being on it. */
    public static final long LIVE_EDGE_TOLERANCE_MS = 30_000;

    private long windowDurationMillis = C.TIME_UNSET;

    public void onTimelineReady(long fixedWindowStartMillis, long windowDurationMillis) {
        this.windowDurationMillis = windowDurationMillis;
    }

    /**
     * @return true if the position is within {@link #LIVE_EDGE_TOLERANCE_MS} of the live edge, the end
     * of the window or of the buffer, whichever is later
     */
    public boolean isOnLiveEdge(long positionInMs, long bufferedPositionInMs) {
        long liveEdgeMs = Math.max(windowDurationMillis == C.TIME_UNSET ? 0 : windowDurationMillis, bufferedPositionInMs);
        return liveEdgeMs > 0 && liveEdgeMs - positionInMs <= LIVE_EDGE_TOLERANCE_MS;
    }
}
