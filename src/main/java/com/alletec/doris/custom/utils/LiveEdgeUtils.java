package com.alletec.doris.custom.utils;

/**
 * Where a live position lies in the DVR window.
 */
public class LiveEdgeUtils {

    /**
     * Positions this close to the window start count as the DVR start.
     */
    public static final long DVR_START_TOLERANCE_MS = 25_000L;

    private LiveEdgeUtils() {
    }

    /**
     * @param positionMs position from the start of the DVR window
     * @return whether the position is at the start of the DVR window
     */
    public static boolean isOnDvrStart(long positionMs) {
        return positionMs <= DVR_START_TOLERANCE_MS;
    }
}
