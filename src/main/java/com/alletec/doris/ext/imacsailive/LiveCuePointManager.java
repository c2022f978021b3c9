/*
 * Keeps live ad cue points announced by start and end signals in a growable ring buffer, and uses
 * a Handler-based timer to tell listeners when to prepare for, enter and exit the next one.
 * startLiveAds and endLiveAds commit cue points into the collector. advanceCuePointTimer makes the
 * first cue point at or after the playback wall time the active one, then processCuePointTimer
 * schedules its enter or exit. Wall times come from the player's window start plus position or
 * duration. On enter, elapsedRealtimeOffsetUs ties the cue point to SystemClock so the exit can be
 * timed without the player. activeCuePoint, hasCuePointTimer, errorCuePointId and isPaused are
 * shared by all these steps, and the collector also swaps activeCuePoint when it replaces the
 * stored copy.
 */
package com.alletec.doris.ext.imacsailive;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.alletec.doris.DorisPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages incoming live cue points and triggers {@link Listener} events accordingly.
 */
public final class LiveCuePointManager {

  /**
   * Listener for cue point events reported by {@link LiveCuePointManager}.
   */
  public interface Listener {
    /**
     * Raised by prepareEnterCuePoint when playback is less than 8 seconds before the active cue
     * point's start and no enter timer is pending; durationUs is the real duration once an end is
     * known, else the planned one; this class always passes autoEnter as false.
     */
    void onCuePointPrepareEvent(@Nullable String cuePointId, long durationUs, boolean autoEnter);

    /**
     * Raised by processEnterCuePoint after the elapsed-realtime anchor is set and pending timers
     * are cleared.
     */
    void onCuePointEnterEvent(@Nullable String cuePointId);

    /**
     * Raised after the active cue point has been cleared, so the id passed was read before
     * clearing.
     */
    void onCuePointExitEvent(@Nullable String cuePointId);
  }

  /**
   * Immutable record of one ad break that is replaced by copies in the collector; endWallTimeUs of
   * Long.MAX_VALUE means no end (cue-in) has arrived yet, states 0 and 1 mean ads should play, and
   * 4 is the error state set through updateCuePointState.
   */
  public static class LiveCuePoint {
    public final String id;
    public final String rawId;
    public final long startWallTimeUs;
    public final long plannedDurationUs;
    public final long endWallTimeUs;
    public final int state;

    /**
     * New cue points start open-ended with state 1.
     */
    public LiveCuePoint(String id, String rawId, long startWallTimeUs, long plannedDurationUs) {
      this(
        id,
        rawId,
        startWallTimeUs,
        plannedDurationUs,
        /* endWallTimeUs= */ Long.MAX_VALUE,
        /* state= */ 1);
    }

    private LiveCuePoint(
      String id,
      String rawId,
      long startWallTimeUs,
      long plannedDurationUs,
      long endWallTimeUs,
      int state) {
      this.id = id;
      this.rawId = rawId;
      this.startWallTimeUs = startWallTimeUs;
      // A non-positive planned duration becomes the 15-minute safety duration, so a forced end
      // always lies after the start; for example 0 becomes 900,000,000 us.
      this.plannedDurationUs = plannedDurationUs <= 0 ? CUE_POINT_SAFETY_DURATION_US : plannedDurationUs;
      this.endWallTimeUs = endWallTimeUs;
      this.state = state;
    }

    /**
     * Once an end is set, this returns the same object, so the first end sticks; committing it
     * again is then dropped by commitCuePoint as a collision.
     */
    public LiveCuePoint copyWithEndTime(long endWallTimeUs) {
      if (hasCueIn()) {
        return this;
      }
      return new LiveCuePoint(id, rawId, startWallTimeUs, plannedDurationUs, endWallTimeUs, state);
    }

    /**
     * Returning the same instance when nothing changes keeps the identity check against
     * activeCuePoint in updateCuePoint valid.
     */
    public LiveCuePoint copyWithState(int state) {
      if (this.state == state) {
        return this;
      }
      return
        new LiveCuePoint(id, rawId, startWallTimeUs, plannedDurationUs, endWallTimeUs, state);
    }

    /**
     * With a margin of 0 this equals the start time.
     */
    public long getSafetyStartTimeUs() {
      return startWallTimeUs - CUE_POINT_SAFETY_MARGIN_US;
    }

