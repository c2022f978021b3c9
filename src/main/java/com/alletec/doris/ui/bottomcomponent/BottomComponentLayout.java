/*
 * Tracks whether window focus has moved into or out of this bottom area and lets Up focus jump to
 * a chosen view. While attached, a global focus listener asks the FocusProcessor whether the newly
 * focused view counts as entering, and reports a transition to the OnChangedListener only when
 * that answer differs from the last one reported. An accepted focus is reported only if it lies on
 * this layout's own focused-child chain. focusSearch separately routes Up to the first visible
 * view registered through setNextFocusUpViews. The listener must be set whenever a processor is
 * set, since it is called without a null check.
 */
package com.alletec.doris.ui.bottomcomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class BottomComponentLayout extends FrameLayout {

    public interface OnChangedListener {
        void onChildFocusChanged(View view, boolean gainFocus);
    }

    public interface FocusProcessor {
        boolean gainFocus(@Nullable View focusedView);
    }

    private OnChangedListener onChangedListener;
    private FocusProcessor focusProcessor;

    private final List<View> nextFocusUpViews = new ArrayList<>();

    /**
     * Last state passed to the listener; it makes repeated gains or losses report once, e.g. gain,
     * gain, loss fires true then false.
     */
    private boolean gainChildFocus = false;

    private final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // Until the processor is set, or while the layout has not been measured or is measured
            // at zero size, focus changes are ignored and the flag is left as it is.
            if (focusProcessor == null || getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) {
                return;
            }
            boolean gainFocus = focusProcessor.gainFocus(newFocus);

            // ignore accepted focus that is not inside this layout's focused child chain
            if (gainFocus && !isFocusViewChild(getFocusedChild(), newFocus)) {
                return;
            }

            // Only edges are reported: a true answer while the flag is false fires (newFocus,
            // true), and a false answer while it is true fires (newFocus, false); matching states
            // do nothing.
            if (gainFocus && !gainChildFocus) {
                gainChildFocus = true;
                onChangedListener.onChildFocusChanged(newFocus, true);
            } else if (!gainFocus && gainChildFocus) {
                gainChildFocus = false;
                onChangedListener.onChildFocusChanged(newFocus, false);
            }
        }
    };

    public BottomComponentLayout(Context context) {
        super(context);
    }

    public BottomComponentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.onChangedListener = listener;
    }

    public void setFocusProcessor(FocusProcessor processor) {
        this.focusProcessor = processor;
    }

    public void setNextFocusUpViews(View... nextFocusUpViews) {
        // Views are appended, so repeated calls grow the list, duplicates stay, and list order
        // sets which view focusSearch prefers.
        this.nextFocusUpViews.addAll(Arrays.asList(nextFocusUpViews));
    }

    public boolean isAvailable() {
        // Available means visible, enabled and holding at least one child.
        return getVisibility() == VISIBLE && isEnabled() && getChildCount() > 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so the listener only runs while the layout
        // is in a window.
        getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusChangeListener);
        super.onDetachedFromWindow();
    }

    /**
     * Follows getFocusedChild down from view one level at a time and returns true only if
     * focusView is on that focused path, not for any other descendant; a null start, such as no
     * focused child, gives false.
     */
    private boolean isFocusViewChild(View view, View focusView) {
        if (view == null) {
            return false;
        }
        if (view == focusView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            return isFocusViewChild(parent.getFocusedChild(), focusView);
        }
        return false;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // For Up, the first visible registered view wins no matter which child holds focus; if
        // none is visible, the normal search runs.
        if (direction == View.FOCUS_UP) {
            View nextFocusUp = findVisibleView(nextFocusUpViews);
            if (nextFocusUp != null) {
                return nextFocusUp;
            }
        }
        return super.focusSearch(focused, direction);
    }

    private View findVisibleView(List<View> views) {
        for (View view : views) {
            // Only the view's own visibility is checked, not its ancestors', and null entries are
            // skipped.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }
}
