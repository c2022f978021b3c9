/*
 * Shows a skip button labelled for intro or credits while a skip marker is active, and on tap
 * reports that marker's end time through output, then hides the button. The component calls
 * setActiveSkipMarker on each position update, and the view keeps the end time between calls, so a
 * tap sends the end of the last marker set.
 */
package com.alletec.doris.custom.ui.view.components.marker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alletec.doris.custom.ui.R
import com.alletec.doris.custom.ui.entity.marker.SkipMarker
import com.alletec.doris.custom.ui.view.components.base.BaseView
import com.alletec.doris.custom.ui.view.components.marker.base.ISkipMarkerComponent
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel

class DorisSkipMarkerView(parent: ViewGroup, viewModel: MainViewModel) : BaseView(parent, viewModel) {
    /**
     * End time in ms of the last active marker; the tap handler sends it.
     */
    private var position = 0L
    private var skipButton: TextView? = null
    var output: ISkipMarkerComponent.Output? = null

    override fun init() {
        LayoutInflater.from(context).inflate(R.layout.component_skip_marker, this)

        skipButton = findViewById(R.id.skip_button)
        // Stays hidden until a marker becomes active.
        skipButton?.visibility = View.GONE

        skipButton?.setOnClickListener {
            output?.onSkipMarkerTap(position)
            // This hide lasts only until the next setActiveSkipMarker call with a marker, which
            // makes the button visible again.
            skipButton?.visibility = View.GONE
        }
    }

    fun setActiveSkipMarker(activeSkipMarker: SkipMarker?) {
        if (activeSkipMarker == null) {
            skipButton?.visibility = View.GONE
        } else {
            // Other marker types keep the previous label text, yet the button is still shown.
            when (activeSkipMarker.skipMarkerType) {
                SkipMarker.Type.INTRO -> {
                    skipButton?.text = getTranslation(UiViewModel.UiTranslationViewModel.StringId.skipIntro)
                }
                SkipMarker.Type.CREDITS -> {
                    skipButton?.text = getTranslation(UiViewModel.UiTranslationViewModel.StringId.skipCredits)
                }
                else -> {
                }
            }
            skipButton?.visibility = View.VISIBLE
            // With a marker from 0 to 90000 ms active, a tap sends 90000.
            position = activeSkipMarker.endTimeMs
        }
    }
}