    /**
     * The planned end is used to close a cue point when no end signal arrives.
     */
    public long getSafetyPlannedEndTimeUs() {
      return startWallTimeUs + plannedDurationUs;
    }

    public long getDurationUs() {
      return hasCueIn() ? (endWallTimeUs - startWallTimeUs) : plannedDurationUs;
    }

    public boolean shouldPlayAds() {
      return state == 0 || state == 1;
    }

    /**
     * This is also true for any time already past the start, because the difference is then
     * negative; for example, start 100 s and wall time 93 s gives 7 s < 8 s. Invalid times, such
     * as the C.TIME_UNSET returned while an ad plays, give false.
     */
    public boolean isPrepareTime(long wallTimeUs) {
      if (!isValidWallTimeUs(wallTimeUs)) {
        return false;
      }
      return (startWallTimeUs - wallTimeUs) < CUE_POINT_PREPARE_US;
    }

    /**
     * True only for a cue point still without an end whose planned end the given time (the live
     * edge, at the call site) has reached.
     */
    public boolean isForceEndTime(long wallTimeUs) {
      if (!isValidWallTimeUs(wallTimeUs)) {
        return false;
      }
      return !hasCueIn() && getSafetyPlannedEndTimeUs() <= wallTimeUs;
    }

    public boolean hasCueIn() {
      return endWallTimeUs != Long.MAX_VALUE;
    }

    /**
     * One-character tag used only in log output; unknown states give "?".
     */
    public String getStateString() {
      switch (state) {
        case 0:
          return "_";
        case 1:
          return "R";
        case 2:
          return "S";
        case 3:
          return "P";
        case 4:
          return "!";
      }
      return "?";
    }
  }

  /**
   * Snapshot of ad marker offsets in ms from the window start, with played flags set to
   * !shouldPlayAds(); a later snapshot can reuse and overwrite the same arrays.
   */
  public static class LiveAdMarkers {
    public final long windowWallTimeUs;
    public final long[] timesMs;
    public final boolean[] playedStates;

    public LiveAdMarkers(long windowWallTimeUs, long[] timesMs, boolean[] playedStates) {
      this.windowWallTimeUs = windowWallTimeUs;
      this.timesMs = timesMs;
      this.playedStates = playedStates;
    }
  }

  /**
   * Keeps the logic of cue point collection and skipping.
   */
  private class LiveCuePointCollector {
    /**
     * The ring buffer grows by this many slots each time it becomes full.
     */
    private static final int CAPACITY_INCREMENT = 10;

    /**
     * Circular array in which logical index i lives at (firstIndex + i) wrapped by capacity;
     * appends only happen after the previous entry's end, so entries are ordered by start and do
     * not overlap.
     */
    private LiveCuePoint[] cuePoints;
    /**
     * Cached result of getAdMarkers; null forces the next call to rebuild it.
     */
    private LiveAdMarkers lastAdMarkers;
    private int capacity;
    private int firstIndex;
    private int length;

    public LiveCuePointCollector() {
      capacity = CAPACITY_INCREMENT;
      cuePoints = new LiveCuePoint[capacity];
    }

