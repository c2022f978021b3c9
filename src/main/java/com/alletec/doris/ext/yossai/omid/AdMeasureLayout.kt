package com.alletec.doris.ext.yossai.omid

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * An empty layout laid over the whole ad container. It takes no input and draws nothing; it measures the ad
 * view area and tells its [Callback] when the configuration (orientation) of the screen changes.
 */
@SuppressLint("ViewConstructor")
class AdMeasureLayout(context: Context, private val callback: Callback) : FrameLayout(context) {

    interface Callback {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        callback.onConfigurationChanged(newConfig)
    }

    companion object {
        /** Adds a new [AdMeasureLayout] reporting to [callback] over the whole of [parent]. */
        fun attachToParent(parent: ViewGroup, callback: Callback): AdMeasureLayout {
            val layout = AdMeasureLayout(parent.context, callback)
            parent.addView(
                layout,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            return layout
        }
    }
}
