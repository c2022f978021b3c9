package com.alletec.doris.custom.ui.view.components.controls.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

// Output - to notify the View about some Events that happened in the Component
// Input - contains control methods for changing the State of the Component

@SuppressWarnings("WeakerAccess")
public abstract class DelayedLoadControlsComponent<T extends BaseView> extends BaseComponent<T> implements IDelayedLoadControlsComponent.Input {
    public static final DelayedLoadControlsComponent<BaseView> EMPTY = new DelayedLoadControlsComponent<BaseView>(null) {
    };

    public IDelayedLoadControlsComponent.Output output = new IDelayedLoadControlsComponent.Output() {
    };

    /**
     * Default constructor
     *
     * @param view - the view associated with this component
     */
    public DelayedLoadControlsComponent(T view) {
        super(view);
    }

    public void setOutput(IDelayedLoadControlsComponent.Output output) {
        this.output = output;
    }
}