    /**
     * Ended cue points are discarded first, then one of three cases applies. A closed version with
     * the same start replaces an open last entry, for example open 100 s updated to 100–160 s. An
     * open last entry whose planned end is before the new start is closed at that planned end. A
     * new start at or before the last end (always true while the last is open) is dropped;
     * otherwise the cue point is appended.
     */
    public synchronized void commitCuePoint(LiveCuePoint cuePoint) {
      advanceCuePoints();

      var last = getLastCuePoint();
      if (last != null) {
        if (cuePoint.hasCueIn() && !last.hasCueIn() && last.startWallTimeUs == cuePoint.startWallTimeUs) {
          last = updateCuePoint(length - 1, cuePoint);

          Log.i(TAG, "update endTime of #" + cuePoint.id + ", [" + log(last) + "], " + logAll());
          return;
        }

        if (!last.hasCueIn() && last.getSafetyPlannedEndTimeUs() < cuePoint.startWallTimeUs) {
          // the last cue point never got an end, close it at its planned end
          last = forceUpdateEndTime(last);
        }

        if (last.endWallTimeUs >= cuePoint.startWallTimeUs) {
          Log.i(TAG, "ignore cue point #" + cuePoint.id + ", [" + log(cuePoint) + "], " + logAll());
          return; // ignore collision cue point
        }
      }

      // Writes into the slot just past the last logical entry.
      cuePoints[getRelativeIndex(length)] = cuePoint;
      length += 1;

      lastAdMarkers = null; // update required

      // Growing unrolls the ring so logical order starts at 0: with capacity 10 and firstIndex 3,
      // tailCount is 20 - 10 - 3 = 7, slots 3..9 move to 0..6 and slots 0..2 to 7..9.
      if (length == capacity) {
        // adjust array size if needed
        capacity += CAPACITY_INCREMENT;
        LiveCuePoint[] grownArray = new LiveCuePoint[capacity];

        // copy tail of cuePoints array
        final var tailCount = capacity - CAPACITY_INCREMENT - firstIndex;
        System.arraycopy(cuePoints, firstIndex, grownArray, 0, tailCount);

        // copy head of cuePoints array
        System.arraycopy(cuePoints, 0, grownArray, tailCount, firstIndex);

        cuePoints = grownArray;
        firstIndex = 0;
      }

      Log.i(TAG, "append cue point #" + cuePoint.id + ", [" + log(cuePoint) + "], " + logAll());
    }

    /**
     * Closes the cue point at its planned end and stores the result in the last logical slot; if
     * it already had an end, copyWithEndTime leaves it unchanged.
     */
    public synchronized LiveCuePoint forceUpdateEndTime(LiveCuePoint cuePoint) {
      long safetyPlannedEndTimeUs = cuePoint.getSafetyPlannedEndTimeUs();
      cuePoint = cuePoint.copyWithEndTime(safetyPlannedEndTimeUs); // force end time
      cuePoint = updateCuePoint(length - 1, cuePoint);
      Log.i(TAG, "force to update endTime of #" + cuePoint.id + ", [" + log(cuePoint) + "], " + logAll());
      return cuePoint;
    }

    /**
     * Searches from newest to oldest and updates only the first cue point whose id matches; the
     * caller filters out null ids.
     */
    public synchronized void updateCuePointState(String cuePointId, int state) {
      for (int i = length - 1; i >= 0; i--) {
        var cuePoint = cuePoints[getRelativeIndex(i)];
        if (cuePointId.equals(cuePoint.id)) {
          cuePoint = cuePoint.copyWithState(state);
          cuePoint = updateCuePoint(i, cuePoint);
          lastAdMarkers = null; // update required
          Log.i(TAG, "update state of #" + cuePointId + ", [" + log(cuePoint) + "], " + logAll());
          break;
        }
      }
    }

    /**
     * Because entries are ordered, the loop stops at the first cue point whose end is after the
     * window start; open cue points (end Long.MAX_VALUE) are never discarded, and an invalid
     * window time discards nothing.
     */
    public synchronized void advanceCuePoints() {
      final var currentWallTimeUs = getWindowWallTimeUs();
      if (!isValidWallTimeUs(currentWallTimeUs)) {
        return;
      }

      LiveCuePoint lastDiscard = null;
      int discardCount = 0;
      for (int i = 0; i < length; i++) {
        var cuePoint = cuePoints[getRelativeIndex(i)];
        if (currentWallTimeUs < cuePoint.endWallTimeUs) {
          break; // no need to discard more cue points
        }
        lastDiscard = cuePoint;
        discardCount += 1;
      }

      if (discardCount > 0) {
        discard(discardCount);
        lastAdMarkers = null; // update required
        Log.i(TAG, "discard cue points [count=" + discardCount + ", lastDiscard=" +
          log(lastDiscard) + "], " + logAll());
      }
    }

    public synchronized LiveCuePoint getFirstCuePoint() {
      return length > 0 ? cuePoints[getRelativeIndex(0)] : null;
    }

    public synchronized LiveCuePoint getLastCuePoint() {
      return length > 0 ? cuePoints[getRelativeIndex(length - 1)] : null;
    }

