/*
 * Builds an AMT SSAI player by collecting two ad options on top of the base builder's settings and
 * passing them, with every inherited setting, to a new ExoDorisAmtSsaiPlayer. The setters and
 * build all check the inherited buildCalled flag, so all configuration must happen before build,
 * and build can succeed only once. An ad view provider is required, while ad global settings may
 * stay null.
 */
package com.alletec.doris.ext.mediatailor.ssai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.common.ad.AdGlobalSettings;

/** Builds an {@link ExoDorisAmtSsaiPlayer} based on {@link ExoDorisBuilder} */
public final class ExoDorisAmtSsaiBuilder extends ExoDorisBuilder {
    private AdViewProvider adViewProvider;
    /**
     * Optional, and passed to the player as null when never set.
     */
    private AdGlobalSettings adGlobalSettings;

    public ExoDorisAmtSsaiBuilder(@NonNull Context context) {
        super(context);
    }

    public ExoDorisAmtSsaiBuilder setAdViewProvider(@NonNull AdViewProvider adViewProvider) {
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    public ExoDorisAmtSsaiBuilder setAdGlobalSettings(@NonNull AdGlobalSettings adGlobalSettings) {
        Assertions.checkState(!buildCalled);
        this.adGlobalSettings = adGlobalSettings;
        return this;
    }

    @NonNull
    @Override
    public ExoDorisAmtSsaiPlayer build() {
        // A second build and a build without an ad view provider both fail this one state
        // assertion.
        Assertions.checkState(!buildCalled && adViewProvider != null);
        // The flag is set before the player is constructed, so this builder cannot be reused even
        // if construction throws.
        buildCalled = true;
        return new ExoDorisAmtSsaiPlayer(
            context,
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
            adGlobalSettings,
            beaconManager
        );
    }

}
