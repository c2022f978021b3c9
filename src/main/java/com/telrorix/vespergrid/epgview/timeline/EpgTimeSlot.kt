package com.telrorix.vespergrid.epgview.timeline

/** One label cell of the timeline, [com.telrorix.vespergrid.EpgViewConfig.timeSlotInterval] long. */
data class EpgTimeSlot(
    val startTime: Long,
)
