package com.alletec.doris.custom.ui.view.plugin.configChange;

import android.content.res.Configuration;

/**
 * Tells its output when the orientation of the player view changes.
 */
public class ViewConfigChangePlugin {

    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    private Output output = isLandscape -> { };

    public void setOutput(Output output) {
        this.output = output;
    }

    /**
     * The first configuration only sets the current orientation; later ones emit when it changes.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int previous = orientation;
        orientation = newConfig.orientation;
        if (previous != Configuration.ORIENTATION_UNDEFINED && previous != orientation) {
            output.onOrientationChanged(orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public interface Output {
        void onOrientationChanged(boolean isLandscape);
    }
}
