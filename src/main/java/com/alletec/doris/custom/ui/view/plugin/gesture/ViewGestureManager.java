/*
 * Feeds every touch event to three detectors: taps, pinches and tap-to-seek. It forwards whatever
 * they recognise to one Output, which is a no-op until setOutput replaces it. As a
 * ViewStateManager listener, it hands each view state to the seek detector. It switches both seek
 * directions off while an ad plays and back on when the ad ends.
 */
package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;

import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;

public class ViewGestureManager implements ViewStateManager.StateListener {

    private final GestureDetectorCompat tapGestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final TapToSeekGestureDetector seekGestureDetector;

    /**
     * The no-op default lets callbacks fire before setOutput without null checks; anything
     * reported before then is dropped.
     */
    private Output output = new Output() { };

    public ViewGestureManager(Context context) {
        // The listener fields are instance initializers, which run before the constructor body, so
        // they are already set when passed here.
        tapGestureDetector = new GestureDetectorCompat(context, simpleGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, pinchGestureDetector);
        seekGestureDetector = new TapToSeekGestureDetector(context, seekGestureListener);
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    public void onTouchEvent(MotionEvent event) {
        // No detector consumes the event, so each of the three sees the full stream.
        tapGestureDetector.onTouchEvent(event);
        seekGestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
    }

    public void enableRewindSeekGestureDetection(boolean enable) {
        seekGestureDetector.enableRewind(enable);
    }

    public void enableForwardSeekGestureDetection(boolean enable) {
        seekGestureDetector.enableForward(enable);
    }

    @Override
    public void onStateChanged(ViewStateManager.State state) {
        seekGestureDetector.onStateChanged(state);
    }

    @Override
    public void onStateChangingEvent(ViewStateManager.StateChangingEvent event) {
        // Other events leave the seek directions as they were.
        switch (event) {
            case adStarted:
                enableForwardSeekGestureDetection(false);
                enableRewindSeekGestureDetection(false);
                break;
            case adEnded:
                enableForwardSeekGestureDetection(true);
                enableRewindSeekGestureDetection(true);
                break;
            default:
                break;
        }
    }

    /**
     * Each relay reads the output field at call time, so a later setOutput takes effect at once.
     */
    private TapToSeekGestureHelper.Listener seekGestureListener = new TapToSeekGestureHelper.Listener() {
        @Override
        public void onSeekStarted() {
            output.onSeekStarted();
        }

        @Override
        public void onSeekTimeChanged(long seekTimeMillis, long seekDeltaMs) {
            output.onSeekTimeChanged(seekTimeMillis, seekDeltaMs);
        }

        @Override
        public void onSeekEnded(long seekTimeMillis) {
            output.onSeekEnded(seekTimeMillis);
        }
    };

    private PinchGestureDetector pinchGestureDetector = new PinchGestureDetector(new PinchGestureDetector.PinchGestureListener() {
        @Override
        public void onPinchOut() {
            output.onPinchOut();
        }

        @Override
        public void onPinchIn() {
            output.onPinchIn();
        }
    });

    private GestureDetector.SimpleOnGestureListener simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Only a down event is passed on as a tap; anything else is reported as not handled.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            output.onTap(event);
            return true;
        }
    };

    /**
     * Every method defaults to doing nothing, so an implementer overrides only the callbacks it
     * needs.
     */
    public interface Output {
        default void onTap(MotionEvent event) { }
        default void onSeekStarted() { }
        default void onSeekTimeChanged(long seekTimeMillis, long seekDeltaMS) { }
        default void onSeekEnded(long seekTimeMillis) { }
        default void onPinchIn() { };
        default void onPinchOut() { };
    }
}
