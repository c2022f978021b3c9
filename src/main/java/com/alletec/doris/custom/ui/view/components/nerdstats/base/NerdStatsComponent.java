/*
 * Abstract nerd stats component that binds a view and holds an Output listener, which starts as a
 * no-op so onClose can be called before setOutput.
 */
package com.alletec.doris.custom.ui.view.components.nerdstats.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class NerdStatsComponent<T extends BaseView> extends BaseComponent<T> implements INerdStatsComponent.Input {

    /**
     * Shared instance with a null view whose updateStats does nothing.
     */
    public static final NerdStatsComponent<BaseView> EMPTY = new NerdStatsComponent<BaseView>(null) {
    };

    public INerdStatsComponent.Output output = new INerdStatsComponent.Output() {
    };

    public NerdStatsComponent(T view) {
        super(view);
    }

    public void setOutput(INerdStatsComponent.Output output) {
        this.output = output;
    }
}
