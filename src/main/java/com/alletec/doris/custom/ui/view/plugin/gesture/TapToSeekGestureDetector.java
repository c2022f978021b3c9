/*
 * Turns short taps on the player into seek taps. It records where a touch went down, and on
 * release within the touch slop it picks forward for the right half of the screen or backward for
 * the left half. It then passes the tap time and direction to a TapToSeekGestureHelper. Taps count
 * only while the last state given to onStateChanged is controls, uiHidden, seeking or fastSeeking,
 * and each direction can be switched off on its own.
 */
package com.alletec.doris.custom.ui.view.plugin.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.utils.ScreenUtils;

public class TapToSeekGestureDetector {

    private final float touchSlop;
    private final TapToSeekGestureHelper seekGestureHelper;
    private ViewStateManager.State state = ViewStateManager.State.none;
    private boolean rewindEnabled = true;
    private boolean forwardEnabled = true;
    private float initialTouchX;
    private float initialTouchY;

    public TapToSeekGestureDetector(Context context, TapToSeekGestureHelper.Listener listener) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Each tap after the first in a series seeks 10000 ms either way, and because single taps
        // are excluded, the first tap only arms the series.
        seekGestureHelper = new TapToSeekGestureHelper(listener, 10000, 10000, false);
    }

    public void onTouchEvent(MotionEvent event) {
        // state starts as none, so no touch is handled until onStateChanged has been called with
        // an accepted state.
        if (!state.isOneOf(ViewStateManager.State.controls, ViewStateManager.State.uiHidden,
                ViewStateManager.State.seeking, ViewStateManager.State.fastSeeking)) {
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialTouchX = Math.abs(event.getRawX());
                initialTouchY = Math.abs(event.getRawY());
                return;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // ACTION_CANCEL is treated like ACTION_UP, so a cancelled touch that barely moved
                // still counts as a tap.
                float dx = Math.abs(initialTouchX - Math.abs(event.getRawX()));
                float dy = Math.abs(initialTouchY - Math.abs(event.getRawY()));
                // Movement beyond the slop on either axis makes the touch a drag, which never
                // seeks.
                if (dx > touchSlop || dy > touchSlop) {
                    break;
                }

                int seekDirection;
                // The view-relative x is compared with half the screen width; on a 1080-pixel-wide
                // screen, x 541 seeks forward and x 540 seeks backward.
                if ((int) event.getX() > ScreenUtils.getScreenWidth() / 2) {
                    seekDirection = 1;
                } else {
                    seekDirection = -1;
                }
                if (seekDirection == 1 && !forwardEnabled) {
                    return;
                }
                if (seekDirection == -1 && !rewindEnabled) {
                    return;
                }
                seekGestureHelper.onTap(event.getEventTime(), seekDirection);
                break;
            case MotionEvent.ACTION_MOVE:
            default:
        }
    }

    public void onStateChanged(ViewStateManager.State state) {
        this.state = state;
    }

    public void enableRewind(boolean enable) {
        rewindEnabled = enable;
    }

    public void enableForward(boolean enable) {
        forwardEnabled = enable;
    }
}
