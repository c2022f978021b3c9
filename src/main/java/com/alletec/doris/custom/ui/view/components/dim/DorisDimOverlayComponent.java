/*
 * Dim overlay component that shows its view only when the overlay view model asks for a dimmed
 * background on open.
 */
package com.alletec.doris.custom.ui.view.components.dim;

import com.alletec.doris.custom.ui.view.components.dim.base.DimOverlayComponent;
import com.alletec.doris.custom.ui.view.viewmodels.OverlayViewModel;

public class DorisDimOverlayComponent extends DimOverlayComponent<DorisDimOverlayView> {
    private final OverlayViewModel overlayViewModel;

    public DorisDimOverlayComponent(DorisDimOverlayView view, OverlayViewModel overlayViewModel) {
        super(view);
        this.overlayViewModel = overlayViewModel;
    }

    @Override
    public void show() {
        // The flag is read on each call, so a change takes effect at the next show, and while it
        // is false show does nothing.
        if (overlayViewModel.dimBackgroundOnOpen) {
            super.show();
        }
    }
}
