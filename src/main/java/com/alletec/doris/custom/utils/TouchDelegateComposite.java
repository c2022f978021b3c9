/*
 * Lets one parent view forward touches to several children with enlarged touch areas:
 * increaseHitArea waits for layout, wraps each view's grown hit rectangle in a TouchDelegate, and
 * installs them as one composite on the first view's parent, which passes each touch to every
 * delegate.
 */
package com.alletec.doris.custom.utils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows to have multiple {@link TouchDelegate} associated with a single View.
 */

public class TouchDelegateComposite extends TouchDelegate {

    private final List<TouchDelegate> delegates = new ArrayList<>();
    private static final Rect emptyRect = new Rect();

    public TouchDelegateComposite(View view) {
        // The empty rectangle only satisfies the base constructor, because the added delegates do
        // all the matching.
        super(emptyRect, view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if (delegate != null) {
            delegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        float x = event.getX();
        float y = event.getY();
        for (TouchDelegate delegate : delegates) {
            // A delegate may shift the event's location when forwarding it, so the original
            // coordinates are restored before each one.
            event.setLocation(x, y);
            // Calling the delegate before the OR means a true result never skips later delegates.
            res = delegate.onTouchEvent(event) || res;
        }
        return res;
    }

    public static void increaseHitArea(int offset, View... views) {
        if (views.length == 0) {
            return;
        }
        TouchDelegateComposite touchDelegateGroup = new TouchDelegateComposite(views[0]);
        View parentView = (View) views[0].getParent();
        // Posting defers the work until after layout, when getHitRect returns real bounds in the
        // parent's coordinates.
        parentView.post(() -> {
            for (View view : views) {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                // With offset 10, a hit rect of (0,0,100,50) becomes (-10,-10,110,60).
                bounds.top -= offset;
                bounds.left -= offset;
                bounds.bottom += offset;
                bounds.right += offset;
                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                touchDelegateGroup.addDelegate(touchDelegate);
            }
            parentView.setTouchDelegate(touchDelegateGroup);

        });
    }


}
