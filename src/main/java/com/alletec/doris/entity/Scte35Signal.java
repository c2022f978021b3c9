package com.alletec.doris.entity;

import androidx.annotation.Nullable;

/**
 * A SCTE-35 signal found in a manifest.
 */
public class Scte35Signal {
    private final String eventId;
    private final long presentationTimesUs;
    private final long plannedDurationUs;
    private final boolean cueIn;

    /**
     * @param eventId             the event id, may be null
     * @param presentationTimesUs absolute time of the signal, in microseconds
     * @param plannedDurationUs   planned break duration in microseconds, or {@code C.TIME_UNSET}
     * @param cueIn               true for a return to the network (ad end), false for an ad start
     */
    public Scte35Signal(@Nullable String eventId, long presentationTimesUs, long plannedDurationUs, boolean cueIn) {
        this.eventId = eventId;
        this.presentationTimesUs = presentationTimesUs;
        this.plannedDurationUs = plannedDurationUs;
        this.cueIn = cueIn;
    }

    @Nullable
    public String getEventId() {
        return eventId;
    }

    public long getPresentationTimesUs() {
        return presentationTimesUs;
    }

    public long getPlannedDurationUs() {
        return plannedDurationUs;
    }

    public boolean isCueIn() {
        return cueIn;
    }

    @Override
    public String toString() {
        return "Scte35Signal{eventId=" + eventId
                + ", presentationTimesUs=" + presentationTimesUs
                + ", plannedDurationUs=" + plannedDurationUs
                + ", cueIn=" + cueIn + '}';
    }
}
