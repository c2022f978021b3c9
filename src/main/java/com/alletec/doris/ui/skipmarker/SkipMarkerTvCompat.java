/*
 * Keeps the TV player's skip button in step with playback. update() finds the skip marker, if any,
 * that holds the current position, then shows, labels and focuses the button or hides it. It runs
 * when markers, labels or the player change, on play/pause changes and on position jumps. While
 * playing it re-posts itself on a main-thread handler every second, so the button follows marker
 * bounds. setPlayer moves the player and control-view listeners from the old pair to the new one,
 * and selecting the button seeks to the marker's end.
 */
package com.alletec.doris.ui.skipmarker;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerControlView;

import com.alletec.doris.ui.ExoDorisPlayerTvControlView;
import com.alletec.doris.ui.ExoDorisTvPlayerView;
import com.alletec.doris.ui.R;
import com.alletec.doris.ui.entity.Labels;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the "Skip intro" / "Skip credits" button of the TV player view while the position is inside a skip marker.
 * Selecting it seeks to the end of the marker.
 */
public class SkipMarkerTvCompat implements Player.Listener, PlayerControlView.VisibilityListener {

    /**
     * Polling period while playing, so the button can appear or vanish up to about one second
     * after the position crosses a marker bound.
     */
    private static final long UPDATE_INTERVAL_MS = 1000;

    private final TextView skipMarkTextView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks in update() cancel the pending tick; a new
     * lambda per post could not be matched and removed.
     */
    private final Runnable updateAction = this::update;

    /**
     * Own list, cleared and refilled by setSkipMarkList, so later changes to the caller's list are
     * not seen here.
     */
    private final List<SkipMarker> skipMarkers = new ArrayList<>();
    /**
     * Marker the position was in at the last update(), or null; it gives seekToCurrentSkipMarker
     * its target and tells update() whether the button was already showing.
     */
    @Nullable
    private SkipMarker activeMarker;
    @Nullable
    private Labels labels;
    @Nullable
    private Player player;
    @Nullable
    private ExoDorisPlayerTvControlView controlView;

    public SkipMarkerTvCompat(@NonNull ExoDorisTvPlayerView playerView) {
        skipMarkTextView = playerView.findViewById(R.id.skipMarkTextView);
        skipMarkTextView.setVisibility(View.GONE);
        skipMarkTextView.setOnClickListener(v -> seekToCurrentSkipMarker());
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
        // Relabels at once only if a marker is active; otherwise the text is set when one becomes
        // active.
        updateText();
    }

    public void setSkipMarkList(@Nullable List<SkipMarker> skipMarkList) {
        skipMarkers.clear();
        if (skipMarkList != null) {
            skipMarkers.addAll(skipMarkList);
        }
        update();
    }

    public void setPlayer(@Nullable Player player, @Nullable ExoDorisPlayerTvControlView controlView) {
        // Detach from the previous player and control view first, so they no longer call back into
        // this object.
        if (this.player != null) {
            this.player.removeListener(this);
        }
        if (this.controlView != null) {
            this.controlView.removeVisibilityListener(this);
        }
        this.player = player;
        this.controlView = controlView;
        if (player != null) {
            player.addListener(this);
        }
        if (controlView != null) {
            controlView.addVisibilityListener(this);
        }
        // Recompute now so the button matches the new player's position; with a null player it is
        // hidden.
        update();
    }

    /**
     * @return whether the skip button has the focus
     */
    public boolean isFocused() {
        return skipMarkTextView.getVisibility() == View.VISIBLE && skipMarkTextView.isFocused();
    }

    /**
     * Seeks to the end of the skip marker the position is in.
     */
    public void seekToCurrentSkipMarker() {
        if (player == null || activeMarker == null) {
            return;
        }
        player.seekTo(activeMarker.endTimeMs);
        // A marker's range excludes its end, so once the player reports endTimeMs the marker no
        // longer matches and the button hides at once, unless another marker begins there.
        update();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        update();
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                        @NonNull Player.PositionInfo newPosition,
                                        int reason) {
        update();
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // When the controls hide while the button is showing, focus returns to the button so the
        // remote's select key acts on it.
        if (visibility != View.VISIBLE && skipMarkTextView.getVisibility() == View.VISIBLE) {
            skipMarkTextView.requestFocus();
        }
    }

    private void update() {
        // Cancel the pending tick first, so at most one update stays scheduled however often this
        // runs.
        handler.removeCallbacks(updateAction);
        SkipMarker marker = null;
        // No marker is looked up during an ad, so the button stays hidden while ads play.
        if (player != null && !player.isPlayingAd()) {
            long positionMs = player.getCurrentPosition();
            for (SkipMarker skipMarker : skipMarkers) {
                // Half-open range: a marker from 5000 to 90000 matches positions 5000 through
                // 89999 ms; with overlapping markers the first in list order wins.
                if (positionMs >= skipMarker.startTimeMs && positionMs < skipMarker.endTimeMs) {
                    marker = skipMarker;
                    break;
                }
            }
        }
        boolean wasShown = activeMarker != null;
        activeMarker = marker;
        if (marker == null) {
            skipMarkTextView.setVisibility(View.GONE);
        } else {
            updateText();
            skipMarkTextView.setVisibility(View.VISIBLE);
            // Focus is taken only when the button first appears and the controls are not fully on
            // screen, so each one-second tick does not pull focus from controls in use.
            if (!wasShown && (controlView == null || !controlView.isFullyVisible())) {
                skipMarkTextView.requestFocus();
            }
        }
        // Ticks run only while playing with markers; onIsPlayingChanged restarts them after a
        // pause, and onPositionDiscontinuity covers seeks made while paused.
        if (player != null && player.isPlaying() && !skipMarkers.isEmpty()) {
            handler.postDelayed(updateAction, UPDATE_INTERVAL_MS);
        }
    }

    private void updateText() {
        if (activeMarker == null) {
            return;
        }
        boolean isIntro = activeMarker.skipMarkerType == SkipMarker.Type.INTRO;
        // The caller's labels win; a missing or empty label falls back to the string resources.
        // Any type other than INTRO gets the credits label.
        String label = labels == null ? null : (isIntro ? labels.getSkipIntroLabel() : labels.getSkipCreditsLabel());
        if (TextUtils.isEmpty(label)) {
            label = skipMarkTextView.getResources().getString(isIntro ? R.string.ui_skip_intro : R.string.ui_skip_credits);
        }
        skipMarkTextView.setText(label);
    }
}
