/*
 * Abstract thumbnail component that wraps a BaseView and exposes an output listener for its
 * events; EMPTY is an instance with no view.
 */
package com.alletec.doris.custom.ui.view.components.thumbnail.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class ContentThumbnailComponent<T extends BaseView> extends BaseComponent<T> implements IContentThumbnailComponent.Input {
    public static final ContentThumbnailComponent<BaseView> EMPTY = new ContentThumbnailComponent<BaseView>(null) {
    };

    /**
     * Defaults to an anonymous implementation that overrides nothing; this class has no setter, so
     * callers assign the field directly.
     */
    public IContentThumbnailComponent.Output output = new IContentThumbnailComponent.Output() {
    };

    public ContentThumbnailComponent(T view) {
        super(view);
    }
}
