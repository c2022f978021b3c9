/*
 * Receives player lifecycle and progress callbacks. Each is a no-op by default, so an
 * implementation overrides only the events it needs.
 */
package com.alletec.doris.plugin;

import com.alletec.doris.entity.VideoType;

public interface Plugin {
  default void videoLoaded(VideoType videoType){}

  default void playing(){}

  default void paused(){}

  default void videoEnded(){}

  default void released(){}

  default void currentPlaybackTimeChanged(
      long position, long adPosition, long duration, long adDuration){}
}
