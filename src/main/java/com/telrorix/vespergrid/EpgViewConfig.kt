/*
 * Holds the programme grid's display settings, with each setting in its own MutableStateFlow so
 * that code collecting a flow sees changes as they are set. Plain getters return each flow's
 * current value for callers that only need a one-off read. The companion object holds fixed timing
 * and scale constants and picks the clock pattern for the 12- or 24-hour setting.
 */
package com.telrorix.vespergrid

import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Because copy() is shallow, a copy shares these same flow objects, so setting a value through the
 * copy also changes this instance.
 */
data class EpgViewConfig (
    val stickyTimeLineEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val stickyTimeLineOffsetState: MutableStateFlow<Int> = MutableStateFlow(0),
    val cellDimmingEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val stickyProgramEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(false),
    val showBackToNowState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val showContentRatingState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val showPlayIconState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val programPlaybackEnabledState: MutableStateFlow<Boolean> = MutableStateFlow(true),
    val timeLineHeightState: MutableStateFlow<Float> = MutableStateFlow(45f),
    val daySelectorHeightState: MutableStateFlow<Float> = MutableStateFlow(45f),
    val categoryHeightState: MutableStateFlow<Float> = MutableStateFlow(40f),
    val channelWidthState: MutableStateFlow<Float> = MutableStateFlow(95f),
    val channelLeftPaddingState: MutableStateFlow<Float> = MutableStateFlow(20f),
    val itemHeightState: MutableStateFlow<Float> = MutableStateFlow(60f),
    val primaryColorState: MutableStateFlow<Int> = MutableStateFlow(Color.parseColor("#FF369fd8")),
    val liveNowColorState: MutableStateFlow<Int> = MutableStateFlow(Color.parseColor("#FFFF0D0E")),
    val backgroundColorState: MutableStateFlow<Int> = MutableStateFlow(Color.parseColor("#FF171717")),

    val is24HourFormatState: MutableStateFlow<Boolean> = MutableStateFlow(true),
) {
    // Each getter reads the flow again on every call and caches nothing, so it always returns the
    // most recently set value.
    val isStickyTimeLineEnabled: Boolean
        get() = stickyTimeLineEnabledState.value

    val stickyTimeLineOffset: Int
        get() = stickyTimeLineOffsetState.value

    val stickyProgramEnabled: Boolean
        get() = stickyProgramEnabledState.value

    val cellDimmingEnabled: Boolean
        get() = cellDimmingEnabledState.value

    val showBackToNow: Boolean
        get() = showBackToNowState.value

    val showContentRating: Boolean
        get() = showContentRatingState.value

    val showPlayIcon: Boolean
        get() = showPlayIconState.value

    val programPlaybackEnabled: Boolean
        get() = programPlaybackEnabledState.value

    val timeLineHeight: Float
        get() = timeLineHeightState.value

    val daySelectorHeight: Float
        get() = daySelectorHeightState.value

    val categoryHeight: Float
        get() = categoryHeightState.value

    val primaryColor: Int
        get() = primaryColorState.value

    val liveNowColor: Int
        get() = liveNowColorState.value

    val backgroundColor: Int
        get() = backgroundColorState.value

    val is24HourFormat: Boolean
        get() = is24HourFormatState.value

    companion object {
        /**
         * 1 × 60 × 60 × 1000 = 3,600,000 ms, held as a Long.
         */
        const val approachingEpgEndThreshold = 1 * 60 * 60 * 1000L // 1 hour
        /**
         * At 4 per minute, one 30-minute time slot spans 120 units of width.
         */
        const val dpPerMinute = 4f
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, so a day holds 48 slots.
         */
        const val timeSlotInterval: Long = 30 * 60 * 1000L // 30 minutes

        /**
         * This is an Int equal to 86,400,000, unlike the Long constants above.
         */
        const val oneDayMillis = 24 * 60 * 60 * 1000

        const val timeFormat24Hour = "HH:mm"
        /**
         * hh runs from 01 to 12 and a adds the AM/PM marker, so 13:05 shows as 01:05 PM.
         */
        const val timeFormat12Hour = "hh:mm a"
        /**
         * This formats a date as, for example, "Mon, 3 Jun".
         */
        const val daySelectorTimeFormat = "EEE, d MMM"

        /**
         * Each call builds a new formatter with the locale that is the default at call time.
         */
        fun createDateFormat(is24HourFormat: Boolean): SimpleDateFormat {
            return SimpleDateFormat(getTimeFormatStr(is24HourFormat), Locale.getDefault())
        }

        fun getTimeFormatStr(is24HourFormat: Boolean): String {
            return if (is24HourFormat) timeFormat24Hour else timeFormat12Hour
        }
        const val showHistoryEpgThresholdDp = 20f
    }
}
