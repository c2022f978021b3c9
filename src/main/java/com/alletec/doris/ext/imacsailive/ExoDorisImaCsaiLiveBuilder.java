/*
 * Configures and creates an ExoDorisImaCsaiLivePlayer: the constructor turns manifest SCTE-35
 * parsing on, setters store a live-ad surface and ad view provider, and build() passes them with
 * the inherited settings to the player. Setters must run before build(), since each checks
 * buildCalled.
 */
package com.alletec.doris.ext.imacsailive;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;

public final class ExoDorisImaCsaiLiveBuilder extends ExoDorisBuilder {

    private SurfaceView liveAdSurfaceView;

    private AdViewProvider adViewProvider;

    public ExoDorisImaCsaiLiveBuilder(Context context) {
        super(context);

        // Manifest SCTE-35 parsing starts on for this builder.
        setEnableManifestScte35(true);
    }

    public ExoDorisImaCsaiLiveBuilder setLiveAdSurfaceView(SurfaceView surfaceView) {
        // Assertions.checkState throws IllegalStateException once build() has run.
        Assertions.checkState(!buildCalled);

        this.liveAdSurfaceView = surfaceView;
        return this;
    }

    public ExoDorisImaCsaiLiveBuilder setAdViewProvider(AdViewProvider adViewProvider) {
        Assertions.checkState(!buildCalled);

        this.adViewProvider = adViewProvider;
        return this;
    }

    @Override
    public ExoDorisImaCsaiLivePlayer build() {
        Assertions.checkState(!buildCalled);

        // Set before constructing the player, so a second build() or any later setter fails the
        // state check.
        buildCalled = true;

        // liveAdSurfaceView and adViewProvider stay null if their setters were never called.
        return new ExoDorisImaCsaiLivePlayer(
                context, playWhenReady, userAgent, loadBufferMs, httpTimeoutMs, forwardIncrementMs,
                rewindIncrementMs, enableManifestScte35, audioVolume, playbackQuality, plugins,
                surfaceView, buildParameters(), renderersFactory, clock, networkInterceptor,
                cmcdConfigurationFactory, tracksPolicy, liveAdSurfaceView, adViewProvider,
                beaconManager
        );
    }
}
