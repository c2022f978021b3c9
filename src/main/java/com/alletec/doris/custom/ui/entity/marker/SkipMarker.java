package com.alletec.doris.custom.ui.entity.marker;

/**
 * A part of the video the user may skip (intro or credits), in milliseconds.
 */
public class SkipMarker {

    public final long startTimeMs;
    public final long endTimeMs;
    public final Type skipMarkerType;

    public SkipMarker(long startTimeMs, long endTimeMs, Type skipMarkerType) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.skipMarkerType = skipMarkerType;
    }

    public enum Type {
        INTRO,
        CREDITS
    }
}
