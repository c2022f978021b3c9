/*
 * For live videos, polls once a second to check whether the latest reported playback date still
 * falls inside the ad source's start/end window. When it falls outside, the plugin asks the
 * JavaScript side for new ad tag parameters. Playback time updates only store the date, the
 * handler loop reads it, and ending or releasing the video cancels the loop.
 */
package com.telrorix.video.dorisui.plugin;

import android.os.Handler;

import androidx.media3.common.util.Log;

import com.telrorix.video.RNDiceVideoEventEmitter;
import com.telrorix.video.ads.RNImaDaiSource;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.plugin.Plugin;

public class AdParameterPlugin implements Plugin {
    private static final String TAG = AdParameterPlugin.class.getName();

    private final Handler handler;
    /**
     * One Runnable instance is kept so that removeCallbacks in stop() can cancel the exact
     * callback that was posted.
     */
    private final Runnable runnable = this::reportToJs;
    private final RNDiceVideoEventEmitter eventEmitter;
    private final RNImaDaiSource imaDaiSrc;
    private final long intervalMs = 1000;
    private long currentDate;

    public AdParameterPlugin(RNDiceVideoEventEmitter eventEmitter, RNImaDaiSource imaDaiSrc) {
        this.eventEmitter = eventEmitter;
        this.imaDaiSrc = imaDaiSrc;

        // The no-argument Handler binds to the looper of the thread that builds the plugin, so the
        // polling runs on that thread.
        this.handler = new Handler();
    }

    @Override
    public void videoLoaded(VideoType videoType) {
        if (videoType.isLive()) {
            start();
        }
    }

    @Override
    public void videoEnded() {
        stop();
    }

    @Override
    public void released() {
        stop();
    }

    @Override
    public void currentPlaybackTimeChanged(long date, long position, long bufferedPosition, long duration) {
        currentDate = date;
    }

    private void start() {
        // Cancelling first keeps a second videoLoaded call from starting a second parallel loop.
        stop();
        reportToJs();
    }

    private void stop() {
        handler.removeCallbacks(runnable);
    }

    private void reportToJs() {
        // current date and start/end date in seconds
        double currentDate = this.currentDate / 1000L;
        double startDate = imaDaiSrc.getStartDate();
        double endDate = imaDaiSrc.getEndDate();

        // No playing date yet (the player has not reported its position): nothing to check.
        if (this.currentDate > 0 && (currentDate < startDate || currentDate > endDate)) {
            Log.d(TAG, "Request new AD tag parameters");
            // Example: window 100..200 and a date of 250000 ms gives 250 > 200, so a request goes
            // out on every tick until the window moves.
            eventEmitter.requireAdParameters(currentDate, false);
        }

        // Rescheduling happens on every tick, whether or not a request was made, so polling
        // continues until stop() removes it.
        handler.postDelayed(runnable, intervalMs);
    }
}
