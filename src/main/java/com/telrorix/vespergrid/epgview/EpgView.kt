/*
 * Builds the EPG grid from a layout and gives its parts one shared EpgManager and one
 * EpgViewConfig. setEpgData hands the data to the timeline, channel column, rows, now line and day
 * selector, then scrolls. It goes to now on the first data and otherwise back to the time that was
 * at the start edge. Scrolls return from the manager to onGridScrolled, which asks for history
 * near the start and reports a change of the shown day. While the view is attached, the manager
 * ticks and config flows resize and recolour the parts.
 */
package com.telrorix.vespergrid.epgview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.R
import com.telrorix.vespergrid.epgview.channel.EpgChannelView
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.data.EpgDataNormalizer
import com.telrorix.vespergrid.epgview.program.EpgVerticalView
import com.telrorix.vespergrid.epgview.timeline.CurrentTimeIndicator
import com.telrorix.vespergrid.epgview.timeline.EpgDaySelector
import com.telrorix.vespergrid.epgview.timeline.EpgTimeSlot
import com.telrorix.vespergrid.epgview.timeline.EpgTimelineView
import com.telrorix.vespergrid.epgview.utils.Utils
import com.telrorix.vespergrid.epgview.utils.dpToPx
import com.telrorix.vespergrid.epgview.utils.isRtl
import com.telrorix.vespergrid.epgview.utils.setToMidnight
import com.telrorix.vespergrid.epgview.utils.viewScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max

/**
 * The EPG grid: day selector and timeline on top, the channel column at the start side, the program
 * rows beside it and the now line over them. Only the timeline scrolls by touch; [EpgManager] carries
 * its scroll to the rows and the now line.
 */
class EpgView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr), EpgManager.OnScrollListener {

    interface OnItemClickedListener {
        fun onItemClicked(program: EpgData.EpgProgram)
    }

    interface OnChannelClickedListener {
        fun onChannelClicked(channel: EpgData.EpgChannel)
    }

    interface OnChannelLongClickedListener {
        fun onChannelLongClicked(channel: EpgData.EpgChannel)
    }

    interface OnTimeApproachingEpgEndListener {
        fun onTimeApproachingEpgEnd()
    }

    /**
     * The host's single callback. The child listeners below forward clicks and the end-of-EPG
     * signal to it, and grid scrolls drive the history and day calls.
     */
    interface EpgCallback : OnItemClickedListener, OnChannelClickedListener,
        OnChannelLongClickedListener, OnTimeApproachingEpgEndListener {
        fun onHistoryEpgNeedShown()
        fun onShowingDayChanged(time: Long)
        fun onRequestPage(epgTimeSlot: EpgTimeSlot)
    }

    /**
     * One config shared by every part; its state flows are collected only from onAttachedToWindow
     * onward.
     */
    val config = EpgViewConfig()
    private val epgManager = EpgManager()

    private val daySelector: EpgDaySelector
    private val epgCornerView: TextView
    private val timelineView: EpgTimelineView
    private val epgChannelView: EpgChannelView
    private val epgVerticalView: EpgVerticalView
    private val currentTimeIndicator: CurrentTimeIndicator
    private val touchEventHandler: TouchEventHandler

    private var epgCallback: EpgCallback? = null
    private var epgData: EpgData? = null
    /**
     * Local midnight in ms of the day in view, or -1 before any data; onGridScrolled reports the
     * day only when it differs from this.
     */
    private var showingDay = -1L
    /**
     * A latch that makes onHistoryEpgNeedShown fire once per approach to the start; it clears once
     * the scroll moves past the threshold.
     */
    private var historyRequested = false

    /**
     * Kept in a field so that detach removes the same instance that attach added.
     */
    private val stickyTimeLineListener = ViewTreeObserver.OnScrollChangedListener { updateStickyTimeLine() }

