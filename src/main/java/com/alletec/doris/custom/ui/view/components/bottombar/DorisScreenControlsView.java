/*
 * Inflates the screen-controls layout into itself. The full-screen button is shown only when the
 * view model's hasFullScreen is set, and its icon is exit or enter depending on the view model's
 * isLandscape.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

/**
 * The full-screen toggle at the end of the bottom bar.
 */
public class DorisScreenControlsView extends BaseView {

    /**
     * Must not get a field initializer: BaseView calls init from its constructor, and an
     * initializer would run afterward and reset the button to null.
     */
    public ImageView fullScreenButton;

    public DorisScreenControlsView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_screen_controls, this);
        fullScreenButton = findViewById(R.id.button_full_screen);
        fullScreenButton.setVisibility(viewModel.visibilityViewModel.hasFullScreen ? VISIBLE : GONE);
        updateIcon();
    }

    public void updateIcon() {
        // Reads the orientation from the view model, not from the Configuration, so the icon shows
        // whatever the view model holds when this is called.
        fullScreenButton.setImageResource(viewModel.visibilityViewModel.isLandscape
                ? R.drawable.doris_custom_ic_fullscreen_exit
                : R.drawable.doris_custom_ic_fullscreen);
    }
}
