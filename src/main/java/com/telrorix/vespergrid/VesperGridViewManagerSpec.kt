package com.telrorix.vespergrid

import android.view.View

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager

/**
 * Base spec for the grid view manager, declaring the props that implementations must handle.
 */
abstract class VesperGridViewManagerSpec<T : View> : SimpleViewManager<T>() {
    abstract fun setGridData(view: T?, value: ReadableMap?)

    abstract fun setColor(view: T?, value: String?)
}
