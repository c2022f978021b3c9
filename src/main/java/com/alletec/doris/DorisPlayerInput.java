package com.alletec.doris;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.endeavor.LimitedSeekRange;

import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.VideoType;

/**
 * Contains methods to control {@link ExoDoris} state and behavior.
 */
public interface DorisPlayerInput {

    /**
     * Goes from prepared/paused state into started/playing state.
     */
    void play();


    /**
     * Goes from started/playing state into paused state.
     */
    void pause();


    /**
     * Releases player, this means all resources associated with player are released.
     * Player is no longer usable until new content is loaded.
     */
    void release();

    default void startLiveAds(String adTag, long resumeTimeMs, long durationMs) {
    }

    default void endLiveAds(String adTag, long resumeTimeMs) {
    }

    /**
     * @return the currently loaded video type
     */
    VideoType getCurrentVideoType();

    /**
     * Seeks to position of current content.
     */
    void seekTo(long timeMs);

    /**
     * Seeks back.
     */
    void seekBack();

    /**
     * Seeks forward.
     */
    void seekForward();

    /**
     * Seeks relative to the current position of the current content.
     */
    void seekBy(long timeMs);

    /**
     * Seeks to the default position.
     */
    void seekToDefaultPosition();

    /**
     * Selects the desired track.
     */
    void selectTrack(@NonNull Track track);

    /**
     * Sets the playback speed, where 1f is the normal speed rate
     */
    void setPlaybackSpeed(float rate);

    /**
     * Activates media session for current active player.
     */
    void activateMediaSession();

    /**
     * Deactivates media session for current active player.
     */
    void deactivateMediaSession();

    /**
     * Sets the stream session id which is sent with every request. If need be, it can be defined during playback.
     *
     * @param streamSessionId the stream session id
     */
    void setStreamSessionId(@Nullable String streamSessionId);

    /**
     * Requests playback statistics.
     *
     * @return current playback statistics
     */
    PlaybackStats requestPlaybackStats();

    /**
     * Set view position which will be used on the resume call (after reload etc.). ONLY VOD.
     *
     * @param position desired position
     */
    void setResumePosition(long position);

    /**
     * Set PlaybackQuality.
     *
     * @param playbackQuality PlaybackQuality to use.
     */
    void setPlaybackQuality(@NonNull PlaybackQuality playbackQuality);

    /**
     * @return the preview image for the chosen position
     */
    Bitmap requestPreviewImage(long position);

    /**
     * Limits the seek range.
     *
     * @param range - LimitedSeekRange object which has a min and max offset in millis for the seekbar
     */
    void limitSeekRange(@Nullable LimitedSeekRange range);
}
