/*
 * Keeps this view's horizontal translation at the current time's position in the EPG timeline.
 * setEpgManager must run before the view is attached, because onAttachedToWindow reads the
 * lateinit manager. While the view is attached, each emission of currentTimeState triggers tick,
 * which rebuilds translationX from the time offset and the manager's scroll. Between ticks, scroll
 * callbacks shift the view directly. setEpgData provides the time bounds, and until it is called
 * tick does nothing.
 */
package com.telrorix.vespergrid.epgview.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.epgview.EpgManager
import com.telrorix.vespergrid.epgview.EpgView
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.utils.Utils
import com.telrorix.vespergrid.epgview.utils.isRtl
import com.telrorix.vespergrid.epgview.utils.viewScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CurrentTimeIndicator(
    context: Context, attrs: AttributeSet?
) : View(context, attrs), EpgManager.OnScrollListener {

    private lateinit var epgManager: EpgManager

    private var startTime: Long? = null
    private var endTime: Long? = null

    /**
     * Cleared by setEpgData, so the end-of-EPG listener fires at most once for each data set.
     */
    private var approachingEpgEndListenerCalled = false
    var onTimeApproachingEpgEndListener: EpgView.OnTimeApproachingEpgEndListener? = null

    internal fun setEpgManager(manager: EpgManager) {
        this.epgManager = manager
        epgManager.addScrollListener(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            // The collection is tied to viewScope, and the value each emission carries is ignored.
            epgManager.currentTimeState.onEach {
                tick()
            }.launchIn(viewScope)
        }
    }

    fun setEpgData(epgData: EpgData) {
        approachingEpgEndListenerCalled = false
        endTime = epgData.epgEndTime
        startTime = epgData.epgStartTime
    }

    private fun tick() {
        // Both bounds must be set before the indicator moves or the listener fires.
        startTime?.run {
            endTime?.let { endTime ->
                if (!approachingEpgEndListenerCalled && onTimeApproachingEpgEndListener != null) {
                    // Notify once when the current time is within one hour of the EPG end
                    if (epgManager.currentTime + EpgViewConfig.approachingEpgEndThreshold > endTime) {
                        onTimeApproachingEpgEndListener?.onTimeApproachingEpgEnd()
                        approachingEpgEndListenerCalled = true
                    }
                }
                initScrollX(this)
            }
        }
    }

    private fun initScrollX(startTime: Long) {
        // The time since the EPG start, in pixels, minus the manager's scroll gives the on-screen
        // offset. For example, 500 px of elapsed time with scrollX 200 gives translationX 300.
        var scrollX = Utils.millisToPx(epgManager.currentTime - startTime, context)
        if (isRtl) {
            scrollX = -scrollX
        }
        translationX = (scrollX - epgManager.scrollX).toFloat()
    }

    override fun onScrollByX(dx: Int) {
        // Relative scrolls only shift the current offset. Absolute scrolls recompute it from the
        // start time.
        translationX -= dx
    }

    override fun onScrollToX(x: Int) {
        startTime?.let {
            initScrollX(it)
        }
    }
}
