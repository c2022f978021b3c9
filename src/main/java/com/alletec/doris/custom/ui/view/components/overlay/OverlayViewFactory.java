/*
 * Supplies optional content views for the full, side and bottom overlay slots. Each default
 * returns null, so EMPTY provides none and an implementation overrides only the slots it fills.
 */
package com.alletec.doris.custom.ui.view.components.overlay;

import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

import javax.annotation.Nullable;

public interface OverlayViewFactory {

    OverlayViewFactory EMPTY = new OverlayViewFactory() {
    };

    @Nullable
    default IOverlayContentView getFullView() {
        return null;
    }

    @Nullable
    default IOverlayContentView getSideView() {
        return null;
    }

    @Nullable
    default IOverlayContentView getBottomView() {
        return null;
    }
}
