/*
 * View for the external overlay that inflates its layout into itself and starts out hidden.
 */
package com.alletec.doris.custom.ui.view.components.externaloverlay;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisExternalOverlayView extends BaseView {
    public DorisExternalOverlayView(ViewGroup parent, MainViewModel mainViewModel) {
        super(parent, mainViewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_external_overlay, this);
        // shown only while the overlay is open
        setVisibility(GONE);
    }
}
