/*
 * Builds a YoSSAI player by collecting four extra options on top of the base builder's settings:
 * an ad view provider, ad global settings, an AdChoices TV listener and log flags. It passes them,
 * with the inherited settings, to a new ExoDorisYoSsaiPlayer. Each setter and build check the
 * inherited buildCalled flag, so configuration must come before the single allowed build, which
 * also requires an ad view provider.
 */
package com.alletec.doris.ext.yossai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.common.ad.AdChoicesTvListener;
import com.alletec.doris.common.ad.AdGlobalSettings;

/** Builds an {@link ExoDorisYoSsaiPlayer} based on {@link ExoDorisBuilder} */
public final class ExoDorisYoSsaiBuilder extends ExoDorisBuilder {

    /**
     * Not applied by this builder, because yoLogFlags starts at zero unless setYoLogFlags is
     * called.
     */
    public static int DEFAULT_DEBUG_LEVEL = 11;

    private AdViewProvider adViewProvider;
    private AdGlobalSettings adGlobalSettings;
    /**
     * Optional, and passed to the player as null when never set.
     */
    private AdChoicesTvListener adChoicesTvListener;
    /**
     * Never negative, because the setter clamps it.
     */
    private int yoLogFlags;

    public ExoDorisYoSsaiBuilder(@NonNull Context context) {
        super(context);
    }

    public ExoDorisYoSsaiBuilder setAdViewProvider(@NonNull AdViewProvider adViewProvider) {
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    public ExoDorisYoSsaiBuilder setAdGlobalSettings(@NonNull AdGlobalSettings adGlobalSettings) {
        Assertions.checkState(!buildCalled);
        this.adGlobalSettings = adGlobalSettings;
        return this;
    }

    public ExoDorisYoSsaiBuilder setAdChoicesTvListener(@NonNull AdChoicesTvListener listener) {
        Assertions.checkState(!buildCalled);
        this.adChoicesTvListener = listener;
        return this;
    }

    public ExoDorisYoSsaiBuilder setYoLogFlags(int flags) {
        Assertions.checkState(!buildCalled);
        // Negative values clamp to zero, so -5 becomes 0 while 11 stays 11.
        this.yoLogFlags = Math.max(0, flags);
        return this;
    }

    @NonNull
    @Override
    public ExoDorisYoSsaiPlayer build() {
        // A second build and a build without an ad view provider both fail this one state
        // assertion.
        Assertions.checkState(!buildCalled && adViewProvider != null);
        // The flag is set before the player is constructed, so this builder cannot be reused even
        // if construction throws.
        buildCalled = true;
        return new ExoDorisYoSsaiPlayer(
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
            adChoicesTvListener,
            yoLogFlags,
            beaconManager
        );
    }
}
