/*
 * Loading spinner view that inflates its layout and tints the progress bar with the theme's accent
 * colour.
 */
package com.alletec.doris.custom.ui.view.components.loading;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisLoadingView extends BaseView {

    public DorisLoadingView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_loading, this);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        // Color.TRANSPARENT is 0, so an unset accent colour falls back to the main accent colour
        // resource; SRC_IN keeps the drawable's shape and replaces its colour with the chosen one.
        progressBar.getIndeterminateDrawable().setColorFilter(viewModel.uiViewModel.theme.accentColor != Color.TRANSPARENT
                ? viewModel.uiViewModel.theme.accentColor : getResources().getColor(R.color.color_main_accent), PorterDuff.Mode.SRC_IN);
    }
}
