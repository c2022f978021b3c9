/*
 * Feeds every touch event into a GestureDetector whose callbacks are the overrides below. onDown
 * records the start point and decides whether the gesture may scroll horizontally, which is true
 * when it starts outside the channel column. While that holds, each event is mirrored to the
 * timeline, and the parent is barred from intercepting once sideways movement dominates. Press
 * feedback goes to the sub-view under the finger and is cancelled on scroll or ACTION_CANCEL. A
 * tap is finished either as a forwarded release or as a synthesized down/up pair.
 */
package com.telrorix.vespergrid.epgview

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.telrorix.vespergrid.epgview.timeline.EpgTimelineView

import kotlin.math.abs

/**
 * Custom touch routing for the grid: dispatches gestures to the appropriate sub-view, forwarding
 * horizontal movement to the timeline and simulating clicks on taps.
 */
class TouchEventHandler(
    private val epgView: View,
    private val daySelectorView: View,
    private val epgCornerView: View,
    private val timeLineView: EpgTimelineView,
    private val epgVerticalView: View,
    private val epgChannelView: View,
) : GestureDetector.SimpleOnGestureListener() {
    private var initialTouchY = 0f
    private var initialTouchX = 0f
    private var horizontalScrolling = false
    private var canScrollHorizontal = false

    private var isDaySelectorShowingPress = false
    private var isToNowShowingPress = false
    private var isEpgShowingPress = false
    private var isChannelShowingPress = false

    /**
     * With long-press off, a finger that is held still never turns into a long-press callback.
     */
    private val gestureDetector = GestureDetector(null, this).apply {
        setIsLongpressEnabled(false)
    }

    fun onTouchEvent(ev: MotionEvent): Boolean {
        // The detector runs first, so onDown has already set canScrollHorizontal before it is
        // checked for the down event itself.
        val handled = gestureDetector.onTouchEvent(ev)

        // Every event of a horizontally scrollable gesture, including DOWN and UP, reaches the
        // timeline in its own coordinates, so it can track drags and flings.
        if (canScrollHorizontal) dispatchTouchEventWithNewEvent(timeLineView, ev)

        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                if (canScrollHorizontal) {
                    // This is total displacement from the down point, not a per-event delta. For
                    // example, 40 px sideways and 10 px down gives 40 > 10, so the parent may no
                    // longer intercept.
                    val dx = abs(initialTouchX - ev.x)
                    val dy = abs(initialTouchY - ev.y)
                    if (dx > dy) epgView.parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Lifting the lock on UP lets the parent intercept the next gesture again.
                if (canScrollHorizontal) epgView.parent.requestDisallowInterceptTouchEvent(false)
            }
        }

        if (ev.actionMasked == MotionEvent.ACTION_CANCEL) onShowPressCancel(ev)

        return handled
    }

    override fun onDown(ev: MotionEvent): Boolean {
        initialTouchY = ev.y
        initialTouchX = ev.x
        horizontalScrolling = false

        isDaySelectorShowingPress = false
        isToNowShowingPress = false
        isEpgShowingPress = false
        isChannelShowingPress = false

        // In LTR the gesture qualifies when x is at least the channel column's width. For example,
        // with width 200, x 150 fails. In RTL it qualifies when x lies at or left of the column's
        // x.
        canScrollHorizontal = if (epgView.layoutDirection == View.LAYOUT_DIRECTION_RTL) ev.x <= epgChannelView.x else ev.x >= epgChannelView.width

        // Halts any running fling so the new finger catches the timeline.
        if (canScrollHorizontal) timeLineView.stopScroll()
        // Returning true is what keeps the detector delivering the later callbacks for this
        // gesture.
        return true
    }

    override fun onShowPress(ev: MotionEvent) {
        // When sub-views overlap, the first matching view wins, so this order sets the priority.
        // The flag records which view received the down event.
        if (inRangeOfView(daySelectorView, ev)) {
            isDaySelectorShowingPress = true
            dispatchTouchEventWithNewEvent(daySelectorView, ev)
        } else if (inRangeOfView(epgCornerView, ev)) {
            isToNowShowingPress = true
            dispatchTouchEventWithNewEvent(epgCornerView, ev)
        } else if (inRangeOfView(epgVerticalView, ev)) {
            isEpgShowingPress = true
            dispatchTouchEventWithNewEvent(epgVerticalView, ev)
        } else if (inRangeOfView(epgChannelView, ev)) {
            isChannelShowingPress = true
            dispatchTouchEventWithNewEvent(epgChannelView, ev)
        }
    }

    /**
     * Sends CANCEL only to views whose press was shown. Each flag is cleared so the cancel is
     * never sent twice.
     */
    private fun onShowPressCancel(ev: MotionEvent) {
        if (isDaySelectorShowingPress) {
            isDaySelectorShowingPress = false
            dispatchTouchEventWithNewEvent(daySelectorView, ev, MotionEvent.ACTION_CANCEL)
        }
        if (isToNowShowingPress) {
            isToNowShowingPress = false
            dispatchTouchEventWithNewEvent(epgCornerView, ev, MotionEvent.ACTION_CANCEL)
        }
        if (isEpgShowingPress) {
            isEpgShowingPress = false
            dispatchTouchEventWithNewEvent(epgVerticalView, ev, MotionEvent.ACTION_CANCEL)
        }
        if (isChannelShowingPress) {
            isChannelShowingPress = false
            dispatchTouchEventWithNewEvent(epgChannelView, ev, MotionEvent.ACTION_CANCEL)
        }
    }

    override fun onSingleTapUp(ev: MotionEvent): Boolean {
        if (inRangeOfView(daySelectorView, ev)) {
            // If the press was shown, the view already has the down event, so only this UP is
            // forwarded. A tap shorter than the show-press delay never reached the view, so a full
            // click is synthesized instead.
            if (isDaySelectorShowingPress) {
                isDaySelectorShowingPress = false
                dispatchTouchEventWithNewEvent(daySelectorView, ev)
            } else {
                simulateClick(daySelectorView, ev)
            }
        } else if (inRangeOfView(epgCornerView, ev)) {
            if (isToNowShowingPress) {
                isToNowShowingPress = false
                dispatchTouchEventWithNewEvent(epgCornerView, ev)
            } else {
                simulateClick(epgCornerView, ev)
            }
        } else if (inRangeOfView(epgVerticalView, ev)) {
            if (isEpgShowingPress) {
                isEpgShowingPress = false
                dispatchTouchEventWithNewEvent(epgVerticalView, ev)
            } else {
                simulateClick(epgVerticalView, ev)
            }
        } else if (inRangeOfView(epgChannelView, ev)) {
            if (isChannelShowingPress) {
                isChannelShowingPress = false
                dispatchTouchEventWithNewEvent(epgChannelView, ev)
            } else {
                simulateClick(epgChannelView, ev)
            }
        }
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        // Without a first event there is nothing to cancel against.
        if (e1 == null) return false
        // Any scroll means the gesture is not a tap, so pending pressed states are withdrawn.
        onShowPressCancel(e1)
        return true
    }

    companion object {
        /**
         * Compares the event against the view's position in its parent, with both edges included.
         * For example, x 0 and width 100 accepts ev.x from 0 to 100.
         */
        private fun inRangeOfView(view: View, ev: MotionEvent): Boolean {
            val l = view.x
            val r = l + view.width
            val t = view.y
            val b = t + view.height
            return ev.x in l..r && ev.y in t..b
        }

        private fun dispatchTouchEventWithNewEvent(
            view: View,
            ev: MotionEvent,
            action: Int = ev.action,
        ) {
            val event = obtainNewEvent(view, ev)
            // Overriding only the action, for example to CANCEL, keeps the copied times and
            // position.
            event.action = action
            view.dispatchTouchEvent(event)
            // The copy is recycled right after dispatch, so the target must not keep a reference
            // to it.
            event.recycle()
        }

        // Copies the event with its coordinates translated into the target view's space.
        private fun obtainNewEvent(view: View, ev: MotionEvent): MotionEvent {
            val newEvent = MotionEvent.obtain(ev)
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            // Screen coordinates minus the view's screen origin: raw x 500 with the view at 320
            // gives 180.
            newEvent.setLocation(ev.rawX - loc[0], ev.rawY - loc[1])
            return newEvent
        }

        private fun simulateClick(clickedView: View, parentEvent: MotionEvent) {
            val releaseEvent = obtainNewEvent(clickedView, parentEvent)
            releaseEvent.action = MotionEvent.ACTION_UP

            // Copying the release gives the down event the same position and timestamps.
            val downEvent = MotionEvent.obtain(releaseEvent)
            downEvent.action = MotionEvent.ACTION_DOWN

            // DOWN is dispatched before UP, the order a View needs in order to register a click.
            clickedView.dispatchTouchEvent(downEvent)
            downEvent.recycle()
            clickedView.dispatchTouchEvent(releaseEvent)
            releaseEvent.recycle()
        }
    }
}