    /**
     * Walks backward to the latest cue point whose safety start is at or before the time and
     * returns it only if the time is before its end; with 100–160 s and an open 200 s, a time of
     * 180 s gives null.
     */
    public synchronized LiveCuePoint getCuePointForTime(long wallTimeUs) {
      if (!isValidWallTimeUs(wallTimeUs)) {
        return null;
      }
      for (int i = length - 1; i >= 0; i--) {
        LiveCuePoint cuePoint = cuePoints[getRelativeIndex(i)];
        if (wallTimeUs >= cuePoint.getSafetyStartTimeUs()) {
          return wallTimeUs < cuePoint.endWallTimeUs ? cuePoint : null;
        }
      }
      return null;
    }

    /**
     * Returns the earliest cue point starting at or after the time, so one that has already
     * started is never returned.
     */
    public synchronized LiveCuePoint getCuePointAfterTime(long wallTimeUs) {
      if (!isValidWallTimeUs(wallTimeUs)) {
        return null;
      }
      for (int i = 0; i < length; i++) {
        LiveCuePoint cuePoint = cuePoints[getRelativeIndex(i)];
        if (wallTimeUs <= cuePoint.startWallTimeUs) {
          return cuePoint;
        }
      }
      return null;
    }

    /**
     * Returns null when empty, when the time is invalid, or when less than 3 s of window time has
     * passed since the cached markers, which throttles updates. A first cue point that started
     * before the window start is left out. A cue point at 1030 s with the window at 1000 s gives
     * 30000 ms.
     */
    public synchronized LiveAdMarkers getAdMarkers(long windowWallTimeUs) {
      if (length == 0 || !isValidWallTimeUs(windowWallTimeUs)) {
        return null;
      }

      final var deltaUs = lastAdMarkers == null ? Long.MAX_VALUE :
        Math.abs(windowWallTimeUs - lastAdMarkers.windowWallTimeUs);
      if (deltaUs < CUE_POINT_AD_MARKERS_INTERVAL_US) {
        return null;
      }

      final boolean skipCurrent = cuePoints[getRelativeIndex(0)].startWallTimeUs < windowWallTimeUs;
      final var prevCount = length - (skipCurrent ? 1 : 0);

      // Lazily populate single ad markers array:
      // - recreate the array if its size is different from prevCount value.
      // - or reuse the array if its size is equal to prevCount value.
      // It reuses memory and creates less garbage since prevCount does not change very often.
      final boolean reuseArray = lastAdMarkers != null && lastAdMarkers.timesMs.length == prevCount;
      // Reused arrays are overwritten in place, so the previous snapshot's arrays change too.
      var prevTimesMs = reuseArray ? lastAdMarkers.timesMs : new long[prevCount];
      var prevPlayedStates = reuseArray ? lastAdMarkers.playedStates : new boolean[prevCount];
      for (int i = skipCurrent ? 1 : 0, j = 0; i < length; i++, j++) {
        final var cuePoint = cuePoints[getRelativeIndex(i)];
        final var timeUs = cuePoint.startWallTimeUs - windowWallTimeUs;
        prevTimesMs[j] = Util.usToMs(timeUs);
        prevPlayedStates[j] = !cuePoint.shouldPlayAds();
      }

      // A new wrapper is made each time so windowWallTimeUs always records the latest window.
      lastAdMarkers = new LiveAdMarkers(windowWallTimeUs, prevTimesMs, prevPlayedStates);

      return lastAdMarkers;
    }

    /**
     * Empties the buffer by resetting the indices only; array slots and the cached markers are
     * left as they are.
     */
    public void reset() {
      length = 0;
      firstIndex = 0;
    }

    /**
     * Moves the front forward with a single wrap; count must not exceed length.
     */
    private void discard(int count) {
      length -= count;
      firstIndex += count;
      if (firstIndex >= capacity) {
        firstIndex -= capacity;
      }
    }

    /**
     * An out-of-range index changes nothing but still returns the given cue point; if the replaced
     * slot held the manager's active cue point, the active reference follows the new copy.
     */
    private LiveCuePoint updateCuePoint(int relativeIndex, LiveCuePoint cuePoint) {
      if (relativeIndex >= 0 && relativeIndex < length) {
        var index = getRelativeIndex(relativeIndex);
        var oldCuePoint = cuePoints[index];
        if (activeCuePoint == oldCuePoint) {
          activeCuePoint = cuePoint;
        }
        cuePoints[index] = cuePoint;
      }
      return cuePoint;
    }

    /**
     * One subtraction is enough because firstIndex and index are both below capacity.
     */
    private int getRelativeIndex(int index) {
      index += firstIndex;
      return index >= capacity ? index - capacity : index;
    }

