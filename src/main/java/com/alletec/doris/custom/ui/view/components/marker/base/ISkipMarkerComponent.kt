/*
 * Skip-marker contract: Input takes playback position updates, Output reports taps; both default
 * to no-ops.
 */
package com.alletec.doris.custom.ui.view.components.marker.base

interface ISkipMarkerComponent {
    interface Output {
        fun onSkipMarkerTap(position: Long) = Unit
    }
    interface Input {
        fun updatePosition(currentPosition: Long, duration: Long) = Unit
    }
}
