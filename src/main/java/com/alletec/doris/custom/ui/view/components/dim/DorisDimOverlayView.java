/*
 * View for the dim overlay that inflates its layout into itself on init.
 */
package com.alletec.doris.custom.ui.view.components.dim;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisDimOverlayView extends BaseView {
    public DorisDimOverlayView(ViewGroup parent, MainViewModel mainViewModel) {
        super(parent, mainViewModel);
    }

    @Override
    public void init() {
        // Passing this view as the root attaches the inflated layout's contents as children of
        // this view.
        LayoutInflater.from(getContext()).inflate(R.layout.component_dim_overlay, this);
    }
}
