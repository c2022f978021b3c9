/*
 * Converts time spans to grid pixels and back through the screen density and
 * EpgViewConfig.dpPerMinute, and adds small helpers for views, program labels, calendars and React
 * Native maps. The ReadableMap getters give null both for a missing key and for an explicit null
 * value.
 */
package com.telrorix.vespergrid.epgview.utils

import android.content.Context
import android.util.TypedValue
import android.view.View
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.epgview.data.EpgData
import com.facebook.react.bridge.ReadableMap
import java.util.Calendar
import java.util.Date

object Utils {
    /** Width in px of a [millis] long stretch of the grid ([EpgViewConfig.dpPerMinute]). */
    fun millisToPx(millis: Long, context: Context): Int =
        dpToPx(context, millis / 60_000f * EpgViewConfig.dpPerMinute)

    /** Inverse of [millisToPx]. */
    fun pxToMillis(px: Int, context: Context): Long =
        (px / context.resources.displayMetrics.density / EpgViewConfig.dpPerMinute * 60_000f).toLong()

    /**
     * toInt truncates toward zero. For example, 3 dp at density 1.5 is 4.5 px, which becomes 4.
     */
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}

fun View.dpToPx(dp: Float): Int = Utils.dpToPx(context, dp)

fun View.isRtl(): Boolean = layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * Formats the start and the end with the same format and joins them with " - ".
 */
fun EpgData.EpgProgram.durationStr(is24HourFormat: Boolean): String {
    val format = EpgViewConfig.createDateFormat(is24HourFormat)
    return "${format.format(Date(startTime))} - ${format.format(Date(endTime))}"
}

/**
 * Changes this calendar in place and returns it, keeping its date.
 */
fun Calendar.setToMidnight(): Calendar = apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

fun getDoubleOrNull(map: ReadableMap, key: String): Double? =
    if (map.hasKey(key) && !map.isNull(key)) map.getDouble(key) else null

fun getIntOrNull(map: ReadableMap, key: String): Int? =
    if (map.hasKey(key) && !map.isNull(key)) map.getInt(key) else null

fun getBooleanOrNull(map: ReadableMap, key: String): Boolean? =
    if (map.hasKey(key) && !map.isNull(key)) map.getBoolean(key) else null
