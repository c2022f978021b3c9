/*
 * Abstract loading component whose view is bound through the base component; it adds only the
 * EMPTY instance.
 */
package com.alletec.doris.custom.ui.view.components.loading.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class LoadingComponent<T extends BaseView> extends BaseComponent<T> implements ILoadingComponent.Input {

    /**
     * Shared instance with a null view.
     */
    public static final LoadingComponent<BaseView> EMPTY = new LoadingComponent<BaseView>(null) {
    };

    public LoadingComponent(T view) {
        super(view);
    }
}
