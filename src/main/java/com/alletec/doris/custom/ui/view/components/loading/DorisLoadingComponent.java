/*
 * Concrete loading component that binds a DorisLoadingView through LoadingComponent and adds no
 * behaviour of its own.
 */
package com.alletec.doris.custom.ui.view.components.loading;

import com.alletec.doris.custom.ui.view.components.loading.base.LoadingComponent;

public class DorisLoadingComponent extends LoadingComponent<DorisLoadingView> {

    public DorisLoadingComponent(DorisLoadingView view) {
        super(view);
    }
}
