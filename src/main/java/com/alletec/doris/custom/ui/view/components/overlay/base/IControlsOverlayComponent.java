package com.alletec.doris.custom.ui.view.components.overlay.base;

/**
 * Contract of the controls overlay component
 */
public interface IControlsOverlayComponent {

    /**
     * Output interface.
     */
    interface Output {
    }

    /**
     * Input interface.
     */
    interface Input {
    }

}
