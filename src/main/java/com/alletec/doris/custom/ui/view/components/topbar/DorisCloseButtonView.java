/*
 * Close control view that inflates either an arrow-down layout or a close layout into itself,
 * chosen by the visibility view model's hasCloseDown flag.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisCloseButtonView extends BaseView {
    public DorisCloseButtonView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        // The flag is read only here at inflation, so changing it afterwards does not swap the
        // layout.
        LayoutInflater.from(getContext()).inflate(
                viewModel.visibilityViewModel.hasCloseDown ?
                        R.layout.component_arrow_down_button :
                        R.layout.component_close_button,
                this);
    }
}
