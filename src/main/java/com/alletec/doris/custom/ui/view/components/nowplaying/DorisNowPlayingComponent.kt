/*
 * Forwards live-edge and program-info updates to its DorisNowPlayingView and hides itself when
 * rotated to portrait.
 */
package com.alletec.doris.custom.ui.view.components.nowplaying

import com.alletec.doris.custom.ui.view.components.nowplaying.base.NowPlayingComponent

class DorisNowPlayingComponent(view: DorisNowPlayingView) : NowPlayingComponent<DorisNowPlayingView>(view) {

    override fun setIsOnLiveEdge(onLiveEdge: Boolean) {
        view.setIsOnLiveEdge(onLiveEdge)
    }

    override fun updateProgramInfo() {
        view.updateProgramInfo()
    }

    override fun onRotation(isLandscape: Boolean) {
        // Only portrait hides; turning to landscape does not show it again here.
        if (!isLandscape) hide()
    }
}
