/*
 * Base for close-button components, pairing a view from BaseComponent with an Output callback that
 * callers can replace.
 */
package com.alletec.doris.custom.ui.view.components.topbar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class CloseButtonComponent<T extends BaseView> extends BaseComponent<T> implements ICloseButtonComponent.Input {
    public static final CloseButtonComponent<BaseView> EMPTY = new CloseButtonComponent<BaseView>(null) {};

    public ICloseButtonComponent.Output output;

    public CloseButtonComponent(T view) {
        super(view);
        // A no-op default keeps output non-null, so output.onClose() can be called before
        // setOutput.
        output = new ICloseButtonComponent.Output() {};
    }

    public void setOutput(ICloseButtonComponent.Output output) {
        this.output = output;
    }
}
