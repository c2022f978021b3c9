package com.alletec.doris.custom.ui.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Root of the player UI. While an external overlay is open it stops intercepting touches (for example the
 * playlist bottom sheet drag) so they reach the overlay content.
 */
public class DorisCoordinatorLayout extends CoordinatorLayout {

    private boolean interceptingDisabled;

    public DorisCoordinatorLayout(Context context) {
        super(context);
    }

    public DorisCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableInterceptingTouchEvents(boolean disable) {
        interceptingDisabled = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptingDisabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
