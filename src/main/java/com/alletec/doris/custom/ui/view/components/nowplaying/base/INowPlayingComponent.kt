/*
 * Now-playing contract: Input takes live-edge and program updates as no-ops; Output is empty.
 */
package com.alletec.doris.custom.ui.view.components.nowplaying.base

interface INowPlayingComponent {
    interface Input {
        fun setIsOnLiveEdge(onLiveEdge: Boolean) = Unit
        fun updateProgramInfo() = Unit
    }
    interface Output
}
