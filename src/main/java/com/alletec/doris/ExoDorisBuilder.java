/*
 * Gathers playback settings for an ExoDoris player through chained setters and hands them all to
 * the ExoDoris constructor in one build call. Most setters first assert that build has not run.
 * Many of them silently ignore null, empty or non-positive input, so the constructor defaults stay
 * in place. The track-selection setters write into one shared
 * DefaultTrackSelector.Parameters.Builder, which is created lazily on first use. build turns that
 * builder into parameters, or passes null if no track option was ever set, and then marks the
 * builder as spent.
 */
package com.alletec.doris;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

public class ExoDorisBuilder {

  protected final Context context;

  protected boolean playWhenReady;
  protected String userAgent;
  protected int loadBufferMs;
  protected long httpTimeoutMs;
  protected long forwardIncrementMs;
  protected long rewindIncrementMs;
  protected float audioVolume;
  protected boolean enableManifestScte35;
  protected PlaybackQuality playbackQuality;
  protected List<Plugin> plugins;
  protected SurfaceView surfaceView;
  protected DefaultTrackSelector.Parameters.Builder parametersBuilder;
  protected RenderersFactory renderersFactory;
  protected Clock clock;
  protected Interceptor networkInterceptor;
  protected CmcdConfiguration.Factory cmcdConfigurationFactory;
  protected TracksPolicy tracksPolicy;
  protected BeaconManager beaconManager;

  /**
   * Set to true by build; after that every guarded setter and a second build call fail through
   * Assertions.checkState with IllegalStateException.
   */
  protected boolean buildCalled;

  /**
   * Fills defaults for the scalar settings only; the object-valued settings stay null and
   * enableManifestScte35 stays false until their setters are called.
   */
  public ExoDorisBuilder(Context context) {
    this.context = context;

    playWhenReady = true;
    userAgent = Constants.getUserAgent(context);
    loadBufferMs = Constants.LOAD_CONTROL_BUFFER_MS;
    httpTimeoutMs = DEFAULT_HTTP_TIMEOUT_MS;
    forwardIncrementMs = DEFAULT_FAST_FORWARD_INCREMENT_MS;
    rewindIncrementMs = DEFAULT_REWIND_INCREMENT_MS;
    audioVolume = DEFAULT_VOLUME;

    buildCalled = false;
  }

  public ExoDorisBuilder setPlayWhenReady(boolean playWhenReady) {
    Assertions.checkState(!buildCalled);
    this.playWhenReady = playWhenReady;
    return this;
  }

  public ExoDorisBuilder setUserAgent(String userAgent) {
    Assertions.checkState(!buildCalled);
    // A null or empty agent keeps the current value, which starts as the context-derived default
    // from Constants.
    if (!TextUtils.isEmpty(userAgent)) {
      this.userAgent = userAgent;
    }
    return this;
  }

  public ExoDorisBuilder setLoadBufferMs(int loadBufferMs) {
    Assertions.checkState(!buildCalled);
    // Zero or negative values are dropped rather than rejected, e.g. setLoadBufferMs(0) leaves
    // Constants.LOAD_CONTROL_BUFFER_MS in place; the other millisecond setters below follow the
    // same rule.
    if (loadBufferMs > 0) {
      this.loadBufferMs = loadBufferMs;
    }
    return this;
  }

  public ExoDorisBuilder setHttpTimeoutMs(long httpTimeoutMs) {
    Assertions.checkState(!buildCalled);
    if (httpTimeoutMs > 0) {
      this.httpTimeoutMs = httpTimeoutMs;
    }
    return this;
  }

  public ExoDorisBuilder setForwardIncrementMs(long forwardIncrementMs) {
    Assertions.checkState(!buildCalled);
    if (forwardIncrementMs > 0) {
      this.forwardIncrementMs = forwardIncrementMs;
    }
    return this;
  }

  public ExoDorisBuilder setRewindIncrementMs(long rewindIncrementMs) {
    Assertions.checkState(!buildCalled);
    if (rewindIncrementMs > 0) {
      this.rewindIncrementMs = rewindIncrementMs;
    }
    return this;
  }

  public ExoDorisBuilder setEnableManifestScte35(boolean enableManifestScte35) {
    Assertions.checkState(!buildCalled);
    this.enableManifestScte35 = enableManifestScte35;
    return this;
  }

  public ExoDorisBuilder setPlugins(List<Plugin> plugins) {
    Assertions.checkState(!buildCalled);
    // A null or empty list leaves plugins as it was, which is null unless an earlier call set a
    // non-empty list.
    if (plugins != null && plugins.size() > 0) {
      this.plugins = plugins;
    }
    return this;
  }

  public ExoDorisBuilder setSurfaceView(SurfaceView surfaceView) {
    Assertions.checkState(!buildCalled);
    if (surfaceView != null) {
      this.surfaceView = surfaceView;
    }
    return this;
  }

  /**
   * Replaces the shared builder outright, so size, bitrate, frame-rate or language limits applied
   * earlier through the helpers below are discarded; call this before them.
   */
  public ExoDorisBuilder setParamsBuilder(DefaultTrackSelector.Parameters.Builder parametersBuilder) {
    Assertions.checkState(!buildCalled);
    if (parametersBuilder != null) {
      this.parametersBuilder = parametersBuilder;
    }
    return this;
  }

