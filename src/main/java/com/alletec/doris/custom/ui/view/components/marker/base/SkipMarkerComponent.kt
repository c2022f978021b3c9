/*
 * Abstract base pairing a view with skip-marker input and a replaceable tap callback, plus a
 * shared view-less EMPTY placeholder.
 */
package com.alletec.doris.custom.ui.view.components.marker.base

import com.alletec.doris.custom.ui.view.components.base.BaseComponent
import com.alletec.doris.custom.ui.view.components.base.BaseView

abstract class SkipMarkerComponent<T: BaseView>(view: T?) : BaseComponent<T>(view), ISkipMarkerComponent.Input {
    /**
     * Starts as a no-op, so taps can be reported before any listener is assigned.
     */
    var output: ISkipMarkerComponent.Output = object : ISkipMarkerComponent.Output {}
    companion object {
        @JvmField
        val EMPTY: SkipMarkerComponent<BaseView> = object : SkipMarkerComponent<BaseView>(null) {}
    }
}
