/*
 * Error overlay contract: Input shows an error from one or two strings, and Output reports a retry
 * or a long press on the error text, all doing nothing by default.
 */
package com.alletec.doris.custom.ui.view.components.error.base;

public interface IErrorOverlayComponent {
    interface Input {
        default void showError(String message) {

        }

        default void showError(String message, String code) {

        }
    }

    interface Output {
        default void onRetry() {
        }
        default void onErrorMsgLongClick() {
        }
    }
}
