/*
 * Multiplies the per-event scale factors over one gesture, starting from 1 at begin. At the end it
 * reports pinch-out if the product exceeds 1 and pinch-in if it is below 1; an exact 1 reports
 * nothing.
 */
package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.view.ScaleGestureDetector;

/**
 * Reports one pinch-out or pinch-in per scale gesture.
 */
public class PinchGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {

    private final PinchGestureListener listener;
    private float scaleFactor = 1f;

    public PinchGestureDetector(PinchGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaleFactor = 1f;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors of 1.1 then 1.2 give 1.32, which reports a pinch-out.
        scaleFactor *= detector.getScaleFactor();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (scaleFactor > 1f) {
            listener.onPinchOut();
        } else if (scaleFactor < 1f) {
            listener.onPinchIn();
        }
    }

    public interface PinchGestureListener {
        void onPinchOut();

        void onPinchIn();
    }
}