    public String logAll() {
      var result = new StringBuilder().append("cuePoints{count=").append(length);
      if (length > 0) {
        result.append(", first=").append(log(getFirstCuePoint()));
      }
      if (length > 1) {
        result.append(", last=").append(log(getLastCuePoint()));
      }
      return result.append("}").toString();
    }

    /**
     * Times print as time of day from milliseconds and the duration in seconds.
     */
    public String log(LiveCuePoint cuePoint) {
      if (cuePoint == null) {
        return "LiveCuePoint{}";
      }
      return String.format(
        "LiveCuePoint{start=%tT, end=%tT, dur=%.1f, id=%s, eventId=%s, state=%s}",
        new Date(cuePoint.startWallTimeUs / 1000),
        new Date(cuePoint.endWallTimeUs / 1000),
        usTos(cuePoint.getDurationUs()),
        cuePoint.id,
        cuePoint.rawId,
        cuePoint.getStateString()
      );
    }
  }

  private static final String TAG = "LiveCuePointManager";

  /**
   * A delay of this many ms or less counts as due now, so the action runs immediately instead of
   * being scheduled.
   */
  private static final long CUE_POINT_TIMER_DEVIATION_MS = 150;
  /**
   * How long before a cue point's start the prepare event is raised.
   */
  private static final long CUE_POINT_PREPARE_US = (long)8 * 1000000; // 8 seconds
  /**
   * Minimum window movement before ad markers are rebuilt.
   */
  private static final long CUE_POINT_AD_MARKERS_INTERVAL_US = (long)3 * 1000000; // 3 seconds
  /**
   * Margin subtracted from a start to get the safety start; at 0 they are equal.
   */
  private static final long CUE_POINT_SAFETY_MARGIN_US = (long) 0; // 0 seconds
  /**
   * Planned duration used when the signal gives none or a non-positive one.
   */
  private static final long CUE_POINT_SAFETY_DURATION_US = (long) 15 * 60 * 1000000; // 15 mins in us

  /**
   * Source of window start, position, duration and the ad-playing flag.
   */
  private final DorisPlayer player;

  /**
   * Produces sequential ids "cue-1", "cue-2" and so on.
   */
  private final AtomicLong cuePointAtomicId;
  private final LiveCuePointCollector cuePointCollector;
  private final List<Listener> listeners;
  /**
   * Created with the constructing thread's Looper; all timer runnables run on that thread.
   */
  private final Handler handler;
  /**
   * Runnables are kept as fields so the same instances can be removed from the handler.
   */
  private final Runnable cuePointTimerRunnable;
  private final Runnable cuePointEnterRunnable;
  private final Runnable cuePointExitRunnable;

  private boolean isPaused;
  /**
   * True while a delayed enter or exit is pending; it blocks rescheduling and repeated prepare
   * events and stops the 500 ms polling.
   */
  private boolean hasCuePointTimer;
  /**
   * C.TIME_UNSET means playback is not inside a cue point. On enter it is set to the wall time
   * minus elapsedRealtime in us, so an end wall time minus this offset gives the elapsedRealtime
   * of the exit.
   */
  private long elapsedRealtimeOffsetUs; // offset between wall time and elapsed real time
  /**
   * Set for state 4 and cleared whenever the active cue point changes; it forces an immediate exit
   * and stops that cue point from becoming active.
   */
  @Nullable private String errorCuePointId;
  /**
   * The cue point the timer tracks, whether upcoming or already entered.
   */
  @Nullable private LiveCuePoint activeCuePoint;

  public LiveCuePointManager(DorisPlayer player) {
    this.player = player;
    this.listeners = new ArrayList<>();
    this.cuePointAtomicId = new AtomicLong();
    this.cuePointCollector = new LiveCuePointCollector();
    this.handler = new Handler();
    this.cuePointTimerRunnable = this::advanceCuePointTimer;
    this.cuePointEnterRunnable = this::processEnterCuePoint;
    this.cuePointExitRunnable = this::processExitCuePoint;
    this.elapsedRealtimeOffsetUs = C.TIME_UNSET;
  }

