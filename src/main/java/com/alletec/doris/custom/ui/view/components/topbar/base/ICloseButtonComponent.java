/*
 * Callback contracts for a close button, where onClose defaults to doing nothing.
 */
package com.alletec.doris.custom.ui.view.components.topbar.base;

public interface ICloseButtonComponent {
    interface Input {
    }

    interface Output {
        default void onClose() { }
    }

}
