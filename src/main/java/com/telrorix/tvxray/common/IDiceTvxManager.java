/*
 * Deprecated contract for a component that overlays an ExoPlayer video view inside a React Native
 * view. init receives the player and context, setup the container, lifecycle and React context,
 * and dispose releases it. Other methods show or hide the overlay, toggle the feature, report
 * state, and pass on source, fullscreen, picture-in-picture and orientation changes.
 */
package com.telrorix.tvxray.common;

import android.content.Context;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.media3.exoplayer.ExoPlayer;

import com.facebook.react.uimanager.ThemedReactContext;

@Deprecated
public interface IDiceTvxManager {
  void init(ExoPlayer player, Context context);

  void setup(
          ViewGroup videoContainer,
          Lifecycle lifecycle,
          ThemedReactContext reactContext);

  void dispose();

  void hideOverlay();

  void showOverlay();

  void enableTvx(IDiceTvxPlayerView playerView);

  void disableTvx();

  void setStaging(boolean isStaging);

  void setMatchDay(String matchDay);

  String getSourceId();

  boolean isTvxEnabled();

  boolean isOverlayShown();

  void setIsInPipMode(boolean isInPipMode);

  void setFullscreen(boolean fullscreen);

  void requestNextPlaySource(String sourceId);

  void updateSourceId(String sourceId);

  void setOrientation(boolean isLandscape);

  IDiceTvxPlayerView getVideoView();
}
