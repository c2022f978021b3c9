/*
 * Stand-in for androidx.media3.common.endeavor.LimitedSeekRange of the vendor fork of media3
 * (the fork is not served). Written from the calls in com.alletec.doris (ExoDoris,
 * internal.TimelineConverter, ext.yossai) and com.telrorix.video.RNPropsParser.
 *
 * A range limits the seek bar to [start, end] of the timeline. Start and end are wall-clock
 * times (ms since the epoch) when they are time stamps, else positions in the window (ms).
 * With an end the live stream is played as a VOD of (end - start); with only a start the
 * seek bar runs from start to the live edge.
 */
package androidx.media3.common.endeavor;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

public final class LimitedSeekRange {

  /** Below this a value is a position in the window, not a wall-clock time stamp (10 days). */
  private static final long MIN_TIME_STAMP_MS = 864000000L;

  private final long startTimeMs;
  private final long endTimeMs;
  private final boolean seekToStart;

  private long windowStartTimeMs = C.TIME_UNSET;
  private boolean playbackEnded;

  private LimitedSeekRange(long startTimeMs, long endTimeMs, boolean seekToStart) {
    this.startTimeMs = startTimeMs;
    this.endTimeMs = endTimeMs;
    this.seekToStart = seekToStart;
  }

  /**
   * @param startTimeMs start of the range, or {@link C#TIME_UNSET}.
   * @param endTimeMs end of the range, or {@link C#TIME_UNSET}.
   * @param seekToStart whether playback starts at the start of the range (else at the default position).
   */
  public static LimitedSeekRange from(long startTimeMs, long endTimeMs, boolean seekToStart) {
    return new LimitedSeekRange(startTimeMs, endTimeMs, seekToStart);
  }

  public long getStartTimeMs() {
    return startTimeMs;
  }

  public long getEndTimeMs() {
    return endTimeMs;
  }

  public boolean isSeekToStart() {
    return seekToStart;
  }

  public void setPlaybackEnded(boolean playbackEnded) {
    this.playbackEnded = playbackEnded;
  }

  /** Keeps the wall-clock start of the last window, the origin of time-stamp ranges. */
  public void onTimelineChanged(@Nullable Timeline timeline) {
    if (timeline == null || timeline.isEmpty()) {
      return;
    }
    Timeline.Window window =
        timeline.getWindow(timeline.getLastWindowIndex(false), new Timeline.Window());
    windowStartTimeMs = window.windowStartTimeMs;
  }

  /** Whether a live stream is played as a VOD of the closed range. */
  public static boolean isUseLiveAsVod(@Nullable LimitedSeekRange range) {
    return range != null && range.endTimeMs != C.TIME_UNSET;
  }

  public static Position scaleTimelineToSeekbarMs(long timelineMs, @Nullable LimitedSeekRange range) {
    if (range == null || timelineMs == C.TIME_UNSET) {
      return new Position(timelineMs, false);
    }
    long startMs = range.startInWindowMs();
    if (startMs == C.TIME_UNSET) {
      return new Position(timelineMs, false);
    }
    long seekbarMs = timelineMs - startMs;
    long durationMs = range.durationMs();
    boolean invalid = seekbarMs < 0 || (durationMs != C.TIME_UNSET && seekbarMs > durationMs);
    return new Position(range.clamp(seekbarMs), invalid);
  }

  public static Position scaleSeekbarToTimelineMs(long seekbarMs, @Nullable LimitedSeekRange range) {
    if (range == null || seekbarMs == C.TIME_UNSET) {
      return new Position(seekbarMs, false);
    }
    long startMs = range.startInWindowMs();
    if (startMs == C.TIME_UNSET) {
      return new Position(seekbarMs, false);
    }
    long durationMs = range.durationMs();
    boolean invalid = seekbarMs < 0 || (durationMs != C.TIME_UNSET && seekbarMs > durationMs);
    return new Position(range.clamp(seekbarMs) + startMs, invalid);
  }

  public static long scaleDurationToSeekbarMs(long durationMs, @Nullable LimitedSeekRange range) {
    if (range == null || durationMs == C.TIME_UNSET) {
      return durationMs;
    }
    long rangeDurationMs = range.durationMs();
    if (rangeDurationMs != C.TIME_UNSET) {
      return rangeDurationMs;
    }
    long startMs = range.startInWindowMs();
    return startMs == C.TIME_UNSET ? durationMs : Math.max(0, durationMs - startMs);
  }

  /** A live-as-VOD range that has played to its end reports {@link Player#STATE_ENDED}. */
  public static int scalePlaybackState(int playbackState, @Nullable LimitedSeekRange range) {
    return isUseLiveAsVod(range) && range.playbackEnded ? Player.STATE_ENDED : playbackState;
  }

  /** Start of the range as a position in the window, or {@link C#TIME_UNSET} while unknown. */
  private long startInWindowMs() {
    if (startTimeMs == C.TIME_UNSET) {
      return 0;
    }
    if (startTimeMs < MIN_TIME_STAMP_MS) {
      return startTimeMs;
    }
    return windowStartTimeMs == C.TIME_UNSET ? C.TIME_UNSET : startTimeMs - windowStartTimeMs;
  }

  private long durationMs() {
    if (endTimeMs == C.TIME_UNSET) {
      return C.TIME_UNSET;
    }
    if (startTimeMs == C.TIME_UNSET) {
      return endTimeMs < MIN_TIME_STAMP_MS || windowStartTimeMs == C.TIME_UNSET
          ? endTimeMs : endTimeMs - windowStartTimeMs;
    }
    return Math.max(0, endTimeMs - startTimeMs);
  }

  private long clamp(long seekbarMs) {
    long durationMs = durationMs();
    seekbarMs = Math.max(0, seekbarMs);
    return durationMs == C.TIME_UNSET ? seekbarMs : Math.min(seekbarMs, durationMs);
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof LimitedSeekRange)) {
      return false;
    }
    LimitedSeekRange other = (LimitedSeekRange) obj;
    return startTimeMs == other.startTimeMs && endTimeMs == other.endTimeMs
        && seekToStart == other.seekToStart;
  }

  @Override
  public int hashCode() {
    int result = Long.hashCode(startTimeMs);
    result = 31 * result + Long.hashCode(endTimeMs);
    return 31 * result + (seekToStart ? 1 : 0);
  }

  @Override
  public String toString() {
    return "LimitedSeekRange[start=" + startTimeMs + ", end=" + endTimeMs
        + ", seekToStart=" + seekToStart + "]";
  }

  /** A position scaled between the timeline and the seek bar. */
  public static final class Position {

    private final long positionMs;
    private final boolean invalid;

    Position(long positionMs, boolean invalid) {
      this.positionMs = positionMs;
      this.invalid = invalid;
    }

    public long getPositionMs() {
      return positionMs;
    }

    /** Whether the position was outside the range (the value is then clamped to it). */
    public boolean isInvalid() {
      return invalid;
    }
  }
}
