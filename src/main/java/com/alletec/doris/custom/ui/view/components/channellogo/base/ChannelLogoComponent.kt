/*
 * Generic base for channel logo components; EMPTY is an instance built with a null view.
 */
package com.alletec.doris.custom.ui.view.components.channellogo.base

import com.alletec.doris.custom.ui.view.components.base.BaseComponent
import com.alletec.doris.custom.ui.view.components.base.BaseView

abstract class ChannelLogoComponent<T : BaseView>(view: T?) : BaseComponent<T>(view), IChannelLogoComponent.Input  {
    companion object {
        /**
         * Java callers reach the mutable EMPTY through a static getter and setter.
         */
        @JvmStatic
        var EMPTY: ChannelLogoComponent<BaseView> = object : ChannelLogoComponent<BaseView>(null) {}
    }
}
