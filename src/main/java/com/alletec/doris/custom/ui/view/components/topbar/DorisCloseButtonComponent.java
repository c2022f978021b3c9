/*
 * Close button component that forwards clicks on the button_close view to the output's onClose.
 */
package com.alletec.doris.custom.ui.view.components.topbar;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.topbar.base.CloseButtonComponent;

public class DorisCloseButtonComponent extends CloseButtonComponent<DorisCloseButtonView> {

    public DorisCloseButtonComponent(DorisCloseButtonView view) {
        super(view);

        // The view's inflated layout must already contain button_close when this constructor runs,
        // or the lookup returns null.
        view.findViewById(R.id.button_close).setOnClickListener(v -> output.onClose());
    }
}
