/*
 * Holds one pending resume position and applies it to the player once it can be placed on the
 * timeline. The position is set from outside and copied into a source that lacks one. It is tried
 * again on READY, BUFFERING and auto-transition until a seek succeeds, the position proves
 * invalid, or a user seek outside an ad clears it. Negative sentinels mark the unset, invalid and
 * pending states.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.Constants;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;

public final class ResumePositionHandler {

  /**
   * Only RESUME_UNSET means no pending resume; INVALID, PENDING and BY_INTERNAL are scaling
   * results read by maybeSeekToResume.
   */
  public static final long RESUME_UNSET = -1L;
  public static final long RESUME_INVALID = -2L;
  public static final long RESUME_PENDING = -3L;
  public static final long RESUME_BY_INTERNAL = -4L;

  private static final String TAG = "====DEBUG====";

  private final ExoDoris dorisPlayer;
  private long resumePositionMs;

  public ResumePositionHandler(ExoDoris dorisPlayer) {
    this.dorisPlayer = dorisPlayer;
    resumePositionMs = RESUME_UNSET;
  }

  public void setResumePosition(long positionMs) {
    // Skips a redundant reset and its log line when nothing is pending.
    if (hasNoResumePosition() && positionMs == RESUME_UNSET) {
      return;
    }

    resumePositionMs = positionMs;

    Log.i(TAG, "set resume position " + resumePositionMs);
  }

  public void onPlaybackStateChanged(int playbackState) {
    if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
      maybeSeekToResume();
    }
  }

  public void onPositionDiscontinuity(int reason) {
    // we should reset the resume position if user has seek the player
    if (reason == Player.DISCONTINUITY_REASON_SEEK && !hasNoResumePosition()
      && !dorisPlayer.isPlayingAd()) {
      Log.i(TAG, "reset resume position " + resumePositionMs + " on seek");
      resetResumePosition();
    }
    // it works on auto-transition
    if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
      maybeSeekToResume();
    }
  }

  public Source maybeBuildNewSource(Source source) {
    // if it sets a new resume position and current source has no, re-builds the source
    if (!hasNoResumePosition() && !source.hasResumePosition()) {
      Log.i(TAG, "re-build source with resume position " +
        resumePositionMs);
      source = new SourceBuilder(source)
        .setResumePosition(resumePositionMs)
        .build();
    }
    return source;
  }

  public void maybeSeekToResume() {
    if (hasNoResumePosition() || dorisPlayer.isPlayingAd()) {
      return;
    }

    long seekPosition = dorisPlayer.scaleResumePositionToTimelineMs(resumePositionMs);

    // The player gets the first chance to map the position; BY_INTERNAL hands it to the local
    // scaling below.
    if (seekPosition == RESUME_BY_INTERNAL) {
      seekPosition = scaleResumePositionToTimelineMs(resumePositionMs);
    }

    if (seekPosition == RESUME_INVALID) {
      Log.i(TAG, "ignore for invalid resume position " + resumePositionMs);
      // reset resume position immediately when the position is invalid
      resetResumePosition();
      return;
    }

    // Pending keeps the position, so the next READY, BUFFERING or auto-transition retries it.
    if (seekPosition == RESUME_PENDING) {
      return;
    }

    Log.i(TAG, "seek to " + seekPosition + " for resume position " + resumePositionMs);

    dorisPlayer.getExoPlayer().seekTo(seekPosition);

    // Clearing after the seek makes the resume happen once.
    resetResumePosition();
  }

  private long scaleResumePositionToTimelineMs(long positionMs) {
    if (positionMs == C.TIME_UNSET) {
      return positionMs;
    }

    ExoPlayer exoPlayer = dorisPlayer.getExoPlayer();
    // When Constants.isValidTimeStamp rejects the value, it is used directly as an offset in the
    // current item; otherwise it is taken as a time on the window's clock.
    if (!Constants.isValidTimeStamp(positionMs)) {
      return validSeekPosition(positionMs, exoPlayer.getDuration());
    }

    Timeline timeline = exoPlayer.getCurrentTimeline();
    if (timeline.isEmpty()) {
      return RESUME_PENDING;
    }

    Timeline.Window window = new Timeline.Window();
    window = timeline.getWindow(exoPlayer.getCurrentMediaItemIndex(), window);
    if (window.windowStartTimeMs != C.TIME_UNSET) {
      // For example, resume 1,000,000,060,000 with window start 1,000,000,000,000 gives 60,000;
      // with a duration of 30,000 that is reported as INVALID.
      positionMs = positionMs - window.windowStartTimeMs;
      return validSeekPosition(positionMs, exoPlayer.getDuration());
    }

    return RESUME_PENDING;
  }

  private void resetResumePosition() {
    setResumePosition(RESUME_UNSET);
  }

  public boolean hasNoResumePosition() {
    return resumePositionMs == RESUME_UNSET;
  }

  private long validSeekPosition(long positionMs, long durationMs) {
    // Negative offsets clamp to 0, so -500 becomes 0. A position past a known duration is invalid,
    // while an unknown duration lets any position through.
    if (positionMs < 0) {
      positionMs = 0;
    }

    if (durationMs != C.TIME_UNSET && positionMs > durationMs) {
      return RESUME_INVALID;
    }

    return positionMs;
  }

}
