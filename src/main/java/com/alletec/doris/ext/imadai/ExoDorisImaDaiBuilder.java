package com.alletec.doris.ext.imadai;

import android.content.Context;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;

/** Builder for the {@link ExoDorisImaDaiPlayer}. */
public final class ExoDorisImaDaiBuilder extends ExoDorisBuilder {
  private AdViewProvider adViewProvider;

  public ExoDorisImaDaiBuilder(final Context context) {
    super(context);
  }

  /**
   * Sets an Ad view provider which will be used to display Google IMA's UI for the ad breaks.
   *
   * @param adViewProvider a view provider which returns view adGroup
   * @return an ad builder.
   */
  public ExoDorisImaDaiBuilder setAdViewProvider(final AdViewProvider adViewProvider) {
    Assertions.checkState(!buildCalled);
    this.adViewProvider = adViewProvider;

    return this;
  }

  @Override
  public ExoDorisImaDaiPlayer build() {
    Assertions.checkState(!buildCalled);
    buildCalled = true;
    return new ExoDorisImaDaiPlayer(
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
        beaconManager);
  }
}
