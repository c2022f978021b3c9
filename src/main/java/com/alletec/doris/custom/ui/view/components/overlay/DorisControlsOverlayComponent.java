/*
 * Concrete controls overlay component that binds a DorisControlsOverlayView and adds no behaviour
 * beyond its base class.
 */
package com.alletec.doris.custom.ui.view.components.overlay;

import com.alletec.doris.custom.ui.view.components.overlay.base.ControlsOverlayComponent;

public class DorisControlsOverlayComponent extends ControlsOverlayComponent<DorisControlsOverlayView> {

    public DorisControlsOverlayComponent(DorisControlsOverlayView view) {
        super(view);
    }
}
