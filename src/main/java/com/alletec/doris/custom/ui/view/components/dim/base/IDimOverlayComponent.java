/*
 * Declares empty Input and Output interfaces for the dim overlay.
 */
package com.alletec.doris.custom.ui.view.components.dim.base;

public interface IDimOverlayComponent {
    interface Input {
    }

    interface Output {
    }
}
