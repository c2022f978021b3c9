/*
 * Controls overlay view that inflates its layout and paints two edge gradients. Each gradient
 * fades from the theme background colour to transparent, one from the top down and one from the
 * bottom up.
 */
package com.alletec.doris.custom.ui.view.components.overlay;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisControlsOverlayView extends BaseView {


    public DorisControlsOverlayView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_controls_overlay, this);

        View gradientTopView = findViewById(R.id.gradient_top);
        View gradientBottomView = findViewById(R.id.gradient_bottom);

        // TOP_BOTTOM puts the first colour at the top, so the opaque background sits at the top
        // edge and fades downward.
        GradientDrawable gradientTopDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        viewModel.uiViewModel.theme.backgroundColor,
                        Color.TRANSPARENT}
        );
        // A zero radius keeps the corners square.
        gradientTopDrawable.setCornerRadius(0f);
        gradientTopView.setBackground(gradientTopDrawable);

        // BOTTOM_TOP mirrors this: the background colour starts at the bottom edge and fades
        // upward.
        GradientDrawable gradientBottomDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{
                        viewModel.uiViewModel.theme.backgroundColor,
                        Color.TRANSPARENT}
        );
        gradientBottomDrawable.setCornerRadius(0f);
        gradientBottomView.setBackground(gradientBottomDrawable);
    }
}