  /**
   * Register a listener to receive events from the cue point manager.
   *
   * @param listener The listener to register.
   */
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  /**
   * Unregister a listener.
   *
   * @param listener The listener to unregister.
   */
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * A seek inside a cue point snaps to its safety start. With the window at 1000 s, a seek to
   * 50000 ms (1050 s) in a cue point 1040–1100 s returns 40000 ms. A cue point found afterwards
   * only matches when the seek equals its start. Results are clamped at 0.
   */
  public long adjustSeekPosition(long windowRelativeTimeMs) {
    if (windowRelativeTimeMs < 0) {
      windowRelativeTimeMs = 0;
    }

    long windowTimeUs = getWindowWallTimeUs();
    long seekTimeUs = windowTimeUs + Util.msToUs(windowRelativeTimeMs);
    LiveCuePoint cuePoint = cuePointCollector.getCuePointForTime(seekTimeUs);
    if (cuePoint == null) {
      cuePoint = cuePointCollector.getCuePointAfterTime(seekTimeUs);
    }
    if (cuePoint != null && seekTimeUs >= cuePoint.getSafetyStartTimeUs()) {
      windowRelativeTimeMs = Util.usToMs(cuePoint.getSafetyStartTimeUs() - windowTimeUs);
      return Math.max(0, windowRelativeTimeMs);
    }
    return windowRelativeTimeMs;
  }

  /**
   * Starts polling only when nothing is active, so an in-progress enter or exit is not disturbed.
   */
  public void mayAdvanceCuePointTimer() {
    if (!isPaused && activeCuePoint == null) {
      advanceCuePointTimer();
    }
  }

  /**
   * The id is generated here; commitCuePoint may still drop the cue point as a collision.
   */
  public void startLiveAds(String rawId, long startWallTimeUs, long plannedDurationUs) {
    var cuePointId = "cue-" + cuePointAtomicId.incrementAndGet();
    cuePointCollector.commitCuePoint(new LiveCuePoint(cuePointId, rawId, startWallTimeUs, plannedDurationUs));
    mayAdvanceCuePointTimer();
  }

  /**
   * Only the newest cue point can be ended, matched by raw id (two nulls count as equal) and with
   * an end after its start. The commit then replaces it in place, and updateCuePoint also updates
   * activeCuePoint, so the next timer pass sees the end.
   */
  public void endLiveAds(String rawId, long endWallTimeUs) {
    var cuePoint = cuePointCollector.getLastCuePoint();
    if (cuePoint != null && Util.areEqual(rawId, cuePoint.rawId) && endWallTimeUs > cuePoint.startWallTimeUs) {
      cuePointCollector.commitCuePoint(cuePoint.copyWithEndTime(endWallTimeUs));
    }
  }

  /**
   * State 4 also records the id so the timer exits or skips that cue point.
   */
  public void updateCuePointState(@Nullable String cuePointId, int state) {
    if (cuePointId != null) {
      cuePointCollector.updateCuePointState(cuePointId, state);
      if (state == 4) { // error state
        errorCuePointId = cuePointId;
      }
    }
  }

  /**
   * Null means no update, because the list is empty, the time is invalid or the 3-second throttle
   * applies.
   */
  public LiveAdMarkers getAdMarkers() {
    return cuePointCollector.getAdMarkers(getWindowWallTimeUs());
  }

  /**
   * Outside a cue point, everything is dropped so resume picks the cue point again from the
   * current position; inside one, the active cue point and its anchor are kept and only timers are
   * cancelled.
   */
  public void pause() {
    isPaused = true;
    if (isOutsideCuePoint()) {
      resetAll();
    } else {
      resetCuePointTimer(/* hasCuePointTimer= */false);
    }
  }

  public void resume() {
    isPaused = false;
    advanceCuePointTimer();
  }

  /**
   * Clears listeners, stored cue points, timers and active state.
   */
  public void release() {
    isPaused = false;
    listeners.clear();
    cuePointCollector.reset();
    resetAll();
  }

  /**
   * Also clears the error id and the elapsed-realtime offset through setActiveCuePoint.
   */
  public void resetAll() {
    resetCuePointTimer(/* hasCuePointTimer= */false);
    setActiveCuePoint(null);
  }

  public boolean isOutsideCuePoint() {
    return elapsedRealtimeOffsetUs == C.TIME_UNSET;
  }

