/*
 * Abstract base for dim overlay components that binds a view through BaseComponent and takes on
 * the empty dim Input interface.
 */
package com.alletec.doris.custom.ui.view.components.dim.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

@SuppressWarnings("WeakerAccess")
public abstract class DimOverlayComponent<T extends BaseView> extends BaseComponent<T> implements IDimOverlayComponent.Input {
    /**
     * Shared instance with a null view, made through an anonymous subclass because the class is
     * abstract.
     */
    public static final DimOverlayComponent<BaseView> EMPTY = new DimOverlayComponent<BaseView>(null) {
    };

    /**
     * Default constructor
     *
     * @param view - the view associated with this component
     */
    public DimOverlayComponent(T view) {
        super(view);
    }
}
