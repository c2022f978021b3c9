/*
 * Hides the channel logo when rotation reports portrait; a landscape rotation leaves its
 * visibility unchanged here.
 */
package com.alletec.doris.custom.ui.view.components.channellogo

import com.alletec.doris.custom.ui.view.components.channellogo.base.ChannelLogoComponent

class DorisChannelLogoComponent(view: DorisChannelLogoView) : ChannelLogoComponent<DorisChannelLogoView>(view) {

    override fun onRotation(isLandscape: Boolean) {
        if (!isLandscape) {
            hide()
        }
    }
}
