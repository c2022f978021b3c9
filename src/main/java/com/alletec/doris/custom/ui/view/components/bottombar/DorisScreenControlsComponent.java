/*
 * Connects the full-screen button to output.onFullScreen, and on every rotation refreshes the
 * button icon from the view model's orientation.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import com.alletec.doris.custom.ui.view.components.bottombar.base.ScreenControlsComponent;

public class DorisScreenControlsComponent extends ScreenControlsComponent<DorisScreenControlsView> {

    public DorisScreenControlsComponent(DorisScreenControlsView view) {
        super(view);
        view.fullScreenButton.setOnClickListener(v -> output.onFullScreen());
    }

    @Override
    public void onRotation(boolean isLandscape) {
        view.updateIcon();
    }
}
