/*
 * Shows one EPG day as formatted text between a previous-day arrow and a next-day arrow.
 * setEpgData works out the first and last midnights the data covers. It then shows today, or on
 * later calls re-shows the same day so that the arrow states follow the new range. Arrow clicks
 * step one day at a time, slide the text in the matching direction and notify
 * onEpgDayChangedListener. Calling setShowingDayTime directly does not notify the listener. In
 * RTL, the arrows' meanings and the slide direction are mirrored.
 */
package com.telrorix.vespergrid.epgview.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.TextSwitcher
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.R
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.utils.isRtl
import com.telrorix.vespergrid.epgview.utils.setToMidnight
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EpgDaySelector @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val arrowLeftView: View
    private val dayTextSwitcher: TextSwitcher
    private val arrowRightView: View

    private val dateFormat = SimpleDateFormat(EpgViewConfig.daySelectorTimeFormat, Locale.getDefault())

    private val dayStart: Calendar = Calendar.getInstance()
    private val dayEnd: Calendar = Calendar.getInstance()

    /**
     * A value of -1 means no day is shown yet. Clicks are ignored while it is negative, and
     * setEpgData then starts at the current day.
     */
    private var showingDayTime: Long = -1

    var onEpgDayChangedListener: OnEpgDayChangedListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_epg_day_selector, this, true)
        arrowLeftView = findViewById(R.id.arrow_left)
        dayTextSwitcher = findViewById(R.id.day_text)
        arrowRightView = findViewById(R.id.arrow_right)
        dayTextSwitcher.setFactory {
            LayoutInflater.from(context).inflate(R.layout.item_epg_day_text, dayTextSwitcher, false)
        }
        arrowLeftView.setOnClickListener {
            handleClickEvent(true)
        }
        arrowRightView.setOnClickListener {
            handleClickEvent(false)
        }
        // Both arrows stay disabled and dimmed until setShowingDayTime has compared a day against
        // the data range.
        arrowLeftView.isEnabled = false
        arrowLeftView.alpha = .4f
        arrowRightView.isEnabled = false
        arrowRightView.alpha = .4f
    }

    fun setEpgData(epgData: EpgData, currentTime: Long) {
        dayStart.timeInMillis = epgData.epgStartTime
        dayStart.setToMidnight()
        // Subtracting 1 ms keeps an end time that falls exactly on midnight in the previous day.
        // For example, data ending at 00:00 of day 3 makes day 2 the last selectable day.
        dayEnd.timeInMillis = epgData.epgEndTime - 1
        dayEnd.setToMidnight()

        if (showingDayTime == -1L) {
            val showingDay = Calendar.getInstance()
            showingDay.timeInMillis = currentTime
            setShowingDayTime(showingDay.setToMidnight().timeInMillis, false)
        } else {
            // same day again, so that the arrows follow the new first and last days
            val showingDay = showingDayTime
            // Cleared first so the equality check in setShowingDayTime does not return early, and
            // the arrows get refreshed.
            showingDayTime = -1
            setShowingDayTime(showingDay, false)
        }
    }

    fun setShowingDayTime(showingDayTime: Long, animated: Boolean = true) {
        // An unchanged day skips the text update and leaves the arrow states as they were.
        if (this.showingDayTime == showingDayTime) {
            return
        }
        if (animated) {
            // This is true when moving to an earlier day. The new text then enters from the left
            // and the old text exits to the right.
            val isToPre = this.showingDayTime > showingDayTime
            dayTextSwitcher.inAnimation = createAnimation(true, isToPre)
            dayTextSwitcher.outAnimation = createAnimation(false, isToPre)
            this.showingDayTime = showingDayTime
            dayTextSwitcher.setText(dateFormat.format(Date(showingDayTime)))
        } else {
            this.showingDayTime = showingDayTime
            dayTextSwitcher.setCurrentText(dateFormat.format(Date(showingDayTime)))
        }
        // All three values are midnights. The left arrow stays enabled only while the shown day is
        // after the first day, and the right arrow only while it is before the last day.
        var enabledArrowLeft = showingDayTime > dayStart.timeInMillis
        var enabledArrowRight = showingDayTime < dayEnd.timeInMillis
        if (isRtl) {
            // Swaps the two flags, because in RTL the left arrow leads to later days.
            enabledArrowLeft = enabledArrowRight.also {
                enabledArrowRight = enabledArrowLeft
            }
        }
        arrowLeftView.alpha = if (enabledArrowLeft) .8f else .4f
        arrowLeftView.isEnabled = enabledArrowLeft
        arrowRightView.alpha = if (enabledArrowRight) .8f else .4f
        arrowRightView.isEnabled = enabledArrowRight
    }

    private fun createAnimation(isEnter: Boolean, isToPre: Boolean): Animation {
        var fromX = 0f
        var toX = 0f
        if (isEnter) {
            // Offsets are fractions of the parent's width. An entering view starts one full width
            // to the side and slides to 0, and an exiting view slides from 0 to one width.
            fromX = if (isToPre) -1f else 1f
        } else {
            toX = if (isToPre) 1f else -1f
        }
        if (isRtl) {
            fromX = -fromX
            toX = -toX
        }
        val animation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT,
            toX, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f)
        animation.duration = 500
        return animation
    }

    private fun handleClickEvent(isLeftArrow: Boolean) {
        // Ignores clicks until setEpgData has set a day.
        if (showingDayTime < 0) {
            return
        }
        if (isLeftArrow) {
            // Disabled arrows can still receive clicks here, so the enabled state is checked
            // again.
            if (arrowLeftView.isEnabled) {
                if (isRtl) {
                    toNextDay()
                } else {
                    toPreDay()
                }
            }
        } else {
            if (arrowRightView.isEnabled) {
                if (isRtl) {
                    toPreDay()
                } else {
                    toNextDay()
                }
            }
        }
    }

    private fun toPreDay() {
        val cal = Calendar.getInstance()
        cal.timeInMillis = showingDayTime
        // DAY_OF_YEAR addition lets Calendar carry into the month and year, so stepping past 31
        // December reaches 1 January.
        cal.setToMidnight()
        cal.add(Calendar.DAY_OF_YEAR, -1)
        val time = cal.timeInMillis
        setShowingDayTime(time)
        // The listener receives the new day's midnight, in milliseconds.
        onEpgDayChangedListener?.onDayChanged(time)
    }

    private fun toNextDay() {
        val cal = Calendar.getInstance()
        cal.timeInMillis = showingDayTime
        cal.setToMidnight()
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val time = cal.timeInMillis
        setShowingDayTime(time)
        onEpgDayChangedListener?.onDayChanged(time)
    }

    interface OnEpgDayChangedListener {
        fun onDayChanged(dayTime: Long)
    }
}
