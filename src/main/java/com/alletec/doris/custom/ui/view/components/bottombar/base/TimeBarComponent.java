/*
 * Base for time bar components: it wraps a view and holds the listener that receives scrub,
 * go-to-live and snap events.
 */
package com.alletec.doris.custom.ui.view.components.bottombar.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class TimeBarComponent<T extends BaseView> extends BaseComponent<T> implements ITimeBarComponent.Input {
    /**
     * Shared placeholder instance whose wrapped view is null.
     */
    public static final TimeBarComponent<BaseView> EMPTY = new TimeBarComponent<BaseView>(null) {
    };

    /**
     * Starts as a no-op listener, so events raised before setOutput are discarded instead of
     * failing on null.
     */
    public ITimeBarComponent.Output output = new ITimeBarComponent.Output() {
    };

    public TimeBarComponent(T view) {
        super(view);
    }

    public void setOutput(ITimeBarComponent.Output output) {
        this.output = output;
    }
}
