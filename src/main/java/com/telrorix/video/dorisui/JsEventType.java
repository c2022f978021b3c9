/*
 * Groups three enums that name where a playback request came from, how a seek was triggered, and
 * whether the playlist was shown or hidden.
 */
package com.telrorix.video.dorisui;

public class JsEventType {
    public enum RequestSource {
        playlistClick,
        playlistAutoplayNext,
        playlistNext,
        playlistPrevious,
        retryButton,
        tvxray
    }

    public enum Seek {
        liveBadge,
        liveForwardButton,
        forwardButton,
        rewindButton,
        forwardTap,
        rewindTap,
        seekbarDrag
    }

    public enum Playlist {
        playlistShown,
        playlistHide
    }
}
