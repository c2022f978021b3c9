package com.alletec.doris.ui.skipmarker;

/**
 * A part of the content (intro or credits) the viewer can skip: from {@link #startTimeMs} to {@link #endTimeMs}.
 */
public class SkipMarker {

    public enum Type {
        INTRO,
        CREDITS
    }

    public final long startTimeMs;
    public final long endTimeMs;
    public final Type skipMarkerType;

    public SkipMarker(long startTimeMs, long endTimeMs, Type skipMarkerType) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.skipMarkerType = skipMarkerType;
    }
}
