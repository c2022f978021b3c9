/*
 * Top bar component that sends clicks on the settings, external overlay, Chromecast and share
 * buttons to its output listener and applies visibility changes to its view. Chromecast dialogs
 * open through the view's embedded media route button. Rotation toggles the overlay and share
 * buttons using flags from the main view model.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import android.view.View;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.alletec.doris.custom.ui.chromecast.ChromecastRouteDialog;
import com.alletec.doris.custom.ui.view.components.topbar.base.TopBarComponent;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisTopBarComponent extends TopBarComponent<DorisTopBarView> {

    private final MainViewModel viewModel;

    public DorisTopBarComponent(DorisTopBarView view, MainViewModel viewModel) {
        super(view);

        this.viewModel = viewModel;

        // The view's buttons must already be assigned, since each one is dereferenced here.
        view.buttonSettings.setOnClickListener(v -> output.onSettings());
        view.buttonExternalOverlay.setOnClickListener(v -> output.onExternalOverlay());
        view.buttonChromecast.setOnClickListener(v -> output.onChromecast());
        view.buttonShare.setOnClickListener(v -> output.onShare());
    }

    @Override
    public void showChromecastButton(final boolean enabled) {
        view.buttonChromecast.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showChromecastDialog(ChromecastRouteDialog dialog) {
        // A new factory is installed on every call, so the chooser that opens is always the dialog
        // passed in.
        view.mediaRouteButton.setDialogFactory(new MediaRouteDialogFactory() {
            @Override
            public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
                return dialog;
            }
        });

        view.mediaRouteButton.showDialog();
    }

    @Override
    public void onRotation(boolean isLandscape) {
        // Example: in portrait both buttons are hidden whatever the flags say; in landscape each
        // is shown only if its own flag is set.
        final boolean showButtonExternalOverlay = isLandscape && viewModel.overlayViewModel.hasExternalOverlay;
        view.buttonExternalOverlay.setVisibility(showButtonExternalOverlay ? View.VISIBLE : View.GONE);

        final boolean showButtonShare = isLandscape && viewModel.visibilityViewModel.hasShare;
        view.buttonShare.setVisibility(showButtonShare ? View.VISIBLE : View.GONE);
    }

}
