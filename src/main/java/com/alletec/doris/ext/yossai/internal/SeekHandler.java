package com.alletec.doris.ext.yossai.internal;

import android.annotation.SuppressLint;
import android.os.Handler;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;

import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.ext.yossai.internal.YoTimeManager.YoTimeFragment;

@SuppressWarnings("WeakerAccess")
public class SeekHandler {
    private static final long MARGIN_OF_TIMER_SEEK_MS = 200;
    private static final String TAG = "YoSsaiSeekHandler";
    private final YoTimeManager yoTimeManager;
    private final Runnable seekTimerRunnable;
    private final Handler handler;
    private YoTimeFragment pendingSeekFragment;
    private boolean isPaused;
    private long pausedTimeMs;

    protected SeekHandler(YoTimeManager yoTimeManager) {
        this.yoTimeManager = yoTimeManager;
        seekTimerRunnable = this::performPendingSeek;
        handler = new Handler();
    }

    @SuppressLint("DefaultLocale")
    protected long setupSnapBackAds(long seekTimeMs, long currentTimeMs) {
        reset();
        long adjustedMs = 0;
        if (seekTimeMs > currentTimeMs) {
            adjustedMs = -yoTimeManager.getWatchedAdsDurationMs(currentTimeMs, seekTimeMs);
            currentTimeMs = Math.max(currentTimeMs + adjustedMs,
                    yoTimeManager.scaleTimelineToYoTimeMs(0));
        }
        AdPlaybackState.AdGroup currentBreak = yoTimeManager.getCurrentAdBreak(
                currentTimeMs);
        YoTimeFragment fragment;
        long toTimeMs = currentTimeMs;
        if (currentBreak == null) {
            fragment = performSnapBackAds(seekTimeMs, currentTimeMs, currentTimeMs);
        } else {
            fragment = yoTimeManager.getUnWatchedFragment(currentBreak);
            if (fragment == null) {
                long startMs = AdUtil.usToMs(currentBreak.timeUs);
                toTimeMs = AdUtil.usToMs(yoTimeManager.getBreakEndTimeUs(currentBreak));
                fragment = performSnapBackAds(seekTimeMs, startMs, toTimeMs);
            } else {
                toTimeMs = C.TIME_UNSET;
            }
        }
        if (fragment != null) {
            toTimeMs = fragment.startTimeMs;
        }
        Log.i(TAG,
                String.format("Processing snap back ads while seeking to %.3f%s, adjusted %.3f, snapBackAd [%.3f, %.3f], current seek %.3f, pending seek %.3f, %s",
                        AdUtil.msToS(currentTimeMs), currentBreak == null ? "" : String.format(
                                " in break [%.3f, %.3f]", AdUtil.usToS(currentBreak.timeUs),
                                AdUtil.usToS(yoTimeManager.getBreakEndTimeUs(currentBreak))),
                        AdUtil.msToS(adjustedMs),
                        fragment == null ? -1 : AdUtil.msToS(fragment.startTimeMs),
                        fragment == null ? -1 : AdUtil.msToS(fragment.endTimeMs),
                        AdUtil.msToS(toTimeMs),
                        pendingSeekFragment == null ? -1 : AdUtil.msToS(pendingSeekFragment.endTimeMs),
                        yoTimeManager.getTimelineString()));
        if (pendingSeekFragment == null) {
            setupPendingSeek(toTimeMs);
        }
        return toTimeMs;
    }

    @SuppressLint("DefaultLocale")
    protected void setupPendingSeek(long currentTimeMs) {
        reset();
        pendingSeekFragment = getNextWatchedFragment(currentTimeMs);
        Log.i(TAG, String.format("Setup pending seek [%.3f, %.3f] while playing, %s",
                pendingSeekFragment == null ? -1 : AdUtil.msToS(pendingSeekFragment.startTimeMs),
                pendingSeekFragment == null ? -1 : AdUtil.msToS(pendingSeekFragment.endTimeMs),
                yoTimeManager.getTimelineString()));
        if (!needSeekTimer()) {
            return;
        }
        setupSeekTimer(currentTimeMs);
    }

    protected void reset() {
        resetSeekTimer();
        resetPendingSeek();
    }

    protected void onAdvertBreakEnd() {
        if (!isPendingSnapSeek()) {
            return;
        }
        performPendingSeek();
    }

    protected void onPositionChanged(long currentTimeMs) {
        if (!needSeekTimer()) {
            return;
        }
        currentTimeMs = yoTimeManager.scaleSeekbarToYoTimeMs(currentTimeMs);
        // Restart timer with new position if the delayed seek is imminent already.
        if ((pendingSeekFragment.startTimeMs - currentTimeMs) >= (MARGIN_OF_TIMER_SEEK_MS * 20)) {
            return;
        }
        resetSeekTimer();
        setupSeekTimer(currentTimeMs);
    }

    protected void pause() {
        isPaused = true;
        pausedTimeMs = yoTimeManager.getCurrentPositionMs();
        resetSeekTimer();
    }

