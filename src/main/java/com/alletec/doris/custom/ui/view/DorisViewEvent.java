/*
 * Mutable carrier for one UI event: an event kind plus one Details object whose fields are filled
 * only as that kind needs them.
 */
package com.alletec.doris.custom.ui.view;

import android.view.MotionEvent;

import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;

/**
 * An action of the user in the player UI, or a request of the UI.
 */
public class DorisViewEvent {

    public Event event;
    public Details details;

    /**
     * Details is always created, so handlers can read its fields without a null check; unused
     * fields stay 0 or null.
     */
    public DorisViewEvent() {
        details = new Details();
    }

    /**
     * Sets only the kind; the caller fills details afterwards, e.g. seekBy for a forward tap or
     * position for a seek bar change.
     */
    public static DorisViewEvent of(Event event) {
        DorisViewEvent viewEvent = new DorisViewEvent();
        viewEvent.event = event;
        return viewEvent;
    }

    @Override
    public String toString() {
        return "DorisViewEvent{event=" + event + ", details=" + details + '}';
    }

    /**
     * DorisGlue acts on some of these; the rest reach the host output only.
     */
    public enum Event {
        playButtonTap,
        pauseButtonTap,
        forwardButtonTap,
        rewindButtonTap,
        forwardLiveButtonTap,
        liveBadgeButtonTap,
        seekTap,
        seekBarValueChanged,
        requestPreviewImage,
        retryButtonTap,
        resumeButtonTap,
        restartButtonTap,
        backButtonTap,
        shareButtonTap,
        externalOverlayButtonTap,
        fullScreenOnButtonTap,
        fullScreenOffButtonTap,
        videoViewTap,
        relatedVideoSelected,
        relatedVideoSelectedPrevious,
        relatedVideoSelectedNext,
        relatedVideoSelectedAutoNext,
        playlistShown,
        playlistHide,
        requestNerdStats,
        playbackRateChanged,
        subtitleSelected,
        audioTrackSelected,
        playbackQualitySettingChanged,
        enterPip,
        exitPip,
        hostStarted,
        hostStopped,
        hostDestroyed
    }

    /**
     * One shape for all kinds: playbackSpeed goes with playbackRateChanged, selectedTrack with
     * track choices, playbackQuality with the quality setting.
     */
    public static class Details {
        public long seekBy;
        public String id;
        public String type;
        public MotionEvent touchMotionEvent;
        public long position;
        public float playbackSpeed;
        public Track selectedTrack;
        public PlaybackQuality playbackQuality;

        @Override
        public String toString() {
            // touchMotionEvent is left out of the text.
            return "Details{seekBy=" + seekBy
                    + ", id=" + id
                    + ", type=" + type
                    + ", position=" + position
                    + ", playbackSpeed=" + playbackSpeed
                    + ", selectedTrack=" + selectedTrack
                    + ", playbackQuality=" + playbackQuality + '}';
        }
    }
}
