/*
 * Extends the ExoDoris player with client-side IMA ad insertion. When a source carries an ads
 * configuration and no DAI properties, initializeMuxStats builds an ImaAdsLoader and attaches it
 * to the ExoPlayer. The loader reports to one shared ExoDorisImaCsaiListener, wrapped by the Mux
 * IMA listener when a Mux plugin exists. buildMediaSourceFactory hands that loader and the ad view
 * provider to the media source factory, and release tears the loader down before the base player.
 */
package com.alletec.doris.ext.imacsai;

import android.content.Context;
import android.view.SurfaceView;

import androidx.annotation.OptIn;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.analytics.mux.MuxPlugin;
import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.source.DorisMediaSourceFactory;
import com.mux.stats.sdk.media3_ima.MuxImaAdsListener;

import java.util.List;

import okhttp3.Interceptor;

@OptIn(markerClass = UnstableApi.class)
/**
 * Custom ExoPlayer implementation for IMA CSAI ad insertion.
 *
 * <p>Player features implemented on top of the default behavior:</p>
 * <ul>
 *     <li>Adding an IMA CSAI Ads Loader to the Exo Media Source Factory</li>
 *     <li>Attaching an IMA CSAI Ads Loader to the player
 *     (using {@link ImaAdsLoader#setPlayer(Player)}) </li>
 *     <li>Adding an IMA CSAI Ads Listener to the player</li>
 *     <li>Releasing the IMA CSAI Ads Loader instance</li>
 *     <li>Resetting the IMA CSAI Ads Loader and Listener</li>
 * </ul>
 */
public class ExoDorisImaCsaiPlayer extends ExoDoris {

    /**
     * A single listener instance is kept for the player's lifetime and reused by every loader
     * built in initializeMuxStats.
     */
    private final ExoDorisImaCsaiListener listener;
    private final AdViewProvider adViewProvider;
    /**
     * Replaced on each CSAI source and set to null on release.
     */
    private ImaAdsLoader adsLoader;

    public ExoDorisImaCsaiPlayer(Context context,
                         boolean autoPlayback,
                         String userAgent,
                         int loadBufferMs,
                         long httpTimeoutMs,
                         long seekForwardMs,
                         long seekBackMs,
                         boolean enableManifestScte35,
                         float startVolumeLevel,
                         PlaybackQuality playbackQuality,
                         List<Plugin> plugins,
                         SurfaceView surfaceView,
                         DefaultTrackSelector.Parameters parameters,
                         RenderersFactory renderersFactory,
                         Clock clock,
                         Interceptor networkInterceptor,
                         CmcdConfiguration.Factory cmcdConfigurationFactory,
                         TracksPolicy tracksPolicy,
                         AdViewProvider adViewProvider,
                         BeaconManager beaconManager) {
        super(context,
            autoPlayback,
            userAgent,
            loadBufferMs,
            httpTimeoutMs,
            seekForwardMs,
            seekBackMs,
            enableManifestScte35,
            startVolumeLevel,
            playbackQuality,
            plugins,
            surfaceView,
            parameters,
            renderersFactory,
            clock,
            networkInterceptor,
            cmcdConfigurationFactory,
            tracksPolicy,
            beaconManager);

        this.adViewProvider = adViewProvider;
        this.listener = new ExoDorisImaCsaiListener();
        // adHandler is read after super returns, so the listener gets whatever handler the base
        // constructor left in that field.
        this.listener.setAdHandler(adHandler);
    }

    @Override
    protected void initializeMuxStats(Source source) {
        super.initializeMuxStats(source);
        // A source with DAI properties, or without an ads configuration, skips CSAI setup entirely
        // and keeps any earlier loader.
        boolean isImaCsaiEnabled =
            source.getImaDaiProperties() == null &&
                source.getMediaItem().localConfiguration.adsConfiguration != null;
        if (!isImaCsaiEnabled) {
            return;
        }

        // The previous loader is released and the listener's break state cleared before a new
        // loader replaces it, so no stale ad break spans two sources.
        if (adsLoader != null) {
            listener.reset();
            adsLoader.release();
        }

        MuxPlugin muxPlugin = getMuxPlugin();
        // When a Mux plugin exists, its IMA listener receives the events and the Doris listener is
        // passed in as both event and error delegate; otherwise the Doris listener is registered
        // directly.
        MuxImaAdsListener imaAdsListener =
            muxPlugin == null ? null : muxPlugin.getImaAdsListener(listener, listener);

        adsLoader = new ImaAdsLoader.Builder(context)
            .setAdEventListener(imaAdsListener != null ? imaAdsListener : listener)
            .setAdErrorListener(imaAdsListener != null ? imaAdsListener : listener)
            .build();
        adsLoader.setPlayer(getExoPlayer());
    }

    @Override
    protected DorisMediaSourceFactory buildMediaSourceFactory(Source source) {
        // The lambda reads the adsLoader field each time the factory asks for a loader, so it
        // returns the loader last built, or null if none was.
        return super.buildMediaSourceFactory(source)
            .setLocalAdInsertionComponents(configuration -> adsLoader, adViewProvider);
    }

    @Override
    public void release() {
        // The field is nulled after release, so a second release call skips the loader.
        if (adsLoader != null) {
            listener.reset();
            adsLoader.release();
            adsLoader = null;
        }
        super.release();
    }
}
