package com.alletec.doris.ext.imacsai;

import android.content.Context;

import androidx.annotation.OptIn;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.UnstableApi;

import com.alletec.doris.ExoDorisBuilder;

/**
 * <p>
 * An {@link ExoDorisBuilder} used for constructing {@link ExoDorisImaCsaiPlayer}
 * instances with IMA CSAI integration capabilities.
 * </p>
 * <p>
 * An {@link AdViewProvider} (such as a {@link androidx.media3.ui.PlayerView}) can be
 * assigned in the {@link #setAdViewProvider(AdViewProvider)} method.
 * </p>
 */
@OptIn(markerClass = UnstableApi.class)
public final class ExoDorisImaCsaiBuilder extends ExoDorisBuilder {

    private AdViewProvider adViewProvider;

    /**
     * Constructor that takes a context.
     *
     * @param context the context
     */
    public ExoDorisImaCsaiBuilder(Context context) {
        super(context);
    }

    /**
     * Sets the ad view provider.
     *
     * @param adViewProvider the ad view provider
     * @return the builder
     */
    public ExoDorisImaCsaiBuilder setAdViewProvider(AdViewProvider adViewProvider) {
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    /**
     * Builds the player.
     *
     * @return the player
     */
    @Override
    public ExoDorisImaCsaiPlayer build() {
        Assertions.checkState(!buildCalled);
        buildCalled = true;
        return new ExoDorisImaCsaiPlayer(context,
            playWhenReady,
            userAgent,
            loadBufferMs,
            httpTimeoutMs,
            forwardIncrementMs,
            rewindIncrementMs,
            enableManifestScte35,
            audioVolume,
            playbackQuality,
            plugins,
            surfaceView,
            buildParameters(),
            renderersFactory,
            clock,
            networkInterceptor,
            cmcdConfigurationFactory,
            tracksPolicy,
            adViewProvider,
            beaconManager);
    }
}
