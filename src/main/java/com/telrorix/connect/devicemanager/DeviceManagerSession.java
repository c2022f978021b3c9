package com.telrorix.connect.devicemanager;

import com.telrorix.connect.models.RNVideoStreamType;
import com.facebook.react.bridge.ReadableMap;

public interface DeviceManagerSession {
  void start(String uri, RNVideoStreamType streamType, String contentId, ReadableMap options);

  /**
   * casting player pause
   */
  void pause();

  /**
   *  casting player play
   */
  void play();

  void stop();

  void disconnect();

  /**
   * seek
   *
   * @param playPosition - the time to which to skip
   */
  void seek(int playPosition);

  /**
   * Relative Seek
   *
   * @param relativePosition - the time to which to skip
   */
  void seekRelative(int relativePosition);

  /**
   * Seek to infinite - live
   */
  void seekToInfinite();
}
