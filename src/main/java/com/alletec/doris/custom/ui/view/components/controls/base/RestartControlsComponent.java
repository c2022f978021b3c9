package com.alletec.doris.custom.ui.view.components.controls.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

// Output - to notify the View about some Events that happened in the Component
// Input - contains control methods for changing the State of the Component

@SuppressWarnings("WeakerAccess")
public class RestartControlsComponent<T extends BaseView> extends BaseComponent<T> implements IRestartControlsComponent.Input {
    public static final RestartControlsComponent<BaseView> EMPTY = new RestartControlsComponent<BaseView>(null) {
    };

    public IRestartControlsComponent.Output output = new IRestartControlsComponent.Output() {
    };

    /**
     * Default constructor
     *
     * @param view - the view associated with this component
     */
    public RestartControlsComponent(T view) {
        super(view);
    }

    public void setOutput(IRestartControlsComponent.Output output) {
        this.output = output;
    }
}
