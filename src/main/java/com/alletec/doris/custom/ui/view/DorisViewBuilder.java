/*
 * Assembles the player UI in a fixed order: an overlay from the factory's full, side and bottom
 * views, the PlayerView on the root layout, its plugins, then one pass of the current
 * configuration.
 */
package com.alletec.doris.custom.ui.view;

import com.alletec.doris.custom.ui.view.components.DorisCoordinatorLayout;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.overlay.DorisOverlay;
import com.alletec.doris.custom.ui.view.plugin.ViewPlugins;
import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

/**
 * Builds the player UI on the host layout.
 */
public class DorisViewBuilder {

    private DorisViewBuilder() {
    }

    public static PlayerView build(DorisCoordinatorLayout rootView,
                                   OverlayViewFactory overlayViewFactory,
                                   ViewChromecastManager viewChromecastManager,
                                   MainViewModel viewModel) {
        // A null factory falls back to EMPTY, so an overlay is created either way.
        OverlayViewFactory factory = overlayViewFactory != null ? overlayViewFactory : OverlayViewFactory.EMPTY;
        DorisOverlay overlay = DorisOverlay.create(rootView.getContext(),
                factory.getFullView(), factory.getSideView(), factory.getBottomView());

        PlayerView playerView = new PlayerView(rootView, overlay, viewModel);
        // Plugins are assigned after the PlayerView exists, since they are created from it; a null
        // Chromecast manager also falls back to EMPTY.
        playerView.plugins = ViewPlugins.ViewPluginsFactory.create(playerView,
                viewChromecastManager != null ? viewChromecastManager : ViewChromecastManager.EMPTY,
                viewModel);
        // Applying the current configuration once here lays the view out for it before any
        // configuration change arrives.
        playerView.plugins.viewConfigChangePlugin.onConfigurationChanged(
                rootView.getResources().getConfiguration());
        return playerView;
    }
}
