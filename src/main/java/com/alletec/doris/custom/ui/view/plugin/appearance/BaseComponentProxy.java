package com.alletec.doris.custom.ui.view.plugin.appearance;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.IBaseComponentInput;

/**
 * Wraps a component to change how it is shown and hidden. A proxy equals its component and other proxies of it.
 */
public abstract class BaseComponentProxy implements IBaseComponentInput {

    protected final BaseComponent<?> component;

    public BaseComponentProxy(BaseComponent<?> component) {
        this.component = component;
    }

    @Override
    public void show() {
        component.show();
    }

    @Override
    public void hide() {
        component.hide();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this || o == component) {
            return true;
        }
        return o instanceof BaseComponentProxy && ((BaseComponentProxy) o).component == component;
    }

    @Override
    public int hashCode() {
        return component.hashCode();
    }
}
