package com.alletec.doris;

import android.view.View;

/**
 * Hands the view and screen details Mux needs to the player's Mux plugin.
 */
public interface DorisPlayerMuxIntegration {

    /**
     * @param videoSurfaceView the view that shows the video
     */
    void setVideoSurfaceView(View videoSurfaceView);

    /**
     * @param orientation one of {@link android.content.res.Configuration#ORIENTATION_PORTRAIT} or
     *                    {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE}
     */
    void setDeviceOrientation(int orientation);
}
