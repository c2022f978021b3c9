/*
 * Base for external overlay components: it binds a view through the base component and holds an
 * Output listener that starts as a no-op.
 */
package com.alletec.doris.custom.ui.view.components.externaloverlay.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class ExternalOverlayComponent<T extends BaseView> extends BaseComponent<T> implements IExternalOverlayComponent.Input {

    /**
     * Shared instance with a null view; its hideImmediately and output callbacks do nothing.
     */
    public static final ExternalOverlayComponent<BaseView> EMPTY = new ExternalOverlayComponent<BaseView>(null) {
    };

    public IExternalOverlayComponent.Output output = new IExternalOverlayComponent.Output() {
    };

    public ExternalOverlayComponent(T view) {
        super(view);
    }

    public void setOutput(IExternalOverlayComponent.Output output) {
        this.output = output;
    }
}
