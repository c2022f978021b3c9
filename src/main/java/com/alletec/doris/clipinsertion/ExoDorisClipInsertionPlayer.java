/*
 * Wraps the main ExoDoris player with a second, short-lived ExoDoris that plays a clip on its own
 * SurfaceView. switchToClip pauses the main player, creates the clip player, shows the clip
 * surface and hides the main one. switchToContent releases the clip player, shows the main surface
 * again and resumes the main player. While a clip player exists, play, pause and seekTo go to it
 * instead of the main player, and the helper's clipPlayer field being non-null is the shared state
 * that decides this.
 */
package com.alletec.doris.clipinsertion;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

/**
 * An {@link ExoDoris} that can handle clip insertion
 * out of the box.
 */
public class ExoDorisClipInsertionPlayer extends ExoDoris {
    private final ClipInsertionPlayer clipInsertionPlayer;

    public ExoDorisClipInsertionPlayer(Context context, boolean playWhenReady, String userAgent,
                                       int loadBufferMs, long httpTimeoutMs, long forwardIncrementMs, long rewindIncrementMs,
                                       boolean enableManifestScte35, float audioVolume, PlaybackQuality playbackQuality,
                                       List<Plugin> plugins, SurfaceView surfaceView,
                                       DefaultTrackSelector.Parameters trackSelectionParameters, RenderersFactory renderersFactory,
                                       Clock clock, Interceptor networkInterceptor,
                                       CmcdConfiguration.Factory cmcdConfigurationFactory,
                                       TracksPolicy tracksPolicy, SurfaceView clipSurfaceView,
                                       BeaconManager beaconManager) {
        super(context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs,
                rewindIncrementMs, enableManifestScte35, audioVolume, playbackQuality, plugins, surfaceView,
                trackSelectionParameters, renderersFactory, clock, networkInterceptor, cmcdConfigurationFactory,
                tracksPolicy, beaconManager);
        clipInsertionPlayer = new ClipInsertionPlayer(clipSurfaceView);
    }

    @Override
    public void play() {
        if (clipInsertionPlayer.isActive()) {
            clipInsertionPlayer.play();
        } else {
            super.play();
        }
    }

    @Override
    public void pause() {
        if (clipInsertionPlayer.isActive()) {
            clipInsertionPlayer.pause();
        } else {
            super.pause();
        }
    }

    /**
     * While a clip is active, the position applies to the clip's timeline, not the main content.
     */
    @Override
    public void seekTo(long positionMs) {
        if (clipInsertionPlayer.isActive()) {
            clipInsertionPlayer.seekTo(positionMs);
        } else {
            super.seekTo(positionMs);
        }
    }

    @Override
    public void release() {
        // The clip goes first, so its surface is hidden and its player freed before the main
        // player is released.
        clipInsertionPlayer.release();
        super.setDorisListener(null);
        super.release();
    }

    /**
     * Switches to the given clip.
     * @param url clip's URL.
     */
    public void switchToClip(String url) {
        // The main player is only paused, not released, so switchToContent can resume it with
        // play.
        if (getExoPlayer() != null) {
            getExoPlayer().pause();
        }
        // A null url leaves any earlier clip player in place, so the following play call resumes
        // that clip, or does nothing when there is none.
        clipInsertionPlayer.load(url);
        clipInsertionPlayer.play();
    }

    /**
     * Switches back to the main content video.
     */
    public void switchToContent() {
        // Without an active clip nothing changes, so a stray call does not resume the main player.
        if (!clipInsertionPlayer.isActive()) return;
        clipInsertionPlayer.release();
        // Undoes the GONE visibility that the helper's play method set on the main surface.
        if (this.surfaceView != null) {
            surfaceView.setVisibility(SurfaceView.VISIBLE);
        }

        if (getExoPlayer() != null) {
            getExoPlayer().play();
        }
    }

    /**
     * Owns the clip player and registers itself as that player's listener. Every method checks
     * clipPlayer for null first, so calls made while no clip is loaded are ignored.
     */
    private class ClipInsertionPlayer implements DorisPlayerOutput {
        private ExoDoris clipPlayer;
        private final SurfaceView clipSurfaceView;

        public ClipInsertionPlayer (SurfaceView clipSurfaceView) {
            this.clipSurfaceView = clipSurfaceView;
        }

        public void load(String url) {
            if (url == null) return;
            // Releasing the earlier clip player before replacing it keeps at most one clip player
            // alive at a time.
            if (clipPlayer != null) {
                clipPlayer.release();
            }

            MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(url);
            Source source = new SourceBuilder().setMediaItemBuilder(mediaItemBuilder).build();

            // Only the outer context and the clip surface are passed on, so none of the outer
            // player's other settings, such as user agent or plugins, reach the clip player.
            // setPlayWhenReady(false) keeps the clip from starting until play is called.
            clipPlayer = new ExoDorisBuilder(context)
                    .setPlayWhenReady(false)
                    .setSurfaceView(clipSurfaceView)
                    .build();

            clipPlayer.setDorisListener(this);
            clipPlayer.load(source);
        }

        public boolean isActive(){
            return clipPlayer != null;
        }

        public void play() {
            if (clipPlayer != null) {
                if (clipSurfaceView != null) {
                    clipSurfaceView.setVisibility(SurfaceView.VISIBLE);
                }
                if (ExoDorisClipInsertionPlayer.this.surfaceView != null) {
                    ExoDorisClipInsertionPlayer.this.surfaceView.setVisibility(SurfaceView.GONE);
                }
                clipPlayer.play();
            }
        }

        public void pause() {
            if (clipPlayer != null) {
                clipPlayer.pause();
            }
        }

        public void seekTo(long positionMs) {
            if (clipPlayer != null) {
                clipPlayer.seekTo(positionMs);
            }
        }

        public void release() {
            if (clipPlayer != null) {
                if (clipSurfaceView != null) {
                    clipSurfaceView.setVisibility(SurfaceView.GONE);
                }
                clipPlayer.release();
                // Clearing the field makes isActive false, which sends play, pause and seekTo back
                // to the main player.
                clipPlayer = null;
            }
        }
    }
}
