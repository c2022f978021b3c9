/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.muxstats;

import androidx.annotation.Nullable;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Records an ExoPlayer's playback events (play, pause, playing, ended and, with automatic error
 * tracking, errors) into a {@link MuxStatsSdkMedia3}.
 */
public class ExoPlayerBinding implements PlayerBinding<ExoPlayer> {

  @Nullable private Player.Listener listener;

  @Override
  public void bindPlayer(ExoPlayer player, MuxStatsSdkMedia3<ExoPlayer> muxStats) {
    listener = new Player.Listener() {
      @Override
      public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        muxStats.recordEvent(playWhenReady ? MuxStatsSdkMedia3.EVENT_PLAY : MuxStatsSdkMedia3.EVENT_PAUSE);
      }

      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
          muxStats.recordEvent(MuxStatsSdkMedia3.EVENT_PLAYING);
        }
      }

      @Override
      public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
          muxStats.recordEvent(MuxStatsSdkMedia3.EVENT_ENDED);
        }
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        if (muxStats.isAutomaticErrorTracking()) {
          muxStats.error(new MuxErrorException(error.errorCode,
              error.getErrorCodeName() + ": " + error.getMessage()));
        }
      }
    };
    player.addListener(listener);
  }

  @Override
  public void unbindPlayer(ExoPlayer player) {
    if (listener != null) {
      player.removeListener(listener);
      listener = null;
    }
  }
}
