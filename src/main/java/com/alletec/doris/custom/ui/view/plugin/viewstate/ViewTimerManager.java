/*
 * Runs a one-shot inactivity timer. Entering controls starts or restarts a timeoutMs countdown
 * that ends in Output.onUserInteractionTimeout. States in which the UI must stay put cancel the
 * countdown, while others, such as uiHidden, leave a pending countdown running.
 */
package com.alletec.doris.custom.ui.view.plugin.viewstate;

import android.os.Handler;

public class ViewTimerManager implements ViewStateManager.StateListener {

    private final long timeoutMs;
    private final Handler handler;
    private final Runnable timeoutRunnable;

    private Output output = new Output() {};

    public ViewTimerManager(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        handler = new Handler();
        timeoutRunnable = () -> output.onUserInteractionTimeout();
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Cancels only the pending timeout; the next controls state schedules it again.
     */
    public void stop() {
        cancelTimeout();
    }

    @Override
    public void onStateChanged(ViewStateManager.State state) {
        switch (state) {
            case preparing:
            case restart:
            case delayedLoad:
            case seeking:
            case fastSeeking:
            case playlist:
            case error:
            case externalLandscapeOverlay:
            case externalOverlay:
                cancelTimeout();
                break;
            case controls:
                scheduleTimeout();
                break;
            default:
                break;
        }
    }

    private void scheduleTimeout() {
        // Removing first keeps at most one timeout pending, so each new controls state restarts
        // the full countdown.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeoutMs);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    public interface Output {
        default void onUserInteractionTimeout() {}
    }
}
