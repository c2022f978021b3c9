/*
 * Immutable snapshot of playback metrics for one moment. The constructor copies each argument into
 * a final field, and each getter returns one field unchanged, so a snapshot never changes after it
 * is built. Besides the numeric figures, it carries the stream's uri, a session id, and the video
 * and audio Format objects, held by reference.
 */
package com.alletec.doris.analytics.playback;

import androidx.media3.common.Format;

public class PlaybackStats {
    private final String uri;
    private final long currentPlaybackPositionMs;
    private final long totalBufferedDurationMs;
    private final int surfaceWidth;
    private final int surfaceHeight;
    private final int videoWidth;
    private final int videoHeight;
    private final Format videoFormat;
    private final int videoDroppedFrames;
    private final Format audioFormat;
    private final int audioDroppedFrames;
    private final long loadedTimeMs;
    private final long totalBytes;
    private final long bitrateEstimate;
    /**
     * Stored as an int, unlike the long time fields around it, so a caller must narrow any larger
     * value before construction.
     */
    private final int playbackTime;
    private final long lastEventTimeMs;
    private final String streamSessionId;

    /**
     * Argument order differs from field order: playbackTime and lastEventTimeMs come before
     * totalBytes and bitrateEstimate. Callers must follow this parameter list, not the field list.
     * Swapping two adjacent long arguments still compiles, for example passing totalBytes where
     * lastEventTimeMs belongs, so a wrong order shows up only as wrong values.
     */
    public PlaybackStats(String uri, long currentPlaybackPositionMs, long totalBufferedDurationMs, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight, Format videoFormat, int videoDroppedFrames, Format audioFormat, int audioDroppedFrames, long loadedTimeMs, int playbackTime, long lastEventTimeMs, long totalBytes, long bitrateEstimate, String streamSessionId) {
        this.uri = uri;
        this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        this.totalBufferedDurationMs = totalBufferedDurationMs;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFormat = videoFormat;
        this.videoDroppedFrames = videoDroppedFrames;
        this.audioFormat = audioFormat;
        this.audioDroppedFrames = audioDroppedFrames;
        this.loadedTimeMs = loadedTimeMs;
        this.totalBytes = totalBytes;
        this.bitrateEstimate = bitrateEstimate;
        this.playbackTime = playbackTime;
        this.lastEventTimeMs = lastEventTimeMs;
        this.streamSessionId = streamSessionId;
    }

    public String getUri()  {
        return uri;
    }

    public long getCurrentPlaybackPositionMs() {
        return currentPlaybackPositionMs;
    }

    public long getTotalBufferedDurationMs() {
        return totalBufferedDurationMs;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    public int getVideoDroppedFrames() {
        return videoDroppedFrames;
    }

    public Format getAudioFormat() {
        return audioFormat;
    }

    public int getAudioDroppedFrames() {
        return audioDroppedFrames;
    }

    public long getLoadedTimeMs() {
        return loadedTimeMs;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    /**
     * Returns the int given as playbackTime, so callers mixing it with the long fields must widen
     * it first.
     */
    public int getPlaybackTime() {
        return playbackTime;
    }

    public long getLastEventTimeMs() {
        return lastEventTimeMs;
    }

    public String getStreamSessionId() {
        return streamSessionId;
    }

}
