/*
 * Carries one player event: an Event kind plus a mutable Details record of state, positions,
 * aspect ratio, cues, timeline adjuster, SCTE-35 signal, error and tracks. Factory methods build
 * events for a plain kind or for a state change. Each new event starts with kind UNKNOWN and a
 * fresh Details whose state is UNKNOWN and whose four time fields hold C.TIME_UNSET.
 */
package com.alletec.doris.entity;

import androidx.media3.common.C;
import androidx.media3.common.endeavor.TimelineAdjuster;
import androidx.media3.common.text.Cue;

import java.util.List;

/**
 * Information about the occurring of any player event.
 */

public class DorisPlayerEvent {

    public Event event;

    public Details details;

    public DorisPlayerEvent() {
        event = Event.UNKNOWN;
        details = new Details();
    }

    /**
     * Only the kind is set, so the details keep their defaults and the state stays UNKNOWN.
     */
    public static DorisPlayerEvent of(Event event) {
        DorisPlayerEvent playerEvent = new DorisPlayerEvent();
        playerEvent.event = event;
        return playerEvent;
    }

    /**
     * The state is written into this event's own Details, so the event has kind STATE_CHANGED and
     * positions left unset.
     */
    public static DorisPlayerEvent ofState(State state) {
        DorisPlayerEvent playerEvent = new DorisPlayerEvent();
        playerEvent.event = Event.STATE_CHANGED;
        playerEvent.details.state = state;
        return playerEvent;
    }

    @Override
    public String toString() {
        return "DorisPlayerEvent{type=" + event + ", details=" + details + '}';
    }

    public enum Event {
        STATE_CHANGED,
        VIDEO_TYPE_CHANGED,
        POSITION_CHANGED,
        ASPECT_RATIO_CHANGED,
        TRACK_INFO_CHANGED,
        TRACK_SELECT_CHANGED,
        CUE_CHANGED,
        TIMELINE_READY,
        TIMELINE_ADJUSTER_CHANGED,
        MANIFEST_SCTE35_SIGNAL_CHANGED,
        RENDERED_FIRST_FRAME,
        RELOAD_WITH_DRM_L3,
        ERROR,
        UNKNOWN;

        Event() {
        }
    }

    public enum State {
        BUFFERING,
        FAILED,
        INITIALIZATION,
        PREPARED,
        LOADING,
        PAUSED,
        STARTED_PLAYING,
        PLAYING,
        ENDED,
        UNKNOWN;

    }

    /**
     * Fields that are never assigned stay null, zero or C.TIME_UNSET.
     */
    public static class Details {

        public State state;

        public long currentPosition;

        public long bufferedPosition;

        public long duration;

        public long defaultPosition;

        public float aspectRatio;

        public List<Cue> cues;

        public TimelineAdjuster timelineAdjuster;

        public Scte35Signal scte35Signal;

        public Exception error;

        public List<Track> tracks;

        public Details() {
            state = State.UNKNOWN;
            // C.TIME_UNSET marks a position that is not yet known, which is distinct from a real
            // position of 0.
            currentPosition = C.TIME_UNSET;
            bufferedPosition = C.TIME_UNSET;
            duration = C.TIME_UNSET;
            defaultPosition = C.TIME_UNSET;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Details{");
            // When a SCTE-35 signal is present, only the signal is printed, and state and
            // positions are left out of the text.
            if (scte35Signal != null) {
                sb.append("scte35=").append(scte35Signal);
            } else {
                sb.append("state=").append(state);
                sb.append(", currentPosition=").append(currentPosition);
                sb.append(", bufferedPosition=").append(bufferedPosition);
                sb.append(", duration=").append(duration);
            }
            return sb.append('}').toString();
        }

        /**
         * Unlike ofState, this returns only a Details, with its positions left unset.
         */
        public static Details from(State state) {
            Details details = new Details();
            details.state = state;
            return details;
        }

    }

}
