/*
 * Collects the inherited player settings plus an optional second SurfaceView. From these it builds
 * an ExoDorisClipInsertionPlayer, which shows clips on that second view while the main content
 * uses the inherited surfaceView.
 */
package com.alletec.doris.clipinsertion;

import android.content.Context;
import android.view.SurfaceView;

import androidx.media3.common.util.Assertions;

import com.alletec.doris.ExoDorisBuilder;

import javax.annotation.Nullable;

/** Builder for a {@link ExoDorisClipInsertionPlayer}. */
public class ExoDorisClipInsertionBuilder extends ExoDorisBuilder {
  /**
   * Stays null unless setClipSurfaceView is called, and a null value is passed to the player as
   * is.
   */
  @Nullable private SurfaceView clipSurfaceView;

  public ExoDorisClipInsertionBuilder (Context context) {
    super(context);
  }

  /**
   * Sets the surface view of the clip.
   *
   * @param clipSurfaceView The surface view.
   * @return This builder.
   */
  public ExoDorisClipInsertionBuilder setClipSurfaceView(@Nullable SurfaceView clipSurfaceView) {
    this.clipSurfaceView = clipSurfaceView;
    return this;
  }

  @Override
  public ExoDorisClipInsertionPlayer build() {
    // A second call throws IllegalStateException, because buildCalled is set right after the
    // check, so each builder yields at most one player.
    Assertions.checkState(!buildCalled);
    buildCalled = true;
    return new ExoDorisClipInsertionPlayer(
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
        clipSurfaceView,
        beaconManager);
  }
}
