/*
 * Base for full-screen control components: it wraps a view and holds the listener that receives
 * full-screen requests.
 */
package com.alletec.doris.custom.ui.view.components.bottombar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class ScreenControlsComponent<T extends BaseView> extends BaseComponent<T> implements IScreenControlsComponent.Input {
    /**
     * Shared placeholder instance whose wrapped view is null.
     */
    public static final ScreenControlsComponent<BaseView> EMPTY = new ScreenControlsComponent<BaseView>(null) {
    };

    /**
     * Starts as a no-op listener, so calls made before setOutput do nothing instead of failing on
     * null.
     */
    public IScreenControlsComponent.Output output = new IScreenControlsComponent.Output() {
    };

    public ScreenControlsComponent(T view) {
        super(view);
    }

    /**
     * Replaces the listener; passing null drops the no-op default.
     */
    public void setOutput(IScreenControlsComponent.Output output) {
        this.output = output;
    }
}
