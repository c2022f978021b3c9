/*
 * Drives the ad play/pause button. A click sends onPause or onPlay to the output, depending on the
 * last state the player reported. showPlaying and showPaused record that state and animate the
 * icon.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import com.alletec.doris.custom.ui.view.components.controls.base.PlaybackControlsComponent;

public class DorisAdPlaybackControlsComponent extends PlaybackControlsComponent<DorisAdPlaybackControlsView> {

    /**
     * Mirrors the last showPlaying or showPaused call; it is false until the first one, so an
     * early click asks to play.
     */
    private boolean isPlaying;

    public DorisAdPlaybackControlsComponent(DorisAdPlaybackControlsView view) {
        super(view);
        init();
    }

    private void init() {
        view.playButton.setOnClickListener(v -> {
            if (isPlaying) {
                output.onPause();
            } else {
                output.onPlay();
            }
        });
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
}
