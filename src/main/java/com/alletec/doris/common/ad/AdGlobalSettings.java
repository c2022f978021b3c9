package com.alletec.doris.common.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alletec.doris.common.ad.ui.AdLabels;

/**
 * Ad UI settings shared by the SSAI players and their overlay.
 */
public class AdGlobalSettings {

    /**
     * Hide the ad countdown on live streams
     */
    public final boolean hideAdUiElements;

    /**
     * Show the "why this ad" (AdChoices) icon
     */
    public final boolean isWhyThisAdIconEnabled;

    /**
     * Open Measurement SDK enabled
     */
    public final boolean isOmSdkEnabled;

    /**
     * Ad labels, the default labels when none were given
     */
    @NonNull
    public final AdLabels adLabels;

    public AdGlobalSettings(boolean hideAdUiElements,
                            boolean isWhyThisAdIconEnabled,
                            boolean isOmSdkEnabled,
                            @Nullable AdLabels adLabels) {
        this.hideAdUiElements = hideAdUiElements;
        this.isWhyThisAdIconEnabled = isWhyThisAdIconEnabled;
        this.isOmSdkEnabled = isOmSdkEnabled;
        this.adLabels = adLabels == null ? new AdLabels() : adLabels;
    }
}
