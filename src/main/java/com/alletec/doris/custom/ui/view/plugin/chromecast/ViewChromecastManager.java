/*
 * Defines a source of cast state whose default methods do nothing and report state 0, with EMPTY
 * as a ready no-op instance.
 */
package com.alletec.doris.custom.ui.view.plugin.chromecast;

import com.google.android.gms.cast.framework.CastStateListener;

public interface ViewChromecastManager {

    ViewChromecastManager EMPTY = new ViewChromecastManager() { };

    default int getInitialCastState() {
        return 0;
    }

    default void addCastStateListener(CastStateListener listener) { }

    default void removeCastStateListener(CastStateListener listener) { }

}