    init {
        LayoutInflater.from(context).inflate(R.layout.grid_epg_view, this, true)
        daySelector = findViewById(R.id.grid_epg_day_selector)
        epgCornerView = findViewById(R.id.grid_epg_corner)
        timelineView = findViewById(R.id.grid_epg_timeline)
        epgChannelView = findViewById(R.id.grid_epg_channel)
        epgVerticalView = findViewById(R.id.grid_epg_vertical)
        currentTimeIndicator = findViewById(R.id.grid_current_time_indicator)

        epgVerticalView.setEpgManager(epgManager)
        epgVerticalView.setEpgViewConfig(config)
        epgChannelView.setEpgViewConfig(config)
        currentTimeIndicator.setEpgManager(epgManager)
        timelineView.setEpgManager(epgManager)
        timelineView.setEpgViewConfig(config)
        epgManager.addScrollListener(this)

        epgVerticalView.onItemClickListener = object : OnItemClickedListener {
            override fun onItemClicked(program: EpgData.EpgProgram) {
                epgCallback?.onItemClicked(program)
            }
        }
        epgChannelView.onChannelClickListener = object : OnChannelClickedListener {
            override fun onChannelClicked(channel: EpgData.EpgChannel) {
                epgCallback?.onChannelClicked(channel)
            }
        }
        epgChannelView.onChannelLongClickListener = object : OnChannelLongClickedListener {
            override fun onChannelLongClicked(channel: EpgData.EpgChannel) {
                epgCallback?.onChannelLongClicked(channel)
            }
        }
        currentTimeIndicator.onTimeApproachingEpgEndListener = object : OnTimeApproachingEpgEndListener {
            override fun onTimeApproachingEpgEnd() {
                epgCallback?.onTimeApproachingEpgEnd()
            }
        }
        // A pick sets showingDay before scrolling, so onGridScrolled compares the new position
        // with the picked day, not the previous one.
        daySelector.onEpgDayChangedListener = object : EpgDaySelector.OnEpgDayChangedListener {
            override fun onDayChanged(dayTime: Long) {
                showingDay = dayTime
                scrollToTime(dayTime)
                epgCallback?.onShowingDayChanged(dayTime)
            }
        }
        // The corner cell acts as a back-to-now button; showBackToNowState switches it between
        // visible and invisible.
        epgCornerView.setOnClickListener { scrollToNow() }
        // the grid's width is known only after layout: put the shown time in range again then
        timelineView.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft && epgData != null) post { scrollToTime(shownTime()) }
        }

        touchEventHandler = TouchEventHandler(
            this, daySelector, epgCornerView, timelineView, epgVerticalView, epgChannelView
        )
    }

    fun setEpgCallback(epgCallback: EpgCallback) {
        this.epgCallback = epgCallback
    }

    /**
     * Example: if the start edge showed 14:00, new data with an earlier epgStartTime still brings
     * 14:00 back to the edge. This works because the old time is read as an absolute time before
     * the swap.
     */
    fun setEpgData(epgData: EpgData) {
        val shownTime = if (this.epgData != null) shownTime() else null
        this.epgData = epgData
        timelineView.setTimeSlots(EpgDataNormalizer.getTimeSlots(epgData))
        epgChannelView.setEpgData(epgData)
        epgVerticalView.setEpgData(epgData)
        currentTimeIndicator.setEpgData(epgData)
        daySelector.setEpgData(epgData, epgManager.currentTime)
        if (shownTime == null) {
            showingDay = midnight(epgManager.currentTime)
            scrollToNow()
        } else {
            scrollToTime(shownTime)
        }
    }

    /** Brings the start of the current time slot to the start edge of the grid. */
    fun scrollToNow() {
        val now = epgManager.currentTime
        // Drops the remainder past whole intervals counted from the epoch. With a 1,800,000 ms
        // interval, a time 600,000 ms past a boundary moves back 600,000 ms.
        scrollToTime(now - now % EpgViewConfig.timeSlotInterval)
    }

    /** Brings [targetTime] (ms) to the start edge of the grid, as far as the grid reaches. */
    fun scrollToTime(targetTime: Long) {
        // Without data there is no time origin, so the call is ignored.
        val data = epgData ?: return
        val totalWidth = Utils.millisToPx(data.epgEndTime - data.epgStartTime, context)
        // Clamped to [0, totalWidth minus the visible width]. With a 10,000 px grid and a 1,000 px
        // timeline, a target past 9,000 px stops at 9,000, and a target before epgStartTime stops
        // at 0.
        var x = Utils.millisToPx(targetTime - data.epgStartTime, context)
            .coerceIn(0, max(0, totalWidth - timelineView.width))
        // In RTL the manager's x is negative, which is why shownTime and the rows take its
        // absolute value.
        if (isRtl) x = -x
        epgManager.resetScrollX(x)
    }

    /**
     * The time at the start edge: the data start plus the scrolled distance in ms, with 0 as the
     * origin before any data.
     */
    private fun shownTime(): Long =
        (epgData?.epgStartTime ?: 0L) + Utils.pxToMillis(abs(epgManager.scrollX), context)

    /**
     * Both kinds of scroll run the same check, since only the resulting scrollX matters.
     */
    override fun onScrollByX(dx: Int) = onGridScrolled()

    override fun onScrollToX(x: Int) = onGridScrolled()

    /**
     * Example: if the threshold converts to 100 px, reaching 80 px asks for history once, and
     * going out to 200 px clears the latch so the next approach asks again. The day is the
     * midnight of the start-edge time, so it changes when that edge crosses midnight.
     */
    private fun onGridScrolled() {
        if (epgData == null) return
        if (abs(epgManager.scrollX) < dpToPx(EpgViewConfig.showHistoryEpgThresholdDp)) {
            if (!historyRequested) {
                historyRequested = true
                epgCallback?.onHistoryEpgNeedShown()
            }
        } else {
            historyRequested = false
        }
        val day = midnight(shownTime())
        if (day != showingDay) {
            showingDay = day
            daySelector.setShowingDayTime(day)
            epgCallback?.onShowingDayChanged(day)
        }
    }

    private fun midnight(time: Long): Long =
        Calendar.getInstance().apply { timeInMillis = time }.setToMidnight().timeInMillis

    /**
     * The tick and the scroll observer exist only while the view is attached; onDetachedFromWindow
     * undoes both.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        epgManager.startTick()
        viewTreeObserver.addOnScrollChangedListener(stickyTimeLineListener)
        val scope = viewScope
        // A change in any of the four sizes re-runs applySizes, which reads every size itself, so
        // the combined values are ignored.
        combine(
            config.daySelectorHeightState, config.timeLineHeightState,
            config.channelWidthState, config.channelLeftPaddingState,
        ) { _, _, _, _ -> }.onEach { applySizes() }.launchIn(scope)
        config.backgroundColorState.onEach { color ->
            listOf(daySelector, epgCornerView, timelineView, epgChannelView).forEach { it.setBackgroundColor(color) }
        }.launchIn(scope)
        config.liveNowColorState.onEach { currentTimeIndicator.setBackgroundColor(it) }.launchIn(scope)
        config.primaryColorState.onEach { epgCornerView.setTextColor(it) }.launchIn(scope)
        config.showBackToNowState.onEach { epgCornerView.visibility = if (it) View.VISIBLE else View.INVISIBLE }
            .launchIn(scope)
        // Rebinds every timeline cell, so any cell text that depends on the hour format is
        // rebuilt.
        config.is24HourFormatState.onEach { timelineView.adapter?.notifyDataSetChanged() }.launchIn(scope)
        // A change to either sticky setting recomputes the offset at once instead of waiting for a
        // scroll.
        combine(config.stickyTimeLineEnabledState, config.stickyTimeLineOffsetState) { _, _ -> }
            .onEach { updateStickyTimeLine() }.launchIn(scope)
    }

    override fun onDetachedFromWindow() {
        epgManager.stopTick()
        viewTreeObserver.removeOnScrollChangedListener(stickyTimeLineListener)
        super.onDetachedFromWindow()
    }

    /**
     * Every part is placed by margins in this frame. The header heights push the lower parts down,
     * and the channel column, padding included, pushes the timeline, rows and now line sideways.
     * Example: a 40 dp day selector, a 30 dp timeline and a 100 dp channel column with 10 dp
     * padding put the rows 70 dp from the top and 110 dp from the start.
     */
    private fun applySizes() {
        val daySelectorHeight = dpToPx(config.daySelectorHeight)
        val timeLineHeight = dpToPx(config.timeLineHeight)
        val channelPadding = dpToPx(config.channelLeftPaddingState.value)
        val channelWidth = dpToPx(config.channelWidthState.value) + channelPadding
        daySelector.updateLayoutParams<LayoutParams> { height = daySelectorHeight }
        epgCornerView.updateLayoutParams<LayoutParams> {
            topMargin = daySelectorHeight
            width = channelWidth
            height = timeLineHeight
        }
        timelineView.updateLayoutParams<LayoutParams> {
            topMargin = daySelectorHeight
            marginStart = channelWidth
            height = timeLineHeight
        }
        epgChannelView.updateLayoutParams<LayoutParams> {
            topMargin = daySelectorHeight + timeLineHeight
            width = channelWidth
        }
        epgChannelView.setPaddingRelative(channelPadding, 0, 0, 0)
        epgVerticalView.updateLayoutParams<LayoutParams> {
            topMargin = daySelectorHeight + timeLineHeight
            marginStart = channelWidth
        }
        currentTimeIndicator.updateLayoutParams<LayoutParams> {
            topMargin = daySelectorHeight + timeLineHeight
            marginStart = channelWidth
        }
    }

    /**
     * Keeps the day selector and the timeline at [EpgViewConfig.stickyTimeLineOffset] px below the top
     * of the scroll view holding the grid while the grid's top is scrolled above it.
     */
    private fun updateStickyTimeLine() {
        var offset = 0
        // The nearest ScrollView ancestor; with none, or with the feature off, the offset stays 0
        // and the header goes back to its place.
        val scrollParent = generateSequence(parent) { it.parent }.firstOrNull { it is ScrollView } as? View
        if (config.isStickyTimeLineEnabled && scrollParent != null) {
            val location = IntArray(2)
            getLocationInWindow(location)
            val top = location[1]
            scrollParent.getLocationInWindow(location)
            val headerHeight = timelineView.bottom - daySelector.top
            // Example: with offset 0, a grid top 300 px above the scroll view's top gives 300, and
            // a top below it gives a negative value that is clamped to 0. The upper bound keeps
            // the header from passing the grid's bottom.
            offset = (config.stickyTimeLineOffset - (top - location[1]))
                .coerceIn(0, max(0, height - headerHeight))
        }
        listOf(daySelector, epgCornerView, timelineView).forEach { it.translationY = offset.toFloat() }
    }

    /**
     * Returning true takes each gesture from the children from its first event on, so they get no
     * touch events directly.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = touchEventHandler.onTouchEvent(event)
}
