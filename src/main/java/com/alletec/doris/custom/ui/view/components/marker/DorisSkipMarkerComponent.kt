/*
 * Finds the skip marker whose time range holds the playback position and passes it to the view,
 * relaying the view's skip taps to this component's output.
 */
package com.alletec.doris.custom.ui.view.components.marker

import com.alletec.doris.custom.ui.view.components.marker.base.ISkipMarkerComponent
import com.alletec.doris.custom.ui.view.components.marker.base.SkipMarkerComponent

class DorisSkipMarkerComponent(view: DorisSkipMarkerView) : SkipMarkerComponent<DorisSkipMarkerView>(view) {

    private val skipMarkers = viewModel.metadataViewModel.skipMarkers

    init {
        // The view reports taps here, and this forwards them unchanged to the component's output.
        view.output = object : ISkipMarkerComponent.Output {
            override fun onSkipMarkerTap(position: Long) {
                output.onSkipMarkerTap(position)
            }
        }
    }

    override fun updatePosition(currentPosition: Long, duration: Long) {
        // Ranges are half-open: a marker spanning 5000–30000 ms matches 29999 but not 30000; with
        // overlaps the first in list order wins.
        val activeSkipMarker =
            skipMarkers?.firstOrNull { currentPosition >= it.startTimeMs && currentPosition < it.endTimeMs }

        view.setActiveSkipMarker(activeSkipMarker)
    }
}
