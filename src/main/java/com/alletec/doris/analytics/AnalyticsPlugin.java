package com.alletec.doris.analytics;

import android.content.Context;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.entity.DorisAdEvent;

/**
 * Base of the analytics plugins (Mux, Conviva) that follow one {@link ExoPlayer}.
 * The player hands them ad events, playback errors, audio track changes and the release.
 */
public abstract class AnalyticsPlugin {

    protected final Context context;
    protected final ExoPlayer exoPlayer;

    protected AnalyticsPlugin(Context context, ExoPlayer exoPlayer) {
        this.context = context;
        this.exoPlayer = exoPlayer;
    }

    public void onAdEvent(DorisAdEvent adEvent) {
    }

    public void onError(PlaybackException error) {
    }

    public void onSelectAudioTrack(String displayLabel) {
    }

    public void release() {
    }
}
