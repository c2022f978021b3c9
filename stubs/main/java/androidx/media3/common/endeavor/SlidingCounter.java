/*
 * Stand-in for androidx.media3.common.endeavor.SlidingCounter of the vendor fork of media3
 * (not served). Written from its caller com.alletec.doris.internal.PlaybackErrorHandler, which
 * stops playback once a manifest answers 404 "many times in a short period".
 *
 * Counts events in a sliding time window of WINDOW_MS and reports when maxCount of them fall
 * inside it.
 */
package androidx.media3.common.endeavor;

import java.util.ArrayDeque;

public final class SlidingCounter {

  /** Length of the sliding window. */
  public static final long WINDOW_MS = 60_000L;

  private final int maxCount;
  private final ArrayDeque<Long> timesMs;

  public SlidingCounter(int maxCount) {
    this.maxCount = maxCount;
    this.timesMs = new ArrayDeque<>();
  }

  /**
   * Adds an event.
   *
   * @param timeMs time of the event, in milliseconds.
   * @return true if maxCount events are now inside the window.
   */
  public synchronized boolean add(long timeMs) {
    timesMs.addLast(timeMs);
    while (!timesMs.isEmpty() && timesMs.peekFirst() <= timeMs - WINDOW_MS) {
      timesMs.removeFirst();
    }
    return timesMs.size() >= maxCount;
  }

  public synchronized void reset() {
    timesMs.clear();
  }
}
