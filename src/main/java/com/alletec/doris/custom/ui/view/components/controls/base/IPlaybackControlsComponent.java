/*
 * Pairs an Input of playback display commands with an Output of user playback actions. Every
 * method defaults to a no-op, so an implementer overrides only the calls it handles and ignores
 * the rest.
 */
package com.alletec.doris.custom.ui.view.components.controls.base;

public interface IPlaybackControlsComponent {
    interface Input {

        default void setLoading(boolean loading) {

        }

        default void showSeekText(long currentPosition) {

        }

        default void hideSeekText() {

        }

        default void enableForwardButton(boolean enable) {

        }

        default void showPlaying() {

        }

        default void showPaused() {

        }

    }

    interface Output {
        default void onPlay() {

        }

        default void onPause() {

        }

        /**
         * Gives both the target position and the total duration, so a receiver can relate one to
         * the other.
         */
        default void onSeekTimeChanged(long seekTo, long duration) {

        }

        default void onSeekStarted() {

        }

        default void onSeekEnded(long seekTo) {

        }

        default void onGoToLive() {

        }
    }
}
