/*
 * View for the error overlay: init inflates the layout into itself and looks up the title, message
 * and retry views. The component then attaches listeners to these views and fills them through
 * showError.
 */
package com.alletec.doris.custom.ui.view.components.error;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

public class DorisErrorOverlayView extends BaseView {

    /**
     * These fields stay null until init assigns them, so init must run before the component or
     * showError touches them.
     */
    public TextView titleTextView;
    public TextView messageTextView;
    public View retryButton;

    public DorisErrorOverlayView(ViewGroup parent, MainViewModel mainViewModel) {
        super(parent, mainViewModel);
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_error_overlay, this);
        titleTextView = findViewById(R.id.text_error_title);
        messageTextView = findViewById(R.id.text_error_message);
        retryButton = findViewById(R.id.button_retry);
    }

    /**
     * Sets both texts on each call, so a null message clears any message left from an earlier
     * error.
     */
    public void showError(String title, String message) {
        titleTextView.setText(title);
        messageTextView.setText(message);
    }
}
