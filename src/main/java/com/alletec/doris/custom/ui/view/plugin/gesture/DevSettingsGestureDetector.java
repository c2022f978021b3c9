/*
 * Counts ACTION_DOWN events whose times are at most 500 ms after the previous down. On the fifth
 * consecutive tap it resets the count and calls the listener.
 */
package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.view.MotionEvent;

/**
 * Detects the secret gesture that unlocks the developer settings: several quick taps in a row.
 */
public class DevSettingsGestureDetector {

    static final int TAP_COUNT = 5;
    static final long MAX_TAP_INTERVAL_MS = 500;

    private final Listener listener;
    private int tapCount;
    private long lastTapTime;

    public DevSettingsGestureDetector(Listener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            // Other actions are consumed as well, so the caller keeps receiving the touch stream.
            return true;
        }
        long time = event.getEventTime();
        // Downs at 0, 400, 800, 1200 and 1600 ms reach 5. A gap of 600 ms restarts the count at 1.
        tapCount = time - lastTapTime <= MAX_TAP_INTERVAL_MS ? tapCount + 1 : 1;
        lastTapTime = time;
        if (tapCount == TAP_COUNT) {
            tapCount = 0;
            listener.onEnableDevSettings();
        }
        return true;
    }

    public interface Listener {
        void onEnableDevSettings();
    }
}
