package com.alletec.doris;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.Source;

public interface DorisPlayer extends DorisPlayerInput {

    /**
     * @return player specific instance
     */
    ExoPlayer getExoPlayer();

    /**
     * @return {@link DefaultTrackSelector} instance or {@code null} if it is not set
     */
    @Nullable
    DefaultTrackSelector getTrackSelector();

    /**
     * @return {@link Format} of current selected video track
     */
    @NonNull
    Format getVideoFormat();

    /**
     * Sets {@link DorisPlayerOutput} that receives {@link ExoDoris} related events.
     *
     * @param listener to be set, cannot be {@code null}
     */
    void setDorisListener(@NonNull DorisPlayerOutput listener);

    /**
     * @param listener to be added, cannot be {@code null}
     * @see ExoPlayer#addAnalyticsListener(AnalyticsListener)
     */
    void addAnalyticsListener(@NonNull AnalyticsListener listener);

    /**
     * @param listener to be removed, cannot be {@code null}
     * @see ExoPlayer#removeAnalyticsListener(AnalyticsListener)
     */
    void removeAnalyticsListener(@NonNull AnalyticsListener listener);

    /**
     * @param listener to be added, cannot be {@code null}
     * @see Player#addListener(Player.Listener)
     */
    void addListener(@NonNull Player.Listener listener);

    /**
     * @param listener to be removed, cannot be {@code null}
     * @see Player#removeListener(Player.Listener)
     */
    void removeListener(@NonNull Player.Listener listener);

    /**
     * Sets new track selection parameters to player.
     * Calling this method forces player to select new tracks according to new track selection parameters.
     *
     * @param parameters new parameters to be set, cannot be {@code null}
     */
    void setTrackSelectionParameters(@NonNull TrackSelectionParameters parameters);

    /**
     * Replaces the ad tag parameters. Does nothing by default.
     *
     * @param parameters new ad tag parameters
     */
    default void replaceAdTagParameters(AdTagParameters parameters, long expectedDuration, long currentDuration) {
    }

    /**
     * Prepares to load media from {@code source}.
     *
     * @param source media source to be loaded
     */
    void load(@NonNull Source source);

    /**
     * Prepares to load media from {@code source}.
     *
     * @param source   media source to be loaded
     * @param autoPlay automatically plays content after loading
     */
    void load(@NonNull Source source, boolean autoPlay);

    /**
     * Goes from prepared/paused/playing state into pre-prepared state and applies cleanups if required
     */
    void stop();

    /**
     * Sets the volume of this player.
     *
     * @param volume the volume to be set
     */
    void setVolume(float volume);

    /**
     * Returns the current playback position in milliseconds.
     * Returns value relative to currently playing content.
     */
    long getCurrentPosition();

    /**
     * Returns the buffered position in milliseconds.
     * Returns value relative to currently playing content.
     */
    long getBufferedPosition();

    /**
     * Returns the duration of the current content in milliseconds, or
     * {@link androidx.media3.common.C#TIME_UNSET} if the duration is not known.
     */
    long getDuration();

    /**
     * Returns the current {@link Player} playback state.
     */
    int getPlaybackState();

    /**
     * Returns the playback position of the content being played.
     */
    long getContentPosition();

    /**
     * Returns the buffered position of the content being played.
     */
    long getContentBufferedPosition();

    /**
     * Returns the duration of content being played.
     */
    long getContentDuration();

    /**
     * Returns the seekable window's start time, in milliseconds.
     */
    long getWindowStartTime();

    /**
     * Whether currently playing ad or not.
     */
    boolean isPlayingAd();

}
