/*
 * Immutable settings for an external overlay: whether one exists, whether opening it dims the
 * background, and an icon URL for its button.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

@SuppressWarnings("WeakerAccess")
public class OverlayViewModel {
    public final boolean hasExternalOverlay;
    public final boolean dimBackgroundOnOpen;
    public final String buttonIconUrl;

    /**
     * Default: no external overlay, no dimming and a null icon URL.
     */
    public OverlayViewModel() {
        hasExternalOverlay = false;
        dimBackgroundOnOpen = false;
        buttonIconUrl = null;
    }

    public OverlayViewModel(boolean hasExternalOverlay, boolean dimBackgroundOnOpen, String buttonIconUrl) {
        this.hasExternalOverlay = hasExternalOverlay;
        this.dimBackgroundOnOpen = dimBackgroundOnOpen;
        this.buttonIconUrl = buttonIconUrl;
    }
}
