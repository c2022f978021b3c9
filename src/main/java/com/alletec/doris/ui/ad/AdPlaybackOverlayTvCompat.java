/*
 * Drives an on-screen play/pause button and an invisible focus holder while an ad plays on a TV
 * player. Ad break events hide or restore the regular controls container and park focus on the
 * invisible view. Player pause and play events reveal the button and swap its icon. Remote keys
 * are filtered in dispatchKeyEvent. Every show re-arms a 5000 ms timer on the main-thread handler,
 * and when it fires the button goes away and focus returns to the invisible view.
 */
package com.alletec.doris.ui.ad;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.ui.ExoDorisPlayerTvControlView;
import com.alletec.doris.ui.R;

public class AdPlaybackOverlayTvCompat implements View.OnClickListener, DorisPlayerOutput {

    private final ImageView adPlayButton;
    private final ImageView adInvisibleFocusView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Player player;
    private ExoDorisPlayerTvControlView controlView;

    /**
     * Effective only once setPlayer has supplied a non-null player; see isEnabled.
     */
    private boolean enabled = false;

    /**
     * Set on PAUSED so that the next PLAYING event shows the button once more, confirming the
     * resume.
     */
    private boolean isPaused = false;

    public AdPlaybackOverlayTvCompat(PlayerView playerView) {
        adPlayButton = playerView.findViewById(R.id.ad_play_button);
        adPlayButton.setOnClickListener(this);

        adInvisibleFocusView = playerView.findViewById(R.id.ad_invisible_focus_view);
    }

    @Override
    public void onClick(View v) {
        // isEnabled also guarantees player is non-null before it is toggled.
        if (isEnabled()) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
            adPlayButton.requestFocus();
        }
    }

    public void setEnabled(boolean enabled) {
        if (!enabled) {
            // Must run before the flag is cleared: hide returns early when disabled, so in the
            // other order the immediate hide would never be posted.
            hide(0);
        }

        this.enabled = enabled;
    }

    public void setPlayer(Player player, ExoDorisPlayerTvControlView controlView) {
        this.player = player;
        this.controlView = controlView;
    }

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        if (!isEnabled() || !isPlayingAd()) {
            return;
        }

        // Events are ignored outside ads, so the icon always reflects ad playback; PAUSED shows a
        // play icon, PLAYING a pause icon.
        if (event.details.state == DorisPlayerEvent.State.PAUSED) {
            isPaused = true;
            show(true);
            adPlayButton.setImageResource(R.drawable.play);
        } else if (event.details.state == DorisPlayerEvent.State.PLAYING) {
            if (isPaused) {
                isPaused = false;
                show(true);
            }
            adPlayButton.setImageResource(R.drawable.pause);
        }
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
        switch (event.event) {
            case AD_BREAK_STARTED:
                if (isEnabled() && !isLiveNoDvr()) {
                    hideControlsContainer();
                }
                // Focus is parked even when the overlay is disabled, so ad-time keys reach a known
                // view.
                catchFocus();
                break;
            case AD_BREAK_ENDED:
                if (isEnabled() && !isLiveNoDvr()) {
                    showControlsContainer();
                }
                // Drops a pending hide so its runnable cannot fire after the break and pull focus
                // back to the overlay.
                handler.removeCallbacks(hideAdPlaybackButtonAction);
                adPlayButton.setVisibility(View.GONE);
                adInvisibleFocusView.setVisibility(View.GONE);
                break;
        }
    }

    public void show() {
        show(false);
    }

    public void show(boolean requestFocus) {
        if (!isEnabled() || isLiveNoDvr()) {
            return;
        }
        // Cancels any pending hide and schedules a new one, so repeated shows keep the button up
        // for 5000 ms after the last one.
        hide(5000);
        adInvisibleFocusView.setVisibility(View.GONE);
        adPlayButton.setVisibility(View.VISIBLE);
        if (requestFocus) {
            adPlayButton.requestFocus();
        }
    }

    public void hide(long delayMs) {
        if (!isEnabled() || isLiveNoDvr()) {
            return;
        }
        // Trigger the hiding of the play button
        handler.removeCallbacks(hideAdPlaybackButtonAction);
        // With 0 ms the hide still runs asynchronously on the main looper, not inline.
        handler.postDelayed(hideAdPlaybackButtonAction, delayMs);
    }

    /**
     * Called to process key events.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (!isPlayingAd()) {
            return false;
        }

        // Seeking keys are consumed during ads so they do nothing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Only a press while focus sits on the invisible view reveals the button; otherwise
            // the focused view handles it.
            if (!adInvisibleFocusView.isFocused()) {
                return false;
            }
            show(true);
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            boolean isKeyProcessed = false;
            // The key is consumed only when it merely uncovers a hidden button; once visible,
            // arrows pass through for normal focus movement.
            if (isEnabled() && !isLiveNoDvr() && !isPlaybackButtonVisible()) {
                isKeyProcessed = true;
            }
            // The timer restarts in either case, and focus moves to the button only if the
            // invisible view held it.
            show(adInvisibleFocusView.isFocused());
            return isKeyProcessed;
        }
        return false;
    }

    private boolean isEnabled() {
        return player != null && enabled;
    }

    private boolean isLiveNoDvr() {
        return player != null && controlView != null && controlView.isLiveNoDvr();
    }

    private boolean isPlaybackButtonVisible() {
        return adPlayButton.getVisibility() == View.VISIBLE;
    }

    private boolean isPlayingAd() {
        return player != null && player.isPlayingAd();
    }

    private void showControlsContainer() {
        controlView.findViewById(R.id.playerControlsConstraintLayout).setVisibility(View.VISIBLE);
    }

    private void hideControlsContainer() {
        controlView.findViewById(R.id.playerControlsConstraintLayout).setVisibility(View.INVISIBLE);
    }

    private void catchFocus() {
        adInvisibleFocusView.setVisibility(View.VISIBLE);
        adInvisibleFocusView.requestFocus();
    }

    private final Runnable hideAdPlaybackButtonAction = new Runnable() {
        @Override
        public void run() {
            adPlayButton.isFocused();
            adPlayButton.setVisibility(View.GONE);
            // Focus moves back to the invisible view only while an ad still plays, so the next
            // centre or arrow press can bring the button back.
            if (isPlayingAd()) {
                catchFocus();
            }
        }
    };
}
