/*
 * Deprecated callbacks a player view exposes for back presses, fullscreen, JS overlay visibility
 * and next playlist source.
 */
package com.telrorix.tvxray.common;

@Deprecated
public interface IDiceTvxPlayerView {
  void onBackClicked();

  void setIsFullScreen(boolean isFullScreen, boolean sendEvent);

  void setIsJSOverlayShown(boolean isJSOverlayShown);

  void requestNextPlaylistSource(String newId);
}
