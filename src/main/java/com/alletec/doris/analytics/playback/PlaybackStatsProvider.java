/*
 * Gathers playback statistics for one ExoPlayer from its analytics callbacks. Each callback goes
 * through onEvent, which keeps the latest EventTime and stamps the wall-clock time; some callbacks
 * also record surface and video sizes, loaded bytes, the bitrate estimate and played time.
 * getPlaybackStats merges these fields with the player's current formats and decoder counters into
 * a PlaybackStats snapshot. onPrepareMedia clears the per-media fields when a new URL is prepared.
 */
package com.alletec.doris.analytics.playback;

import android.graphics.Rect;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public class PlaybackStatsProvider implements AnalyticsListener {
    private final ExoPlayer player;

    private String url;
    private String streamSessionId;
    private EventTime eventTime;

    /**
     * Wall-clock milliseconds of the most recent callback or onPrepareMedia call.
     */
    private long lastEventTime;

    private Rect surfaceSize;
    private Rect videoSize;

    /**
     * Wall-clock milliseconds when the player first reached READY after a reset; 0 means not yet
     * loaded, and that blocks play-time accounting.
     */
    private long videoLoadTime;
    /**
     * Milliseconds spent playing in finished stretches; a stretch still running is added only in
     * getPlaybackStats.
     */
    private int playbackTotalTime;
    private long playbackStartTime;
    private long totalBytes;
    private long bitrateEstimate;

    /**
     * True while the state is READY and playWhenReady is set, as last computed in
     * onPlaybackStateChanged.
     */
    private boolean isPlaying;

    public PlaybackStatsProvider(ExoPlayer player) {
        this.player = player;
    }

    public void onPrepareMedia(String url) {
        this.url = url;
        // Passing null clears eventTime, so position and buffered duration report -1 until the
        // next callback arrives.
        onEvent(null);
        surfaceSize = null;
        videoSize = null;
        videoLoadTime = 0;
        totalBytes = 0;
        bitrateEstimate = 0;
        playbackTotalTime = 0;
        streamSessionId = "";
    }

    public void onStreamSessionId(String streamSessionId) {
        this.streamSessionId = streamSessionId != null ? streamSessionId : "";
    }

    private void onEvent(EventTime eventTime) {
        this.eventTime = eventTime;
        lastEventTime = System.currentTimeMillis();
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        onEvent(eventTime);

        // Bytes are summed across estimates, while the bitrate keeps only the newest value.
        totalBytes += totalBytesLoaded;
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        onEvent(eventTime);
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        onEvent(eventTime);
        this.videoSize = new Rect(0, 0, videoSize.width, videoSize.height);
    }

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
        onEvent(eventTime);
        surfaceSize = new Rect(0, 0, width, height);
    }

    @Override
    public void onPlaybackStateChanged(EventTime eventTime, int state) {
        onEvent(eventTime);

        // Going IDLE clears the timing so the next READY is counted as a fresh load.
        if (state == Player.STATE_IDLE) {
            videoLoadTime = 0;
            playbackTotalTime = 0;
            playbackStartTime = 0;
        }

        // On the first READY after a reset, this records the load time and opens a play stretch.
        if (videoLoadTime == 0 && state == Player.STATE_READY) {
            videoLoadTime = System.currentTimeMillis();
            playbackTotalTime = 0;
            playbackStartTime = System.currentTimeMillis();
        }

        boolean isPlaying = state == Player.STATE_READY && player.getPlayWhenReady();
        // Only a change in playing state counts: starting a stretch stamps its start, and stopping
        // one adds the elapsed time. For example, playing from 1000 to 4000 adds 3000 ms.
        if (videoLoadTime > 0 && isPlaying != this.isPlaying) {
            if (isPlaying) {
                playbackStartTime = System.currentTimeMillis();
            } else {
                playbackTotalTime += System.currentTimeMillis() - playbackStartTime;
            }
        }

        this.isPlaying = isPlaying;
    }

    @Override
    public void onPlayWhenReadyChanged(EventTime eventTime, boolean playWhenReady, int reason) {
        // A playWhenReady change can start or stop playing with no state change, so the state
        // logic reruns with the player's current state.
        onPlaybackStateChanged(eventTime, player.getPlaybackState());
    }

    @Override
    public void onIsLoadingChanged(EventTime eventTime, boolean isLoading) {
        onEvent(eventTime);
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        onEvent(eventTime);
    }

    @Override
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        onEvent(eventTime);
    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
        onEvent(eventTime);
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
        onEvent(eventTime);
    }

    public PlaybackStats getPlaybackStats() {
        DecoderCounters videoDecoderCounters = player.getVideoDecoderCounters();
        DecoderCounters audioDecoderCounters = player.getAudioDecoderCounters();

        // Missing data is reported as -1. Played time includes the open stretch, so a total of
        // 3000 plus 10 s of ongoing play gives 13000.
        return new PlaybackStats(
                this.url,
                eventTime != null ? eventTime.currentPlaybackPositionMs : -1,
                eventTime != null ? eventTime.totalBufferedDurationMs : -1,

                surfaceSize != null ? surfaceSize.width() : -1,
                surfaceSize != null ? surfaceSize.height() : -1,
                videoSize != null ? videoSize.width() : -1,
                videoSize != null ? videoSize.height() : -1,
                player.getVideoFormat(),
                videoDecoderCounters != null ? videoDecoderCounters.droppedBufferCount : -1,
                player.getAudioFormat(),
                audioDecoderCounters != null ? audioDecoderCounters.droppedBufferCount : -1,

                videoLoadTime,
                isPlaying ? playbackTotalTime + (int) (System.currentTimeMillis() - playbackStartTime) : playbackTotalTime,
                lastEventTime,
                totalBytes,
                bitrateEstimate,
                streamSessionId
        );
    }

}
