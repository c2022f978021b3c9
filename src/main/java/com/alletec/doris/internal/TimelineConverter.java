package com.alletec.doris.internal;

import androidx.media3.common.Timeline;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.endeavor.TimelineAdjuster;

public final class TimelineConverter {

  private LimitedSeekRange limitedSeekRange;
  private TimelineAdjuster timelineAdjuster;

  public void reset() {
    timelineAdjuster = null;
    limitedSeekRange = null;
  }

  public void setTimelineAdjuster(TimelineAdjuster timelineAdjuster) {
    this.timelineAdjuster = timelineAdjuster;
  }

  /**
   * @return true if either the previous or the new seek range is set.
   */
  public boolean setLimitedSeekRange(LimitedSeekRange limitedSeekRange) {
    boolean changed =
      limitedSeekRange != null || this.limitedSeekRange != null;
    this.limitedSeekRange = limitedSeekRange;
    return changed;
  }

  public LimitedSeekRange getLimitedSeekRange() {
    return limitedSeekRange;
  }

  /**
   * Converts in-session position to actual timeline position.
   *
   * @return actual position used in underlying implementation.
   */
  public long scaleSeekbarToTimelineMs(long milliseconds) {
    if (timelineAdjuster != null) {
      milliseconds = timelineAdjuster.scaleSeekbarToTimelineMs(milliseconds);
    }
    return LimitedSeekRange.scaleSeekbarToTimelineMs(milliseconds,
      limitedSeekRange).getPositionMs();
  }

  /**
   * Converts actual timeline position to in-session position.
   *
   * @return in-session position for session and/or controller logic.
   */
  public long scaleTimelineToSeekbarMs(long milliseconds) {
    milliseconds = LimitedSeekRange.scaleTimelineToSeekbarMs(milliseconds,
      limitedSeekRange).getPositionMs();
    if (timelineAdjuster != null) {
      milliseconds = timelineAdjuster.scaleTimelineToSeekbarMs(milliseconds);
    }
    return milliseconds;
  }

  public long scaleDurationToSeekbarMs(long milliseconds) {
    milliseconds =
      LimitedSeekRange.scaleDurationToSeekbarMs(milliseconds, limitedSeekRange);
    if (timelineAdjuster != null) {
      milliseconds = timelineAdjuster.scaleTimelineToSeekbarMs(milliseconds);
    }
    return milliseconds;
  }

  public int scalePlaybackState(int playbackState) {
    return LimitedSeekRange.scalePlaybackState(playbackState, limitedSeekRange);
  }

  public void setPlaybackEnded(boolean playbackEnded) {
    if (limitedSeekRange != null) {
      limitedSeekRange.setPlaybackEnded(playbackEnded);
    }
  }

  public boolean isUseLiveAsVod() {
    return LimitedSeekRange.isUseLiveAsVod(limitedSeekRange);
  }

  public void onTimelineChanged(Timeline timeline) {
    if (limitedSeekRange != null) {
      limitedSeekRange.onTimelineChanged(timeline);
    }
  }

  /**
   * Verify if progress changed information can verify the playback ended.
   *
   * @param positionMs The elapsed duration of playback progress, in milliseconds.
   * @param durationMs The duration of the timeline, in milliseconds.
   * @return True if ended.
   */
  public boolean onProgressUpdate(long positionMs, long durationMs) {
    boolean isUseLiveAsVod = isUseLiveAsVod();
    boolean ended = false;
    if (isUseLiveAsVod) {
      ended = positionMs > durationMs - END_TOLERANCE;
      setPlaybackEnded(ended);
    }
    return ended;
  }

  private static final long END_TOLERANCE = 1000L;

}
