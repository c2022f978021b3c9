package com.alletec.doris.custom.ui.view.components.overlay.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

/**
 * Controls overlay component
 *
 * @param <T> base view class
 */
public abstract class ControlsOverlayComponent<T extends BaseView> extends BaseComponent<T> implements IControlsOverlayComponent.Input {
    /**
     * An empty instance
     */
    public static final ControlsOverlayComponent<BaseView> EMPTY = new ControlsOverlayComponent<BaseView>(null) {
    };

    /**
     * Constructor
     *
     * @param view an instance of view that will handle user interaction
     */
    public ControlsOverlayComponent(final T view) {
        super(view);
    }
}
