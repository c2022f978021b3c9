package com.alletec.doris.custom.ui.view.components.error.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

// Output - to notify the View about some Events that happened in the Component
// Input - contains control methods for changing the State of the Component

@SuppressWarnings("WeakerAccess")
public abstract class ErrorOverlayComponent<T extends BaseView> extends BaseComponent<T> implements IErrorOverlayComponent.Input {
    public static final ErrorOverlayComponent<BaseView> EMPTY = new ErrorOverlayComponent<BaseView>(null) {
    };

    public IErrorOverlayComponent.Output output = new IErrorOverlayComponent.Output() {
    };

    /**
     * Default constructor
     *
     * @param view - the view associated with this component
     */
    public ErrorOverlayComponent(T view) {
        super(view);
    }

    public void setOutput(IErrorOverlayComponent.Output output) {
        this.output = output;
    }
}