  /**
   * removeCallbacksAndMessages(null) removes every pending runnable on this handler, including the
   * enter, exit and polling ones.
   */
  private void resetCuePointTimer(boolean hasCuePointTimer) {
    this.hasCuePointTimer = hasCuePointTimer;
    handler.removeCallbacksAndMessages(/* token= */null);
  }

  /**
   * Only the first call while outside sets the anchor. With a start of 1000 s and elapsedRealtime
   * 5000 ms, the offset is 1,000,000,000 - 5,000,000 = 995,000,000 us.
   */
  private void initElapsedRealtime(long cuePointStartWallTimeUs) {
    if (isOutsideCuePoint()) {
      elapsedRealtimeOffsetUs = cuePointStartWallTimeUs - Util.msToUs(SystemClock.elapsedRealtime());
    }
  }

  /**
   * Main timer step: drop the pending poll, pick an active cue point if there is none, process it,
   * then poll again in 500 ms unless an enter or exit timer is pending. With no upcoming usable
   * cue point, polling stops until mayAdvanceCuePointTimer or resume is called.
   */
  private void advanceCuePointTimer() {
    handler.removeCallbacks(cuePointTimerRunnable);

    if (isPaused) {
      return;
    }

    if (activeCuePoint == null) {
      long playbackWallTimeUs = getPlaybackWallTimeUs();
      LiveCuePoint cuePoint = cuePointCollector.getCuePointAfterTime(playbackWallTimeUs);
      if (cuePoint == null || hasAdError(cuePoint)) {
        return;
      }

      Log.i(TAG, String.format(
        "active cue point #" + cuePoint.id + " at %tT, [%s], %s",
        new Date(Util.usToMs(playbackWallTimeUs)), cuePointCollector.log(cuePoint), cuePointCollector.logAll()
      ));
      setActiveCuePoint(cuePoint);
    }

    processCuePointTimer();

    if (!hasCuePointTimer) {

      handler.postDelayed(cuePointTimerRunnable, 500);
    }
  }

  /**
   * Outside, it prepares entering once within 8 s of start; inside, it schedules the exit once an
   * end is known, or forces the planned end after the live edge passes it.
   */
  private void processCuePointTimer() {
    if (isOutsideCuePoint()) {
      long playbackWallTimeUs = getPlaybackWallTimeUs();
      if (activeCuePoint.isPrepareTime(playbackWallTimeUs)) {
        prepareEnterCuePoint(playbackWallTimeUs);
      }
    } else if (activeCuePoint.hasCueIn()) {
      prepareExitCuePoint();
    } else if (activeCuePoint.isForceEndTime(getLiveEdgeWallTimeUs())) {
      cuePointCollector.forceUpdateEndTime(activeCuePoint);
      prepareExitCuePoint();
    }
  }

  /**
   * Listeners are notified before the enter decision, so prepare always comes before enter.
   */
  private void prepareEnterCuePoint(long playbackWallTimeUs) {
    if (hasCuePointTimer) {
      return; // already waiting for entering
    }

    String cuePointId = getCuePointId();
    for (var listener : listeners) {
      listener.onCuePointPrepareEvent(
        cuePointId,
        activeCuePoint.getDurationUs(),
        /* autoEnter= */false
      );
    }

    if (shouldEnterCuePoint(playbackWallTimeUs)) {
      Log.i(TAG, "immediately enter cue point #" + cuePointId);
      // Anchoring to the playback time here means the start-time anchor in processEnterCuePoint is
      // skipped.
      initElapsedRealtime(playbackWallTimeUs);
      processEnterCuePoint();
    }
  }

  /**
   * Enters now when the playback time is invalid (for example during an ad) or the start is at
   * most 150 ms away; otherwise it clears all callbacks, including the poll, and sets one enter
   * timer for the remaining ms, e.g. 10000 ms for a start 10 s ahead.
   */
  private boolean shouldEnterCuePoint(long playbackWallTimeUs) {
    long millisBeforeStart = Util.usToMs(activeCuePoint.startWallTimeUs - playbackWallTimeUs);
    if (!isValidWallTimeUs(playbackWallTimeUs) || millisBeforeStart <= CUE_POINT_TIMER_DEVIATION_MS) {
      return true; // should enter immediately
    }

    Log.i(TAG, String.format(
      "setup the timer of entering #" + getCuePointId() + ", delay %.1fs", msTos(millisBeforeStart)
    ));
    resetCuePointTimer(/* hasCuePointTimer= */true);
    handler.postDelayed(cuePointEnterRunnable, millisBeforeStart);
    return false;
  }

