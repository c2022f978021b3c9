/*
 * Sends playback progress to the JS side at a fixed interval while the video plays.
 * currentPlaybackTimeChanged only caches the latest date, position, buffered position and
 * duration, and reportToJs emits them and reposts itself on the Handler after intervalMs.
 * videoLoaded and playing start the cycle with an immediate report, while paused, videoEnded and
 * released remove the pending callback.
 */
package com.telrorix.video.dorisui.plugin;

import android.os.Handler;

import com.telrorix.video.RNDiceVideoEventEmitter;
import com.telrorix.video.dorisui.JsViewType;
import com.telrorix.video.dorisui.realm.RealmConfig;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.plugin.Plugin;

public class JsProgressPlugin implements Plugin {
    private static final String TAG = JsProgressPlugin.class.getName();

    private final Handler handler;
    /**
     * One Runnable instance, so removeCallbacks in stop() finds exactly what postDelayed queued.
     */
    private final Runnable runnable = this::reportToJs;
    private final RNDiceVideoEventEmitter eventEmitter;
    private final JsViewType jsViewType;
    private final long intervalMs;
    private VideoType currentVideoType;
    private long currentDate;
    private long currentPosition;
    private long currentBufferedPosition;
    private long currentDuration;

    public JsProgressPlugin(RNDiceVideoEventEmitter eventEmitter, RealmConfig realmConfig, JsViewType jsViewType) {
        this.intervalMs = realmConfig.getProgressUpdateIntervalMs();
        this.eventEmitter = eventEmitter;
        this.jsViewType = jsViewType;

        // The no-argument Handler binds to the Looper of the constructing thread, so reports run
        // on that thread.
        this.handler = new Handler();
    }

    @Override
    public void videoLoaded(VideoType videoType) {
        this.currentVideoType = videoType;
        start();
    }

    @Override
    public void videoEnded() {
        stop();
    }

    @Override
    public void playing() {
        start();
    }

    @Override
    public void paused() {
        stop();
    }

    @Override
    public void released() {
        stop();
    }

    @Override
    public void currentPlaybackTimeChanged(long videoDate, long playbackTimeMs, long bufferedPositionMs, long videoDurationMs) {
        currentDate = videoDate;
        currentPosition = playbackTimeMs;
        currentBufferedPosition = bufferedPositionMs;
        currentDuration = videoDurationMs;
    }

    private void start() {
        // Removing any queued report first keeps a single chain, for example when playing follows
        // videoLoaded.
        stop();
        reportToJs();
    }

    private void stop() {
        handler.removeCallbacks(runnable);
    }

    private void reportToJs() {
        // currentVideoType must be set by videoLoaded before the first report. For VOD, aboutToEnd
        // is true when 10 s or less remains: a duration of 600000 and a position of 592000 leave
        // 8000 ms.
        if (!currentVideoType.isLive()) {
            long position = currentDuration - currentPosition;
            long aboutToEndPosition = 10000;
            boolean aboutToEnd = position <= aboutToEndPosition;
            eventEmitter.videoAboutToEnd(aboutToEnd);
        }

        eventEmitter.progressChanged(currentDate, currentPosition, currentBufferedPosition, currentDuration, jsViewType);

        // Reposting itself keeps reports going every intervalMs until stop() removes the runnable.
        handler.postDelayed(runnable, intervalMs);
    }
}
