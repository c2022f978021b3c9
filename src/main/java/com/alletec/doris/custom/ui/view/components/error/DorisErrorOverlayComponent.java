/*
 * Error overlay component that routes the view's retry button and text long-presses to its output
 * and passes error text on to the view.
 */
package com.alletec.doris.custom.ui.view.components.error;

import android.view.View;

import com.alletec.doris.custom.ui.view.components.error.base.ErrorOverlayComponent;

public class DorisErrorOverlayComponent extends ErrorOverlayComponent<DorisErrorOverlayView> {
    public DorisErrorOverlayComponent(DorisErrorOverlayView view) {
        super(view);
        view.retryButton.setOnClickListener(v -> output.onRetry());
        // One listener serves both text views, and returning false leaves the long click
        // unconsumed.
        View.OnLongClickListener listener = v -> {
            output.onErrorMsgLongClick();
            return false;
        };
        view.titleTextView.setOnLongClickListener(listener);
        view.messageTextView.setOnLongClickListener(listener);
    }

    @Override
    public void showError(String title, String message) {
        view.showError(title, message);
    }

    @Override
    public void showError(String title) {
        // The one-argument form shows the title with a null message, which leaves the message text
        // empty.
        showError(title, null);
    }
}
