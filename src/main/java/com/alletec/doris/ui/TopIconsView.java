/*
 * Stops D-pad left and right presses from moving focus past the edge visible child of this layout.
 * The focused child's index is compared with edge indices from the two scanning helpers, swapped
 * for right-to-left layouts; a press that would leave the edge is consumed and all other events
 * dispatch normally.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class TopIconsView extends ConstraintLayout {

  public TopIconsView(@NonNull Context context) {
    super(context);
  }

  public TopIconsView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public TopIconsView(
    @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN &&
      (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
      // findFocus can return a nested view, and indexOfChild then gives -1, which matches an edge
      // only when no child is visible.
      View focusedView = findFocus();
      if (focusedView != null) {
        int currentFocusPosition = indexOfChild(focusedView);
        boolean isLTR = getLayoutDirection() == LAYOUT_DIRECTION_LTR;
        int leftMostVisiblePosition = isLTR ? getLeftMostVisibleChildPosition() : getRightMostVisibleChildPosition();
        int rightMostVisiblePosition = isLTR ? getRightMostVisibleChildPosition() : getLeftMostVisibleChildPosition();

        if (currentFocusPosition == leftMostVisiblePosition && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
          // Returning true marks the press as handled, so the normal dispatch never sees it.
          return true;
        }

        if (currentFocusPosition == rightMostVisiblePosition && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
          return true;
        }
      }
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * Scans from the last index down and returns the highest index of a visible child, or -1 if none
   * is visible.
   */
  private int getLeftMostVisibleChildPosition() {
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View child = getChildAt(i);
      if (child.getVisibility() == VISIBLE) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Scans from index 0 up and returns the lowest index of a visible child, or -1 if none is
   * visible.
   */
  private int getRightMostVisibleChildPosition() {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == VISIBLE) {
        return i;
      }
    }

    return -1;
  }

}