  /**
   * Checks again when the timer fires; if still more than 150 ms early, a new timer is set and
   * nothing is raised.
   */
  private void processEnterCuePoint() {
    if (!shouldEnterCuePoint(getPlaybackWallTimeUs())) {
      return;
    }

    String cuePointId = getCuePointId();
    initElapsedRealtime(activeCuePoint.startWallTimeUs);
    resetCuePointTimer(/* hasCuePointTimer= */false);
    for (var listener : listeners) {
      listener.onCuePointEnterEvent(cuePointId);
    }

    // Inside the cue point now, so this pass goes on to the exit scheduling.
    advanceCuePointTimer();
  }

  private void prepareExitCuePoint() {
    if (hasCuePointTimer) {
      return; // already waiting for exiting
    }

    String cuePointId = getCuePointId();
    // End wall time minus the offset gives the exit's elapsedRealtime: with offset 995,000,000 us
    // and end 1060 s, that is 65,000 ms; at elapsedRealtime 20,000 ms the delay is 45,000 ms.
    long exitRealTimeMs = Util.usToMs(activeCuePoint.endWallTimeUs - elapsedRealtimeOffsetUs);
    exitRealTimeMs -= SystemClock.elapsedRealtime();
    if (exitRealTimeMs <= CUE_POINT_TIMER_DEVIATION_MS || hasAdError(activeCuePoint)) {
      // if an error happened exit immediately
      Log.i(TAG, "immediately exit cue point #" + cuePointId);
      processExitCuePoint();
    } else {
      Log.i(TAG, String.format(
        "setup the timer of exiting #" + cuePointId + ", delay %.1fs", msTos(exitRealTimeMs)
      ));
      resetCuePointTimer(/* hasCuePointTimer= */true);
      handler.postDelayed(cuePointExitRunnable, exitRealTimeMs);
    }
  }

  /**
   * The id is read before clearing, then the timer moves on to the next cue point.
   */
  private void processExitCuePoint() {
    String cuePointId = getCuePointId();
    setActiveCuePoint(null);
    resetCuePointTimer(/* hasCuePointTimer= */false);
    for (var listener : listeners) {
      listener.onCuePointExitEvent(cuePointId);
    }

    advanceCuePointTimer();
  }

  private boolean hasAdError(@Nullable LiveCuePoint cuePoint) {
    return cuePoint != null && cuePoint.id.equals(errorCuePointId);
  }

  /**
   * Any change of the active cue point also puts the manager outside a cue point and clears the
   * error.
   */
  private void setActiveCuePoint(LiveCuePoint cuePoint) {
    errorCuePointId = null;
    elapsedRealtimeOffsetUs = C.TIME_UNSET;
    activeCuePoint = cuePoint;
  }

  @Nullable
  private String getCuePointId() {
    return activeCuePoint == null ? null : activeCuePoint.id;
  }

  private long getWindowWallTimeUs() {
    return Util.msToUs(player.getWindowStartTime());
  }

  /**
   * The live edge is taken as window start plus current duration.
   */
  private long getLiveEdgeWallTimeUs() {
    return Util.msToUs(player.getWindowStartTime() + player.getDuration());
  }

  /**
   * Returns C.TIME_UNSET while ExoPlayer plays an ad, which isValidWallTimeUs rejects.
   */
  private long getPlaybackWallTimeUs() {
    if (player.getExoPlayer().isPlayingAd()) {
      return C.TIME_UNSET;
    } else {
      return Util.msToUs(player.getWindowStartTime() + player.getCurrentPosition());
    }
  }

  /**
   * Values of 1000 us or less, including C.TIME_UNSET and a zero window start, are treated as
   * unknown.
   */
  private static boolean isValidWallTimeUs(long wallTimeUs) {
    return wallTimeUs > 1000;
  }

  /**
   * Only used for logging; C.TIME_UNSET passes through unconverted.
   */
  private static float msTos(long millis) {
    return millis == C.TIME_UNSET ? (float) millis : millis / 1000F;
  }

  private static float usTos(long micros) {
    return micros == C.TIME_UNSET ? (float) micros : micros / 1000000F;
  }
}
