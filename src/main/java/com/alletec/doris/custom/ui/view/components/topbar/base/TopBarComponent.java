/*
 * Base for top-bar components, pairing a view from BaseComponent with an Output callback that
 * callers can replace. EMPTY is one shared instance built with a null view.
 */
package com.alletec.doris.custom.ui.view.components.topbar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class TopBarComponent<T extends BaseView> extends BaseComponent<T> implements ITopBarComponent.Input {

    public static final TopBarComponent<BaseView> EMPTY = new TopBarComponent<BaseView>(null) {};

    public ITopBarComponent.Output output;

    public TopBarComponent(T view) {
        super(view);
        // Starts as a no-op listener, so output calls work before setOutput.
        output = new ITopBarComponent.Output() {};
    }

    public void setOutput(ITopBarComponent.Output output) {
        this.output = output;
    }

}