    protected void resume() {
        isPaused = false;
        if (!needSeekTimer() ||
                pausedTimeMs == C.TIME_UNSET) {
            return;
        }
        setupSeekTimer(pausedTimeMs);
    }

    protected long getPendingSnapSeekMs() {
        return isPendingSnapSeek() ? pendingSeekFragment.endTimeMs : C.TIME_UNSET;
    }

    protected boolean isPendingSnapSeek() {
        return pendingSeekFragment != null &&
                pendingSeekFragment.startTimeMs == C.TIME_UNSET;
    }

    private boolean needSeekTimer() {
        // Don't create timer to delay seek if the player is already paused.
        return !isPaused &&
                pendingSeekFragment != null &&
                pendingSeekFragment.startTimeMs != C.TIME_UNSET;
    }

    private void resetSeekTimer() {
        handler.removeCallbacksAndMessages(null);
    }

    private void resetPendingSeek() {
        pendingSeekFragment = null;
    }

    @SuppressLint("DefaultLocale")
    private void setupSeekTimer(long currentTimeMs) {
        pausedTimeMs = C.TIME_UNSET;
        long delayMs = pendingSeekFragment.startTimeMs - currentTimeMs - MARGIN_OF_TIMER_SEEK_MS;
        if (delayMs <= 0) {
            performPendingSeek();
            return;
        }
        handler.postDelayed(seekTimerRunnable, delayMs);
        Log.i(TAG, String.format("Setup seek timer for skipping watched ads, delay %.3f, pending seek [%.3f, %.3f], %s",
                AdUtil.msToS(delayMs),
                AdUtil.msToS(pendingSeekFragment.startTimeMs),
                AdUtil.msToS(pendingSeekFragment.endTimeMs),
                yoTimeManager.getTimelineString()));
    }

    private YoTimeFragment performSnapBackAds(
            long seekTimeMs, long breakStartTimeMs, long snapBackTimeMs) {
        if (yoTimeManager.isDynamicUpdate()) {
            return null;
        }
        YoTimeFragment snapBackFragment = getSnapBackFragment(seekTimeMs, breakStartTimeMs);
        if (snapBackFragment != null) {
            pendingSeekFragment = YoTimeFragment.fromMs(true,
                    C.TIME_UNSET, (snapBackTimeMs));
        }
        return snapBackFragment;
    }

    @SuppressLint("DefaultLocale")
    private void performPendingSeek() {
        resetSeekTimer();
        if (pendingSeekFragment == null) {
            return;
        }
        long seekTimeMs = pendingSeekFragment.endTimeMs + (isPendingSnapSeek() ?
                0 : MARGIN_OF_TIMER_SEEK_MS);
        long timelineTimeMs = yoTimeManager.getSeekPositionMs(seekTimeMs);
        yoTimeManager.getPlayer().seekTo(timelineTimeMs);
        Log.i(TAG, String.format("Perform seek [%.3f, %.3f], %s, seekTo %.3f",
                isPendingSnapSeek() ?
                        -1 : AdUtil.msToS(pendingSeekFragment.startTimeMs),
                AdUtil.msToS(pendingSeekFragment.endTimeMs),
                yoTimeManager.getTimelineString(),
                AdUtil.msToS(timelineTimeMs)));
        yoTimeManager.onPlayerDidSeek(true, seekTimeMs);
    }

    private YoTimeFragment getNextWatchedFragment(long currentTimeMs) {
        AdPlaybackState adPlaybackState = yoTimeManager.getAdPlaybackState();
        int adGroupCount = adPlaybackState == null ? 0 : adPlaybackState.adGroupCount;
        currentTimeMs = AdUtil.msToUs(currentTimeMs);
        for (int index = 0; index < adGroupCount; index++) {
            AdPlaybackState.AdGroup adGroup = adPlaybackState.getAdGroup(index);
            if (adGroup.count < 1 ||
                    currentTimeMs > adGroup.timeUs) {
                continue;
            }
            return yoTimeManager.getWatchedFragment(adGroup);
        }
        return null;
    }

    private YoTimeFragment getSnapBackFragment(long seekTimeMs, long currentTimeMs) {
        AdPlaybackState adPlaybackState = yoTimeManager.getAdPlaybackState();
        int adGroupCount = adPlaybackState == null ? 0 : adPlaybackState.adGroupCount;
        if (adGroupCount == 0 ||
                seekTimeMs >= currentTimeMs) {
            return null;
        }
        seekTimeMs = AdUtil.msToUs(seekTimeMs);
        currentTimeMs = AdUtil.msToUs(currentTimeMs);
        for (int index = adGroupCount - 1; index >= 0; index--) {
            AdPlaybackState.AdGroup adGroup = adPlaybackState.getAdGroup(index);
            if (adGroup.count < 1 ||
                    currentTimeMs < adGroup.timeUs) {
                continue;
            }
            if (seekTimeMs >= yoTimeManager.getBreakEndTimeUs(adGroup)) {
                return null;
            }
            YoTimeFragment unWatchedFragment = yoTimeManager.getUnWatchedFragment(adGroup);
            if (unWatchedFragment != null) {
                return unWatchedFragment;
            }
        }
        return null;
    }
}
