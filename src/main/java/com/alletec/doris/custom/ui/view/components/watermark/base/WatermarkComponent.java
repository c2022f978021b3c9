/*
 * Abstract base that ties a watermark component to a view type through BaseComponent and marks it
 * with the Input role.
 */
package com.alletec.doris.custom.ui.view.components.watermark.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class WatermarkComponent<T extends BaseView> extends BaseComponent<T> implements IWatermarkComponent.Input {
    /**
     * Shared instance from an empty anonymous subclass, built with a null view.
     */
    public static final WatermarkComponent<BaseView> EMPTY = new WatermarkComponent<BaseView>(null) {};

    public WatermarkComponent(T view) {
        super(view);
    }

}
