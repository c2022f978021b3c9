/*
 * Abstract base joining a view to the now-playing input methods, keeping their no-op defaults,
 * with a view-less EMPTY placeholder.
 */
package com.alletec.doris.custom.ui.view.components.nowplaying.base

import com.alletec.doris.custom.ui.view.components.base.BaseComponent
import com.alletec.doris.custom.ui.view.components.base.BaseView

abstract class NowPlayingComponent<T: BaseView>(view: T?) : BaseComponent<T>(view), INowPlayingComponent.Input {
    companion object {
        @JvmStatic
        var EMPTY: NowPlayingComponent<BaseView> = object : NowPlayingComponent<BaseView>(null) {}
    }
}
