/*
 * Groups taps into a seek series. Without includeSingleTap, the first tap only arms a TIME_OUT_MS
 * timer, and each later tap within that window of the previous one adds forwardMs or backwardMs to
 * a running offset and reports it to the Listener. The posted Runnable ends the series when no tap
 * comes in time: it calls onSeekEnded if seeking began, then clears the count and offset. The
 * Handler is bound to the looper of the constructing thread, so the callbacks run there.
 */
package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.os.Handler;

public class TapToSeekGestureHelper {
    private static final long TIME_OUT_MS = 300;

    private final boolean includeSingleTap;
    private final long forwardMs;
    private final long backwardMs;
    private final Handler handler;
    private final Listener listener;
    private final Runnable runnable;
    private int tapCount;
    private long lastTapTime;
    private boolean seekStarted;
    private long seekTimeMillis;

    public TapToSeekGestureHelper(Listener listener, long forwardMs, long backwardMs, boolean includeSingleTap) {
        this.listener = listener;
        this.forwardMs = forwardMs;
        this.backwardMs = backwardMs;
        this.includeSingleTap = includeSingleTap;
        handler = new Handler();
        runnable = () -> {
            if (seekStarted) {
                listener.onSeekEnded(seekTimeMillis);
            }
            tapCount = 0;
            seekTimeMillis = 0;
            seekStarted = false;
        };
    }

    public void onTap(long tapTime, int seekDirection) {
        if (tapCount == 0 && !includeSingleTap) {
            // first tap of a series and single taps are not included
            lastTapTime = tapTime;
            seekTimeMillis = 0;
            tapCount++;
            //start timer to end seeking
            handler.postDelayed(runnable, TIME_OUT_MS);
            return;
        } else if (tapTime - lastTapTime <= TIME_OUT_MS || includeSingleTap) {
            //Interrupt previous taps
            handler.removeCallbacks(runnable);
            //start/extend seeking
            lastTapTime = tapTime;
            long seekMillis = (seekDirection == -1 ? backwardMs : forwardMs);
            // The offset is signed. Three forward taps at 10000 ms give 0 (first tap only arms),
            // then 10000, then 20000, and a backward tap after that brings it back to 10000.
            seekTimeMillis += seekDirection * seekMillis;
            if (!seekStarted) {
                listener.onSeekStarted();
                seekStarted = true;
            }
            listener.onSeekTimeChanged(seekTimeMillis, seekDirection * seekMillis);
            //start timer to end seeking
            handler.postDelayed(runnable, TIME_OUT_MS);
        } else {
            // Reached when a tap comes more than TIME_OUT_MS after the last one while the count is
            // still set; clearing the count makes the next tap start a new series.
            tapCount = 0;
        }
    }

    public interface Listener {
        void onSeekStarted();
        void onSeekTimeChanged(long seekTimeMillis, long seekDeltaMs);
        void onSeekEnded(long seekTimeMillis);
    }
}
