/*
 * Polls for stats by calling the Output once on start and then every intervalMs through a Handler
 * on the constructing thread, until stop removes the pending callback.
 */
package com.alletec.doris.custom.ui.view.plugin.nerdstats;

import android.os.Handler;

public class ViewNerdStatsManager {

    private final String TAG = ViewNerdStatsManager.class.getName();
    private final Handler handler;
    private final Runnable runnable = this::requestNerdStats;

    private final long intervalMs;

    private Output output = new Output() { };

    public ViewNerdStatsManager(long intervalMs) {
        this.intervalMs = intervalMs;
        handler = new Handler();
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * Start to request nerd stats
     */
    public void start() {
        // Stopping first keeps a second start from running two polling chains at once.
        stop();
        requestNerdStats();
    }

    /**
     * Stop requesting nerd stats
     */
    public void stop() {
        handler.removeCallbacks(runnable);
    }

    private void requestNerdStats() {
        output.onRequestNerdStats();
        // Posting again after each request keeps the loop going.
        handler.postDelayed(runnable, intervalMs);
    }

    public interface Output {
        default void onRequestNerdStats() { }
    }

}
