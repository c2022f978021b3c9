/*
 * Inflates the ad play/pause button and swaps its icon between pause and play with animated vector
 * drawables. It starts on the pause icon and tracks which icon is shown, so each animation runs
 * only on a real change. The owning component attaches the click handler through the protected
 * button field, which init must set first.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisAdPlaybackControlsView extends BaseView {
    /**
     * Starts true to match the pause icon set in init; it tracks the icon shown, not the player
     * itself.
     */
    private boolean isPlaying = true;

    private AnimatedVectorDrawableCompat animatedDrawable;

    protected ImageView playButton;

    public DorisAdPlaybackControlsView(ViewGroup root, MainViewModel viewModel) {
        super(root, viewModel);
    }

    @Override
    public void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.component_ad_playback_controls, this);
        playButton = findViewById(R.id.button_play);
        playButton.setImageResource(R.drawable.ic_pause);
    }

    public void animateToPauseButton() {
        // Ignores repeat calls so the icon does not replay its animation when the state has not
        // changed.
        if (isPlaying) return;
        isPlaying = true;
        // A new drawable is created for each change, so the animation always starts from its first
        // frame.
        animatedDrawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_play_animatable);
        playButton.setImageDrawable(animatedDrawable);
        animatedDrawable.start();
    }

    public void animateToPlayButton() {
        // Same guard in the other direction: only a change from playing to paused animates.
        if (!isPlaying) return;
        isPlaying = false;
        animatedDrawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_pause_animatable);
        playButton.setImageDrawable(animatedDrawable);
        animatedDrawable.start();
    }

    @Override
    public boolean shouldForceLtrLayoutDirection() {
        return true;
    }
}
