/*
 * Contract for a player view: controller visibility and auto-hide timeout, rewind and fast-forward
 * step sizes, extra ad group markers, and the ad view group required by AdViewProvider.
 */
package com.alletec.doris.ui;

import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;

public interface DorisPlayerView extends AdViewProvider {
    int getControllerShowTimeoutMs();
    void setControllerShowTimeoutMs(int timeout);
    void showController();
    void hideController();
    long getRewindIncrementMs();
    long getFastForwardIncrementMs();
    void setExtraAdGroupMarkers(@Nullable long[] extraAdGroupTimesMs, @Nullable boolean[] extraPlayedAdGroups);
    @Override
    ViewGroup getAdViewGroup();
}
