/*
 * Wraps one EpgView in a FrameLayout, built by every constructor through init, with its layout
 * direction taken from the React Native RTL setting. Calls pass straight through to the inner
 * view, and EPG data is normalized first. Each layout request also posts a manual measure and
 * layout pass.
 */
package com.telrorix.vespergrid

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.telrorix.vespergrid.epgview.EpgView
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.data.EpgDataNormalizer
import com.facebook.react.modules.i18nmanager.I18nUtil

class VesperGridView : FrameLayout {
    /**
     * Assigned in init, which each constructor calls, so it is set before any public method can
     * use it.
     */
    private lateinit var epgView: EpgView

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Public API
     */

    val epgViewConfig: EpgViewConfig
      get() = epgView.config

    fun setEpgData(epgData: EpgData) {
        epgView.setEpgData(EpgDataNormalizer.normalize(epgData))
    }

    fun scrollToNow() {
        epgView.scrollToNow();
    }
    fun scrollToTime(targetTime: Long) {
        epgView.scrollToTime(targetTime);
    }
    fun setEpgCallback(epgCallback: EpgView.EpgCallback) {
        epgView.setEpgCallback(epgCallback)
    }

    private fun init() {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        epgView = EpgView(context, null, 0)
        if (I18nUtil.getInstance().isRTL(context)) {
            epgView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            epgView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        addView(epgView)
    }

    /**
     * Measures with EXACTLY specs at the current width and height, then lays out at the current
     * bounds, so the size stays unchanged.
     */
    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Each call posts the runnable again, so several requests queue several passes on the UI
        // thread.
        post(measureAndLayout)
    }
}
