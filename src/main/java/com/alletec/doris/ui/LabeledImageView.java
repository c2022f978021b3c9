/*
 * An image view that shows a text label just below itself while it has focus. The label is a
 * separate TextView that setLabel puts into a parent layout supplied by the caller. Focus changes
 * and layout changes both go through showLabel, which places the label from this view's on-screen
 * position and a text width measured in advance. No label appears until setLabel has been given a
 * non-null parent.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Image view text label popup
 */
public class LabeledImageView extends AppCompatImageView implements View.OnLayoutChangeListener {
    /**
     * Pixel gap between the bottom of the image and the top of the label.
     */
    private static final int VERTICAL_MARGIN = 25;
    /**
     * Subtracted from the display width in pixels to get the right-hand limit for the label's
     * right edge.
     */
    private static final int PARENT_END_MARGIN = 90;
    private TextView textView;
    private ViewGroup parent;
    private String label;
    /**
     * Width of the label text, measured once in setLabel; getTargetX uses it instead of the
     * TextView's own measured width.
     */
    private float textViewWidth;

    public LabeledImageView(@NonNull Context context) {
        super(context);
        init();
    }

    public LabeledImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LabeledImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textView = new TextView(getContext(), null, 0, R.style.DorisText_IconLabel);
        textView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The label starts hidden and is shown only by showLabel when this view is focused.
        textView.setVisibility(GONE);
    }

    /**
     * A null parent is ignored, so the previous parent and label stay. If this view is not
     * attached yet, the TextView is added in onAttachedToWindow instead. The closing showLabel
     * call refreshes the label at once if this view already has focus.
     */
    public void setLabel(ViewGroup parentLayout, String label) {
        if (parentLayout == null) return;
        this.parent = parentLayout;
        if (isAttachedToWindow() && textView.getParent() == null) {
            parent.addView(textView);
        }
        this.label = label;
        textViewWidth = measureTextViewWidth(textView, label);
        showLabel(isFocused());
    }

    public void setEnable(boolean isEnable) {
        setFocusable(isEnable);
        if (!isEnable) {
            // Disabling also makes the view unfocusable, so the label can no longer be shown by
            // focus; enabling clears the gray tint list.
            DrawableCompat.setTint(DrawableCompat.wrap(getDrawable()), ContextCompat.getColor(getContext(), R.color.gray_disabled));
        } else {
            DrawableCompat.setTintList(DrawableCompat.wrap(getDrawable()), null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            if (parent != null) {
                // Removing first keeps addView from failing when the label is still in the parent
                // from an earlier attach; it also places the label last in child order.
                parent.removeView(textView);
                parent.addView(textView);
            }
        }
        // Added on each attach and removed on detach, so the listener is registered at most once
        // at a time.
        addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnLayoutChangeListener(this);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        showLabel(gainFocus);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Recomputes the label position whenever this view's bounds move.
        showLabel(view.isFocused());
    }

    private void showLabel(boolean isFocused) {
        // Deferred to the message queue so the position is read after the current focus or layout
        // work completes.
        post(() -> {
            if (isFocused) {
                textView.setText(label);
                textView.setVisibility(VISIBLE);
                textView.setX(getTargetX());
                textView.setY(getTargetY());
            } else {
                textView.setVisibility(GONE);
            }
        });
    }

    /**
     * Centres the label under the image, then shifts it left so its right edge stays within the
     * limit. Example: display 1920 gives a limit of 1830; an image at x 1700 with width 100 and a
     * label 200 wide gives x 1650, whose right edge 1850 is 20 over, so x becomes 1630. Only the
     * right edge is limited.
     */
    private float getTargetX() {
        float parentWidth = getResources().getDisplayMetrics().widthPixels - PARENT_END_MARGIN;
        float textViewX = getXY()[0] + (float) getWidth() / 2 - textViewWidth / 2;

        if (textViewX + textViewWidth > parentWidth) {
            textViewX -= (textViewX + textViewWidth) - parentWidth;
        }

        return textViewX;
    }

    private float getTargetY() {
        int imageViewY = getXY()[1];
        // Example: image top 300 and height 100 give a label top of 425.
        return imageViewY + getHeight() + VERTICAL_MARGIN;
    }

    private int[] getXY() {
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        return xy;
    }

    private int measureTextViewWidth(TextView textView, String label) {
        Paint paint = new Paint();
        paint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.font1));
        paint.setTextSize(textView.getTextSize());
        // Uses font1 and the TextView's text size; the cast drops the fractional part.
        return (int) paint.measureText(label);
    }
}
