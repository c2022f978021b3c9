/*
 * Runs the main rewind, play and forward controls. Play clicks become onPlay or onPause on the
 * output, based on the last reported playing and loading state. Forward and rewind taps go to a
 * TapToSeekGestureHelper built with the seek intervals from settings. The helper calls back here
 * to show or hide the seek text, enable the forward button, and report seek start, change and end,
 * which pass straight on to the output.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import com.alletec.doris.custom.ui.view.components.controls.base.PlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.plugin.gesture.TapToSeekGestureHelper;

public class DorisPlaybackControlsComponent extends PlaybackControlsComponent<DorisPlaybackControlsView> implements TapToSeekGestureHelper.Listener {
    /**
     * Set only by showPlaying and showPaused; it is false until the first one.
     */
    private boolean isPlaying;

    private TapToSeekGestureHelper seekGestureHelper;
    private boolean isLoading;

    public DorisPlaybackControlsComponent(DorisPlaybackControlsView view) {
        super(view);
        init();
    }

    private void init() {
        long seekBackwardIntervalMs = getViewModel().settingsViewModel.getSeekBackwardIntervalMs();
        long seekForwardIntervalMs = getViewModel().settingsViewModel.getSeekForwardIntervalMs();

        // The forward interval is passed before the backward one, the reverse of the order they
        // are read above.
        seekGestureHelper = new TapToSeekGestureHelper(this, seekForwardIntervalMs, seekBackwardIntervalMs, true);

        view.playButton.setOnClickListener(v -> {
            // Case by case: playing and not loading sends pause; paused sends play whether or not
            // it is loading; playing while loading ignores the click.
            if (isPlaying && !isLoading) {
                output.onPause();
            } else if (!isPlaying) {
                output.onPlay();
            }
        });

        view.forwardButton.setOnClickListener(v ->
                seekGestureHelper.onTap(System.currentTimeMillis(), 1));

        view.rewindButton.setOnClickListener(v ->
                seekGestureHelper.onTap(System.currentTimeMillis(), -1));
    }

    @Override
    public void showPlaying() {
        isPlaying = true;
        view.animateToPauseButton();
    }

    @Override
    public void showPaused() {
        isPlaying = false;
        view.animateToPlayButton();
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Only gates the pause click; the icon is not changed.
        this.isLoading = isLoading;
    }

    @Override
    public void show() {
        // Widens the button hit areas and makes forward visible before the base show runs.
        view.show();
        super.show();
    }

    @Override
    public void showSeekText(long seekMs) {
        // Called by the helper while taps accumulate; seekMs may be negative for rewind.
        view.showSeekSeconds(seekMs);
    }

    @Override
    public void hideSeekText() {
        view.hideSeekSeconds();
    }

    @Override
    public void enableForwardButton(boolean enable) {
        view.enableForwardButton(enable);
    }

    @Override
    public void onSeekStarted() {
        output.onSeekStarted();
    }

    @Override
    public void onSeekTimeChanged(long position, long seekTime) {
        output.onSeekTimeChanged(position, seekTime);
    }

    @Override
    public void onSeekEnded(long positionMs) {
        output.onSeekEnded(positionMs);
    }

    @Override
    public void onDetached() {
        seekGestureHelper = null;
    }
}
