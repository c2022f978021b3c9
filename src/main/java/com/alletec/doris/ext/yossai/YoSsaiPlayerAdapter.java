/*
 * Turns Media3 player callbacks into ad-tracking events for a PlaybackEventHandler, reading
 * positions through YoTimeManager. Nothing is reported until setupAdapter supplies a handler.
 * State changes emit STOP, STALL, CONTINUE or READY, then rerun the play/pause logic, which emits
 * START, RESUME or PAUSE and starts or stops a playhead poll. The poll runs on an optional Android
 * Handler every POLLING_FREQUENCY milliseconds and reports the position. It also signals the end
 * of playback near the window end. release cancels pending polls.
 */
package com.alletec.doris.ext.yossai;

import android.os.Handler;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Log;

import com.alletec.doris.ext.yossai.internal.YoTimeManager;
import com.velnodex.admanagement.PlaybackEventHandler;
import com.velnodex.admanagement.PlaybackEventHandler.PlayerEvent;

public class YoSsaiPlayerAdapter implements Player.Listener {

    private static final String TAG = "YoSsaiPlayerAdapter";

    /**
     * Milliseconds between playhead polls.
     */
    protected static final int POLLING_FREQUENCY = 250;

    /**
     * The same Runnable instance is posted and removed, so removeCallbacks matches exactly the
     * pending poll.
     */
    private final Runnable positionRunnable = this::addPlayheadObserver;
    /**
     * Null when built with useHandler false; events are still sent, but no playhead polling
     * happens.
     */
    private final Handler handler;

    protected final YoTimeManager yoTimeManager;
    protected PlaybackEventHandler playbackEventListener;

    /**
     * Lets a later playWhenReady of true report RESUME rather than START.
     */
    private boolean isPaused = false;
    private boolean isMuted = false;
    /**
     * Lets a run of buffering states report a single STALL, and a READY that follows buffering
     * report CONTINUE.
     */
    private int lastPlaybackState = Player.STATE_IDLE;

    public YoSsaiPlayerAdapter(boolean useHandler, YoTimeManager yoTimeManager) {
        // new Handler() binds to the calling thread's Looper, so polls run on the thread that
        // constructed the adapter.
        this.handler = useHandler ? new Handler() : null;
        this.yoTimeManager = yoTimeManager;
    }

    protected void setupAdapter(PlaybackEventHandler listener) {
        this.playbackEventListener = listener;
    }

    protected void release() {
        if (handler != null) {
            // A null token removes every pending callback and message.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        yoTimeManager.onTimelineChanged(timeline);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (isNotYoSsaiPlayback()) {
            return;
        }
        Player player = yoTimeManager.getPlayer();
        // Play/pause is reported only once ready; onPlaybackStateChanged calls back here when
        // READY is reached.
        if (player.getPlaybackState() != Player.STATE_READY) {
            return;
        }

        PlayerEvent event;
        if (playWhenReady) {
            if (isPaused) {
                event = PlayerEvent.RESUME;
                isPaused = false;
            } else {
                // Reached on every entry into READY while playing and not paused, so START can
                // repeat after buffering.
                event = PlayerEvent.START;
            }

        } else {
            isPaused = true;
            event = PlayerEvent.PAUSE;
        }
        long position = yoTimeManager.getCurrentPositionMs();
        playbackEventListener.onPlayerEvent(event, position);
        addRemovePlayheadObserver(event);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (isNotYoSsaiPlayback() || playbackState == Player.STATE_IDLE) {
            return;
        }
        long position = yoTimeManager.getCurrentPositionMs();
        if (playbackState == Player.STATE_ENDED) {
            removePlayheadObserver();
            playbackEventListener.onPlayerEvent(PlayerEvent.STOP, position);

        } else if (playbackState == Player.STATE_BUFFERING && lastPlaybackState != Player.STATE_BUFFERING) {
            playbackEventListener.onPlayerEvent(PlayerEvent.STALL, position);

        } else if (playbackState == Player.STATE_READY) {
            if (lastPlaybackState == Player.STATE_BUFFERING) {
                playbackEventListener.onPlayerEvent(PlayerEvent.CONTINUE, position);
            } else {
                playbackEventListener.onPlayerEvent(PlayerEvent.READY, position);
            }
        }
        // Updated before replaying play state so the next transition compares against this one.
        lastPlaybackState = playbackState;

        // Replays the current playWhenReady, so reaching READY emits START, RESUME or PAUSE and
        // starts or stops polling.
        onPlayWhenReadyChanged(yoTimeManager.getPlayer().getPlayWhenReady(),
                Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                        int reason) {
        if (isNotYoSsaiPlayback()) {
            return;
        }
        // Only seeks are reported; other discontinuities are ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            long position = yoTimeManager.getCurrentPositionMs();
            playbackEventListener.onPlayerEvent(PlayerEvent.SEEK, position);
        }
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        if (isNotYoSsaiPlayback()) {
            return;
        }
        // The muted flag is ignored; only a volume of zero counts, so volume 0 with isMuted false
        // flips it and reports true.
        if (isMuted != (volume == 0)) {
            isMuted = !isMuted;
            playbackEventListener.onVolumeChange(isMuted);
        }
    }

    protected boolean isNotYoSsaiPlayback() {
        return playbackEventListener == null;
    }

    private void addRemovePlayheadObserver(PlayerEvent event) {
        if (event == PlayerEvent.START || event == PlayerEvent.RESUME) {
            addPlayheadObserver();
        } else {
            Log.d(TAG, "removePlayheadObserver with event " + event);
            removePlayheadObserver();
        }
    }

    private void removePlayheadObserver() {
        if (handler != null) {
            handler.removeCallbacks(positionRunnable);
        }
    }

    private void addPlayheadObserver() {
        // Clearing first keeps at most one poll pending when START and RESUME arrive back to back.
        removePlayheadObserver();
        if (isNotYoSsaiPlayback()) {
            return;
        }
        if (handler != null) {
            long position = yoTimeManager.getCurrentPositionMs();
            playbackEventListener.onPlayheadUpdate(position);

            // Treat playback as ended once the position is close enough to the window end.
            if (yoTimeManager.getWindowEndTimeMs() - position < Math.max(500, POLLING_FREQUENCY)) {
                yoTimeManager.onPlaybackEnded();
            }

            // Reschedules itself until removePlayheadObserver or release cancels it.
            handler.postDelayed(positionRunnable, POLLING_FREQUENCY);
        }
    }
}
