/*
 * Extends the ExoDoris player so that IMA DAI sources are loaded through an ExoDorisImaDaiWrapper,
 * while other sources go through the parent load. A metadata listener on the ExoPlayer forwards
 * ID3 TXXX text and event message payloads as user text to an optional callback. Play and pause
 * also notify the wrapper while an ad is playing. Seeks are routed through the callback when one
 * is set. While the wrapper reports a pending snap seek, that target is returned as the content
 * position. Release tears down the wrapper before the parent.
 */
package com.alletec.doris.ext.imadai;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.ext.imadai.entity.ImaLanguage;
import com.alletec.doris.plugin.Plugin;

import java.util.List;

import okhttp3.Interceptor;

/** The main player of the sdk for the stream's with ads. */
public class ExoDorisImaDaiPlayer extends ExoDoris {
  private static final String TAG = "ExoDorisImaDaiPlayer";
  /**
   * Read once in the constructor and handed to each new wrapper.
   */
  private final ViewGroup adUiContainer;
  /**
   * One wrapper per IMA DAI load; replaced on each such load and null after release.
   */
  private ExoDorisImaDaiWrapper imaDaiWrapper;
  /**
   * Optional; when set it receives user text and takes over seeks.
   */
  private ExoDorisImaDaiPlayerCallback playerCallback;

