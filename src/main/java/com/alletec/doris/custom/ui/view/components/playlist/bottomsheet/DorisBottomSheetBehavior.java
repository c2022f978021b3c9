/*
 * Bottom sheet behavior that, when enabled, claims single-finger vertical drags for the sheet once
 * they pass the system touch slop, and leaves other events to the stock BottomSheetBehavior. The
 * raw Y of each ACTION_DOWN is stored and compared with later ACTION_MOVE events. The static from
 * method returns the behavior attached to a CoordinatorLayout child.
 */
package com.alletec.doris.custom.ui.view.components.playlist.bottomsheet;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class DorisBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean isEnabled;
    private final int touchSlop;
    /**
     * Absolute raw Y of the latest ACTION_DOWN, reset to 0 on up or cancel.
     */
    private float initialTouchY;

    public DorisBottomSheetBehavior(Context context, boolean isEnabled) {
        super();

        this.isEnabled = isEnabled;
        // Density-scaled touch slop in pixels; drags shorter than this leave the decision to the
        // parent class.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        boolean shouldHandleEvent = true;

        if (!isEnabled) {
            return super.onInterceptTouchEvent(parent, child, event);
        }

        // Multi-touch gestures such as pinches go to the parent class unchanged.
        if (event.getPointerCount() > 1) {
            return super.onInterceptTouchEvent(parent, child, event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                initialTouchY = Math.abs(event.getRawY());
                return super.onInterceptTouchEvent(parent, child, event);
            }
            // Example: with a slop of 16, a down at 500 followed by a move to 520 gives 20 > 16,
            // so the event is intercepted without calling the parent; a move to 510 lets the
            // parent decide.
            case MotionEvent.ACTION_MOVE: {
                // Intercept once the vertical drag exceeds the touch slop
                shouldHandleEvent =
                        Math.abs(initialTouchY - Math.abs(event.getRawY())) > touchSlop ||
                                super.onInterceptTouchEvent(parent, child, event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // No break here, so after the reset control falls through to default and the
                // parent still sees up and cancel events.
                initialTouchY = 0;
            default:
                return super.onInterceptTouchEvent(parent, child, event);
        }

        return shouldHandleEvent;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> DorisBottomSheetBehavior<V> from(V view) {
        // Throws IllegalArgumentException when the layout params are not CoordinatorLayout params
        // or carry no bottom sheet behavior.
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }

        final CoordinatorLayout.Behavior behavior =
                ((CoordinatorLayout.LayoutParams) params).getBehavior();

        if (!(behavior instanceof BottomSheetBehavior<?>)) {
            throw new IllegalArgumentException(
                    "The view is not associated with BottomSheetBehavior");
        }

        // The view must carry a DorisBottomSheetBehavior, because the instanceof check above
        // accepts any BottomSheetBehavior.
        return (DorisBottomSheetBehavior<V>) behavior;
    }
}