  public ExoDorisBuilder setMaxVideoSize(int maxWidth, int maxHeight) {
    Assertions.checkState(!buildCalled);
    // A non-positive side is treated as unbounded, e.g. (1280, 0) becomes 1280 by
    // Integer.MAX_VALUE; when both sides are non-positive nothing is touched and no parameters
    // builder is created.
    if (maxWidth > 0 || maxHeight > 0) {
      getParametersBuilder().setMaxVideoSize(
          maxWidth <= 0 ? Integer.MAX_VALUE : maxWidth,
          maxHeight <= 0 ? Integer.MAX_VALUE : maxHeight);
    }
    return this;
  }

  public ExoDorisBuilder setMaxVideoFrameRate(int maxFrameRate) {
    Assertions.checkState(!buildCalled);
    if (maxFrameRate > 0) {
      getParametersBuilder().setMaxVideoFrameRate(maxFrameRate);
    }
    return this;
  }

  public ExoDorisBuilder setMaxVideoBitrate(int maxBitrate) {
    Assertions.checkState(!buildCalled);
    if (maxBitrate > 0) {
      getParametersBuilder().setMaxVideoBitrate(maxBitrate);
    }
    return this;
  }

  public ExoDorisBuilder setMinVideoBitrate(int minBitrate) {
    Assertions.checkState(!buildCalled);
    if (minBitrate > 0) {
      getParametersBuilder().setMinVideoBitrate(minBitrate);
    }
    return this;
  }

  /**
   * Stores the value as given with no range check; it only reaches the player through the
   * audioVolume argument of build.
   */
  public ExoDorisBuilder setVolume(float volume) {
    this.audioVolume = volume;
    return this;
  }
  public ExoDorisBuilder setPlaybackQuality(PlaybackQuality playbackQuality) {
    Assertions.checkState(!buildCalled);
    this.playbackQuality = playbackQuality;
    return this;
  }

  public ExoDorisBuilder setPreferredAudioLanguage(String language) {
    Assertions.checkState(!buildCalled);
    if (!TextUtils.isEmpty(language)) {
      getParametersBuilder().setPreferredAudioLanguage(language);
    }
    return this;
  }

  public ExoDorisBuilder setPreferredTextLanguage(String language) {
    Assertions.checkState(!buildCalled);
    if (!TextUtils.isEmpty(language)) {
      getParametersBuilder().setPreferredTextLanguage(language);
    }
    return this;
  }

  /**
   * Lazily creates the builder from the context, so the first track-constraint setter creates it
   * and every later one adds to that same instance.
   */
  protected DefaultTrackSelector.Parameters.Builder getParametersBuilder() {
    if (parametersBuilder == null) {
      parametersBuilder = new DefaultTrackSelector.Parameters.Builder(context);
    }
    return parametersBuilder;
  }
  /**
   * Returns null when no track option or custom builder was set, so ExoDoris receives null
   * parameters instead of an empty set.
   */
  protected DefaultTrackSelector.Parameters buildParameters() {
    return parametersBuilder == null ? null : parametersBuilder.build();
  }

  public ExoDorisBuilder setRenderersFactory(RenderersFactory renderersFactory) {
    Assertions.checkState(!buildCalled);
    if (renderersFactory != null) {
      this.renderersFactory = renderersFactory;
    }
    return this;
  }

  public ExoDorisBuilder setClock(Clock clock) {
    Assertions.checkState(!buildCalled);
    if (clock != null) {
      this.clock = clock;
    }
    return this;
  }

  public ExoDorisBuilder setNetworkInterceptor(Interceptor networkInterceptor) {
    Assertions.checkState(!buildCalled);
    if (networkInterceptor != null) {
      this.networkInterceptor = networkInterceptor;
    }
    return this;
  }

  public ExoDorisBuilder setCmcdConfigurationFactory(CmcdConfiguration.Factory factory) {
    Assertions.checkState(!buildCalled);
    this.cmcdConfigurationFactory = factory;
    return this;
  }

  public ExoDorisBuilder setTracksPolicy(TracksPolicy tracksPolicy) {
    Assertions.checkState(!buildCalled);
    if (tracksPolicy != null) {
      this.tracksPolicy = tracksPolicy;
    }
    return this;
  }

  public ExoDorisBuilder setBeaconManager(BeaconManager beaconManager) {
    Assertions.checkState(!buildCalled);
    if (beaconManager != null) {
      this.beaconManager = beaconManager;
    }
    return this;
  }

  /**
   * The flag is set before ExoDoris is constructed, so the builder stays spent even if that
   * constructor throws.
   */
  public ExoDoris build() {
    Assertions.checkState(!buildCalled);
    buildCalled = true;
    return new ExoDoris(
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
        beaconManager);
  }

  /**
   * Default HTTP timeout of 6000 ms, which is 6 seconds; it is used until setHttpTimeoutMs is
   * called with a positive value.
   */
  private static final long DEFAULT_HTTP_TIMEOUT_MS = 6000;
  /**
   * Default skip of 30000 ms (30 s) for seeking forward; setForwardIncrementMs changes it only for
   * positive input.
   */
  private static final long DEFAULT_FAST_FORWARD_INCREMENT_MS = 30000L;
  private static final long DEFAULT_REWIND_INCREMENT_MS = 30000L;
  /**
   * Volume 1 is passed to ExoDoris unless setVolume replaces it.
   */
  private static final float DEFAULT_VOLUME = 1;
}
