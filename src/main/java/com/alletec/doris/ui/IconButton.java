/*
 * Deprecated focusable composite button that shows a label and an icon, switching to a separate
 * focused icon and black label text while it holds focus. Values come from XML attributes at
 * construction or from the setters later, and each setter stores its value and refreshes the bound
 * views at once. The focus listener records the focus state before calling updateIcon, which reads
 * that state to choose the drawable.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.ui.databinding.IconButtonBinding;

@Deprecated
public class IconButton extends ConstraintLayout {

    private String label;
    private Drawable icon;
    private Drawable focusedIcon;

    /**
     * Mirrors focus as last reported to the listener; starting false means the unfocused icon
     * shows first.
     */
    private boolean isFocused = false;

    private IconButtonBinding binding;

    public IconButton(Context context) {
        this(context, null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Without attrs, as when built from code, label and both icons stay null until the setters
        // are called.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconButton, defStyleAttr, defStyleRes);
            try {
                label = a.getString(R.styleable.IconButton_button_label);
                icon = a.getDrawable(R.styleable.IconButton_button_icon);
                focusedIcon = a.getDrawable(R.styleable.IconButton_focused_button_icon);
            } finally {
                // Recycling in finally releases the TypedArray even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        // Must run before updateLabel and updateIcon below, which dereference binding.
        binding = IconButtonBinding.inflate(LayoutInflater.from(context), this, true);

        // Blocking descendant focus keeps the inner views from taking focus, so the whole button
        // is one focus target and the listener sees each change.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setFocusableInTouchMode(true);
        setFocusable(true);
        // The listener field is initialized after super() and before the rest of this body, so it
        // is not null here.
        setOnFocusChangeListener(iconButtonFocusChangeListener);

        updateLabel();
        updateIcon();
    }

    /**
     * Set the button's label
     */
    public void setLabel(String label) {
        this.label = label;
        updateLabel();
    }

    /**
     * Set the icon
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
        updateIcon();
    }

    /**
     * Set the focused icon
     */
    public void setFocusedIcon(Drawable focusedIcon) {
        this.focusedIcon = focusedIcon;
        updateIcon();
    }

    /**
     * Updates the label text view
     */
    private void updateLabel() {
        binding.labelTextView.setText(label);
    }

    /**
     * Updates the icon image view
     */
    private void updateIcon() {
        if (isFocused) {
            binding.iconImageView.setImageDrawable(focusedIcon);
        } else {
            binding.iconImageView.setImageDrawable(icon);
        }
    }

    /**
     * FocusChangeListener for when the buttons focus state changes to update the UI
     */
    private OnFocusChangeListener iconButtonFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Focused text turns black and unfocused text white; neither color is applied
                // until the first focus change.
                binding.labelTextView.setTextColor(getResources().getColor(R.color.black));
            } else {
                binding.labelTextView.setTextColor(getResources().getColor(R.color.white));
            }
            // Set before updateIcon, which reads it to pick the focused or normal drawable.
            isFocused = hasFocus;
            updateIcon();
        }
    };
}
