/*
 * Thumbnail component that runs the base show logic and then asks its view to load the thumbnail,
 * on every call to show.
 */
package com.alletec.doris.custom.ui.view.components.thumbnail;

import com.alletec.doris.custom.ui.view.components.thumbnail.base.ContentThumbnailComponent;

public class DorisContentThumbnailComponent extends ContentThumbnailComponent<DorisContentThumbnailView> {

    public DorisContentThumbnailComponent(DorisContentThumbnailView view) {
        super(view);
    }

    @Override
    public void show() {
        super.show();
        view.loadThumbnail();
    }
}
