/*
 * Wraps the ExoPlayer held by an ExoDoris as a ForwardingPlayer, but sends play, pause, seeks and
 * the position, duration, state and ad queries to ExoDoris instead of the wrapped player. Calls
 * not overridden, such as listeners, media items and tracks, still reach the ExoPlayer directly.
 * The timeline is wrapped again on each read so that the current window's duration agrees with the
 * duration ExoDoris reports.
 */
package com.alletec.doris;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.ForwardingTimeline;

/**
 * A {@link Player} for views and media sessions. Transport and positions go through
 * {@link ExoDoris}, so they follow its seekbar timeline (limited seek range, ads removed).
 */
public class ExoDorisForwardPlayer extends ForwardingPlayer {

    private final ExoDoris doris;

    public ExoDorisForwardPlayer(ExoDoris doris) {
        // The base class forwards every call not overridden below to this ExoPlayer.
        super(doris.getExoPlayer());
        this.doris = doris;
    }

    @Override
    public void play() {
        doris.play();
    }

    @Override
    public void pause() {
        doris.pause();
    }

    @Override
    public void seekTo(long positionMs) {
        doris.seekTo(positionMs);
    }

    /**
     * The media item index is dropped: the seek always lands in the current item, since ExoDoris
     * is only given a position.
     */
    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        doris.seekTo(positionMs);
    }

    /** The timeline with the current window as long as the seekbar, as views read the duration from it. */
    @Override
    public Timeline getCurrentTimeline() {
        Timeline timeline = super.getCurrentTimeline();
        // An empty timeline has no window to patch and is returned unchanged.
        return timeline.isEmpty() ? timeline : new ForwardingTimeline(timeline) {
            @Override
            public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
                super.getWindow(windowIndex, window, defaultPositionProjectionUs);
                // Only the current item's window is changed; the other windows keep the wrapped
                // timeline's duration.
                if (windowIndex == getCurrentMediaItemIndex()) {
                    // The duration is read on every getWindow call, so it is current; e.g. 90 000
                    // ms becomes 90 000 000 µs.
                    window.durationUs = Util.msToUs(doris.getContentDuration());
                }
                return window;
            }
        };
    }

    @Override
    public void seekBack() {
        doris.seekBack();
    }

    @Override
    public void seekForward() {
        doris.seekForward();
    }

    @Override
    public void seekToDefaultPosition() {
        doris.seekToDefaultPosition();
    }

    @Override
    public long getCurrentPosition() {
        return doris.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return doris.getBufferedPosition();
    }

    @Override
    public long getDuration() {
        return doris.getDuration();
    }

    @Override
    public long getContentPosition() {
        return doris.getContentPosition();
    }

    @Override
    public long getContentBufferedPosition() {
        return doris.getContentBufferedPosition();
    }

    @Override
    public long getContentDuration() {
        return doris.getContentDuration();
    }

    @Override
    public int getPlaybackState() {
        return doris.getPlaybackState();
    }

    @Override
    public boolean isPlayingAd() {
        return doris.isPlayingAd();
    }
}
