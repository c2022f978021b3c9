/*
 * Inflates the rewind, play and forward buttons with their seconds labels and a seek-amount label,
 * and shows playback state and seek feedback on them. The play icon swaps between pause and play
 * through animated vector drawables, with a flag so each change animates once. The rewind and
 * forward labels come from the seek intervals in settings, shown in whole seconds. The seek label
 * shows a signed count of seconds and hides one second after hideSeekSeconds is called. The owning
 * component reads the protected button fields to attach click handlers, so init must run first.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.utils.TouchDelegateComposite;

public class DorisPlaybackControlsView extends BaseView {
    /**
     * Starts true to match the pause icon set in init.
     */
    private boolean isPlaying = true;

    private AnimatedVectorDrawableCompat animatedDrawable;

    protected ImageView rewindButton;
    protected ImageView playButton;
    protected ImageView forwardButton;

    protected TextView textSeekSeconds;
    protected TextView textRewindSeconds;
    protected TextView textForwardSeconds;

    public DorisPlaybackControlsView(ViewGroup root, MainViewModel viewModel) {
        super(root, viewModel);
    }

    @Override
    public void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.component_playback_controls, this);
        rewindButton = findViewById(R.id.button_rewind);
        forwardButton = findViewById(R.id.button_forward);
        playButton = findViewById(R.id.button_play);
        playButton.setImageResource(R.drawable.ic_pause);

        textSeekSeconds = findViewById(R.id.text_seek_seconds);

        textRewindSeconds = findViewById(R.id.text_rewind);
        textForwardSeconds = findViewById(R.id.text_forward);
        // Labels are filled once from settings here; later setting changes need another call to
        // these setters.
        setRewindButton(viewModel.settingsViewModel.getSeekBackwardIntervalMs());
        setForwardButton(viewModel.settingsViewModel.getSeekForwardIntervalMs());
    }

    public void animateToPauseButton() {
        // Ignores repeat calls so the animation runs only on an actual change of state.
        if (isPlaying) return;
        isPlaying = true;
        animatedDrawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_play_animatable);
        playButton.setImageDrawable(animatedDrawable);
        animatedDrawable.start();
    }

    public void animateToPlayButton() {
        if (!isPlaying) return;
        isPlaying = false;
        animatedDrawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_pause_animatable);
        playButton.setImageDrawable(animatedDrawable);
        animatedDrawable.start();
    }

    public void show() {
        // Enlarges the touch areas of all three buttons by 25 each time the view is shown.
        TouchDelegateComposite.increaseHitArea(25, rewindButton, playButton, forwardButton);
        forwardButton.setVisibility(View.VISIBLE);
        textForwardSeconds.setVisibility(View.VISIBLE);
    }

    public void showSeekSeconds(long seekMs) {
        textSeekSeconds.setVisibility(View.VISIBLE);
        // Integer division truncates toward zero: 10500 ms shows +10, -2500 ms shows -2, and 400
        // ms shows 0 with no sign.
        int position = (int) (seekMs / 1000L);
        // Only positive values get a plus; negative numbers already carry their minus sign.
        String prefix = position > 0 ? "+" : "";
        String text = prefix + position;
        textSeekSeconds.setText(text + " " +
                viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.seconds));
    }

    public void setRewindButton(long positionMs) {
        // Truncated to whole seconds, so 15000 ms reads 15s and 1500 ms reads 1s.
        int position = (int) (positionMs / 1000L);
        textRewindSeconds.setText(position + "s");
    }

    public void setForwardButton(long positionMs) {
        int position = (int) (positionMs / 1000L);
        textForwardSeconds.setText(position + "s");
    }

    public void hideSeekSeconds() {
        // Hides one second later; posted hides are not cancelled, so one posted earlier also fires
        // after a newer showSeekSeconds.
        postDelayed(() -> textSeekSeconds.setVisibility(View.INVISIBLE), 1000L);
    }

    public void enableForwardButton(boolean enable) {
        // Disables the label together with the button so both can render as disabled.
        forwardButton.setEnabled(enable);
        textForwardSeconds.setEnabled(enable);
    }

    @Override
    public boolean shouldForceLtrLayoutDirection() {
        return true;
    }
}
