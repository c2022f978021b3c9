/*
 * Builds and bundles the PlayerView's helper managers. The factory constructs each one, subscribes
 * the appearance, timer and gesture managers to the shared ViewStateManager, and exposes all seven
 * as public fields.
 */
package com.alletec.doris.custom.ui.view.plugin;

import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.plugin.appearance.ViewAppearanceManager;
import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.alletec.doris.custom.ui.view.plugin.configChange.ViewConfigChangePlugin;
import com.alletec.doris.custom.ui.view.plugin.gesture.ViewGestureManager;
import com.alletec.doris.custom.ui.view.plugin.nerdstats.ViewNerdStatsManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewTimerManager;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class ViewPlugins {

    /**
     * Being nested lets the factory reach the private constructor, so every instance comes from
     * create.
     */
    public static class ViewPluginsFactory {

        /**
         * Each call builds a fresh set of managers, and only the Chromecast manager is shared with
         * the caller.
         */
        public static ViewPlugins create(final PlayerView view,
                                         final ViewChromecastManager viewChromecastManager,
                                         final MainViewModel viewModel) {
            final ViewAppearanceManager viewVisibilityManager = new ViewAppearanceManager(view, viewModel);
            final ViewGestureManager viewGestureManager = new ViewGestureManager(view.getContext());
            final ViewStateManager viewStateManager = new ViewStateManager();
            final ViewTimerManager viewTimerManager = new ViewTimerManager(4000);
            final ViewNerdStatsManager viewNerdStatsManager = new ViewNerdStatsManager(1000);
            final ViewConfigChangePlugin viewConfigChangePlugin = new ViewConfigChangePlugin();

            // Only these three hear state changes; the nerd-stats, config-change and Chromecast
            // managers are not registered.
            viewStateManager.addStateListener(viewVisibilityManager);
            viewStateManager.addStateListener(viewTimerManager);
            viewStateManager.addStateListener(viewGestureManager);

            // Fields are assigned after construction because the constructor takes no arguments.
            // They stay public and mutable, so callers can replace any manager.
            final ViewPlugins instance = new ViewPlugins();
            instance.appearanceManager = viewVisibilityManager;
            instance.gestureManager = viewGestureManager;
            instance.viewStateManager = viewStateManager;
            instance.viewTimerManager = viewTimerManager;
            instance.viewChromecastManager = viewChromecastManager;
            instance.viewNerdStatsManager = viewNerdStatsManager;
            instance.viewConfigChangePlugin = viewConfigChangePlugin;
            return instance;
        }
    }

    public ViewAppearanceManager appearanceManager;
    public ViewGestureManager gestureManager;
    public ViewStateManager viewStateManager;
    public ViewTimerManager viewTimerManager;
    public ViewChromecastManager viewChromecastManager;
    public ViewNerdStatsManager viewNerdStatsManager;
    public ViewConfigChangePlugin viewConfigChangePlugin;

    private ViewPlugins() {}

}
