/*
 * Output reports a close and flags whether the user caused it; Input asks for an immediate hide;
 * both defaults do nothing.
 */
package com.alletec.doris.custom.ui.view.components.externaloverlay.base;

public interface IExternalOverlayComponent {

    interface Output {
        default void onClose(boolean byUser) {
        }
    }

    interface Input {
        default void hideImmediately() {
        }
    }
}
