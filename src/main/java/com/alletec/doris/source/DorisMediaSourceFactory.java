/*
 * Builds media sources by handing each MediaItem to a DefaultMediaSourceFactory that is given a
 * DorisDrmSessionManagerProvider when this factory is constructed. The offline license and media
 * DRM setters change that provider. The MediaSource.Factory overrides and the ad insertion setter
 * forward to the inner factory. Every setter returns this, so calls can be chained.
 */
package com.alletec.doris.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.AdViewProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * Creates the {@link MediaSource} of a Doris source: HLS, DASH, SmoothStreaming or progressive
 * through a {@link DefaultMediaSourceFactory}, with DRM sessions from a
 * {@link DorisDrmSessionManagerProvider}.
 */
@OptIn(markerClass = UnstableApi.class)
public class DorisMediaSourceFactory implements MediaSource.Factory {

    /**
     * Does the actual work: it detects the stream type, builds the media source and applies the
     * ads, CMCD and load error settings forwarded to it.
     */
    private final DefaultMediaSourceFactory mediaSourceFactory;
    /**
     * Kept so that the offline license and media DRM provider can still be changed after the inner
     * factory has been configured.
     */
    private final DorisDrmSessionManagerProvider drmSessionManagerProvider;

    public DorisMediaSourceFactory(Context context, DataSource.Factory dataSourceFactory) {
        // The provider is built first and then handed to the inner factory. Each media source
        // created here gets its DRM sessions from it unless setDrmSessionManagerProvider later
        // replaces it.
        drmSessionManagerProvider = new DorisDrmSessionManagerProvider(context);
        mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
    }

    /**
     * @param offlineLicense the base64 key set of an offline license, or null to play online
     */
    public DorisMediaSourceFactory setOfflineLicense(@Nullable String offlineLicense) {
        // Changes the provider held in the field, which is the one the inner factory uses unless
        // setDrmSessionManagerProvider has replaced it.
        drmSessionManagerProvider.setOfflineLicense(offlineLicense);
        return this;
    }

    /**
     * Sets the media DRM provider of the DRM sessions.
     */
    public DorisMediaSourceFactory setMediaDrmProvider(ExoMediaDrm.Provider mediaDrmProvider) {
        drmSessionManagerProvider.setMediaDrmProvider(mediaDrmProvider);
        return this;
    }

    /**
     * Sets the components that insert client-side ads.
     */
    public DorisMediaSourceFactory setLocalAdInsertionComponents(AdsLoader.Provider adsLoaderProvider,
                                                                 AdViewProvider adViewProvider) {
        mediaSourceFactory.setLocalAdInsertionComponents(adsLoaderProvider, adViewProvider);
        return this;
    }

    @NonNull
    @Override
    public DorisMediaSourceFactory setCmcdConfigurationFactory(@NonNull CmcdConfiguration.Factory cmcdConfigurationFactory) {
        mediaSourceFactory.setCmcdConfigurationFactory(cmcdConfigurationFactory);
        return this;
    }

    @NonNull
    @Override
    public DorisMediaSourceFactory setDrmSessionManagerProvider(@NonNull DrmSessionManagerProvider drmSessionManagerProvider) {
        // The parameter shadows the field, so the inner factory gets the argument while the field
        // keeps the Doris provider. Later calls to setOfflineLicense or setMediaDrmProvider then
        // change a provider that the inner factory no longer uses.
        mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider);
        return this;
    }

    @NonNull
    @Override
    public DorisMediaSourceFactory setLoadErrorHandlingPolicy(@NonNull LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        mediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        return this;
    }

    @NonNull
    @Override
    public int[] getSupportedTypes() {
        // Reports the inner factory's types, which depend on which media3 source modules are on
        // the classpath.
        return mediaSourceFactory.getSupportedTypes();
    }

    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull MediaItem mediaItem) {
        // Type detection, DRM, ads and load error handling all come from the inner factory, as
        // configured by the setters above.
        return mediaSourceFactory.createMediaSource(mediaItem);
    }
}
