/*
 * Stand-in for androidx.media3.common.endeavor.TimelineAdjuster of the vendor fork of media3
 * (not served). Written from its implementer (ext.yossai.internal.YoTimeManager.YoTimelineAdjuster)
 * and its callers (com.alletec.doris.internal.TimelineConverter, entity.DorisPlayerEvent).
 *
 * Maps positions between the player's timeline and the seek bar shown to the user, e.g. with
 * server-side inserted ad breaks left out of the seek bar.
 */
package androidx.media3.common.endeavor;

public interface TimelineAdjuster {

  /** Converts a position in the player's timeline to a seek bar position. */
  long scaleTimelineToSeekbarMs(long timelineMs);

  /** Converts a seek bar position to a position in the player's timeline. */
  long scaleSeekbarToTimelineMs(long seekbarMs);
}
