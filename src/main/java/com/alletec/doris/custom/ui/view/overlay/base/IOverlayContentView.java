package com.alletec.doris.custom.ui.view.overlay.base;

import android.view.View;

/**
 * Content shown inside an external overlay, supplied by the host.
 */
public interface IOverlayContentView {

    void onShow();

    void onHide();

    View getAsView();
}