  private final Player.Listener metadataOutput =
      new Player.Listener() {
        @Override
        public void onMetadata(final Metadata metadata) {
          // Entries are scanned in order, so one Metadata can produce several user text callbacks.
          for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof TextInformationFrame) {
              processTextInformationFrame((TextInformationFrame) entry);
            } else if (entry instanceof EventMessage) {
              processEventMessage((EventMessage) entry);
            }
          }
        }

        private void processTextInformationFrame(final TextInformationFrame frame) {
          // TXXX is the ID3 user-defined text frame; all other frames are ignored.
          if (!frame.id.equals("TXXX")) {
            // Only handle user text metadata embedded in the media.
            return;
          }
          Log.d(TAG, "Received user text: " + frame.value);
          if (playerCallback != null) {
            playerCallback.onUserTextReceived(frame.value);
          }
        }

        private void processEventMessage(final EventMessage eventMessage) {
          // The bytes are decoded with the platform default charset.
          final String value = new String(eventMessage.messageData);
          Log.d(TAG, "Received user text: " + value);
          if (playerCallback != null) {
            playerCallback.onUserTextReceived(value);
          }
        }
      };

  public ExoDorisImaDaiPlayer(
      final Context context,
      final boolean playWhenReady,
      final String userAgent,
      final int bufferMs,
      final long httpTimeoutMs,
      final long forwardIncrementMs,
      final long rewindIncrementMs,
      final boolean manifestParseScte35,
      final float audioVolume,
      final PlaybackQuality playbackQuality,
      final List<Plugin> plugins,
      final SurfaceView surfaceView,
      final DefaultTrackSelector.Parameters trackSelectorParameters,
      final RenderersFactory renderersFactory,
      final Clock clock,
      final Interceptor networkInterceptor,
      final CmcdConfiguration.Factory cmcdConfigurationFactory,
      final TracksPolicy tracksPolicy,
      final AdViewProvider adViewProvider,
      final BeaconManager beaconManager) {
    super(
        context,
        playWhenReady,
        userAgent,
        bufferMs,
        httpTimeoutMs,
        forwardIncrementMs,
        rewindIncrementMs,
        manifestParseScte35,
        audioVolume,
        playbackQuality,
        plugins,
        surfaceView,
        trackSelectorParameters,
        renderersFactory,
        clock,
        networkInterceptor,
        cmcdConfigurationFactory,
        tracksPolicy,
        beaconManager);
    // The ad container is fixed for the player's lifetime.
    adUiContainer = adViewProvider.getAdViewGroup();
    getExoPlayer().addListener(metadataOutput);
  }

  /**
   * Loads media item to the player. It must be called with {@link Source} and optional language.
   *
   * @param source A {@link Source} object that specify data required to create MediaItem for the
   *     player
   * @param playWhenReady whether playback should start once ready
   */
  @Override
  public void load(final Source source, final boolean playWhenReady) {
    // Any previous wrapper is released first, so at most one wrapper is alive.
    if (Source.getAdType(source) == DorisAdEvent.AdType.IMA_DAI) {
      ImaLanguage language = getImaLanguage(source.getImaDaiProperties().getLanguage());
      if (imaDaiWrapper != null) {
        imaDaiWrapper.release();
      }
      // The wrapper must exist before plugin setup, because initializeConvivaPlugin passes the
      // wrapper's ads loader to the plugin.
      imaDaiWrapper = new ExoDorisImaDaiWrapper(context, this, adUiContainer, language);
      initializeConvivaPlugin(source);
      // The wrapper requests the stream itself; super.load is not called for DAI sources.
      imaDaiWrapper.requestAndPlayAds(source, playWhenReady);
    } else {
      super.load(source, playWhenReady);
    }
  }

  /**
   * Replaces ad tag params on request new ad url streamRequest
   *
   * @param adTagParams data required to construct ad tag url
   */
  @Override
  public void replaceAdTagParameters(
      final AdTagParameters adTagParams, final long from, final long to) {
    // Does nothing if no DAI source has been loaded.
    if (imaDaiWrapper != null) {
      imaDaiWrapper.replaceAdTagParameters(adTagParams, from, to);
    }
  }

  @Override
  public void play() {
    super.play();
    // The ad state is checked after the parent call, and the wrapper is told only while an ad is
    // playing.
    if (imaDaiWrapper != null && isPlayingAd()) {
      imaDaiWrapper.onAdPlay();
    }
  }

  @Override
  public void pause() {
    super.pause();
    if (imaDaiWrapper != null && isPlayingAd()) {
      imaDaiWrapper.onAdPause();
    }
  }

  @Override
  public void release() {
    if (imaDaiWrapper != null) {
      imaDaiWrapper.release();
      imaDaiWrapper = null;
    }
    super.release();
  }

  @Override
  public void seekTo(final long timeMs) {
    // TIME_UNSET goes straight to ExoPlayer without a range check or callback.
    if (timeMs == C.TIME_UNSET) {
      getExoPlayer().seekTo(timeMs);
    } else if (timeMs >= 0 && timeMs <= getDuration()) {
      final int windowIndex = getExoPlayer().getCurrentMediaItemIndex();
      // The seek bar value is converted to a timeline position before it is used.
      final long seekTime = timelineConverter.scaleSeekbarToTimelineMs(timeMs);
      if (playerCallback != null) {
        playerCallback.onSeek(windowIndex, seekTime);
      } else {
        getExoPlayer().seekTo(windowIndex, seekTime);
      }
    }
  }

  /**
   * Hands the IMA ads loader to Conviva before the stream request; the stitched stream then keeps that plugin.
   */
  @Override
  protected void initializeConvivaPlugin(@NonNull final Source source) {
    // When a wrapper and a plugin already exist and the new source is not DAI, setup is skipped
    // and the existing plugin is kept.
    if (imaDaiWrapper != null && convivaPlugin != null
        && Source.getAdType(source) != DorisAdEvent.AdType.IMA_DAI) {
      return;
    }
    super.initializeConvivaPlugin(source);
    // The ads loader is attached only after the parent has created or refreshed the plugin.
    if (imaDaiWrapper != null && convivaPlugin != null) {
      convivaPlugin.setImaAdsLoader(imaDaiWrapper.getAdsLoader());
    }
  }

  @Override
  public long getContentPositionInTimeline() {
    // TIME_UNSET means no pending snap seek; otherwise the pending target is reported instead of
    // the real position.
    if (imaDaiWrapper != null && imaDaiWrapper.getPendingSnapSeekMs() != C.TIME_UNSET) {
      return imaDaiWrapper.getPendingSnapSeekMs();
    }
    return super.getContentPositionInTimeline();
  }

  /**
   * Matches ISO codes case-insensitively. Returns null for an empty code or no match.
   */
  private ImaLanguage getImaLanguage(final String isoCode) {
    if (!TextUtils.isEmpty(isoCode)) {
      for (ImaLanguage lang : ImaLanguage.values()) {
        if (lang.getIsoCode().equalsIgnoreCase(isoCode)) {
          return lang;
        }
      }
    }
    return null;
  }

  protected void setExoDorisImaPlayerCallback(final ExoDorisImaDaiPlayerCallback callback) {
    playerCallback = callback;
  }

  /**
   * Returns the current playback position, offset by the window start time for live streams.
   *
   * @return the current position in milliseconds, including the window start time when live.
   */
  protected long getCurrentOffsetPositionMs() {
    Timeline timeline = this.getExoPlayer().getCurrentTimeline();
    // With an empty timeline there is no window, so the raw position is returned.
    if (timeline.isEmpty()) {
      return getExoPlayer().getCurrentPosition();
    } else {
      Timeline.Window window = new Timeline.Window();
      timeline.getWindow(getExoPlayer().getCurrentMediaItemIndex(), window);
      if (window.isLive()) {
        // Example: position 5000 in a live window starting at 120000 returns 125000.
        return getExoPlayer().getCurrentPosition() + window.windowStartTimeMs;
      } else {
        return getExoPlayer().getCurrentPosition();
      }
    }
  }
}
