/*
 * Reshapes EPG data so every channel's programs exactly cover a window whose start is rounded down
 * and end rounded up to 30-minute boundaries. normalize computes that window, then
 * normalizeChannel edits each channel's program list in place: programs wholly outside the window
 * are dropped, gaps at either edge are padded with placeholder programs, and overhanging edge
 * programs get a shortened display width. getTimeSlots then cuts a window into consecutive slot
 * start times.
 */
package com.telrorix.vespergrid.epgview.data

import com.telrorix.vespergrid.epgview.timeline.EpgTimeSlot

object EpgDataNormalizer {
    /**
     * 30 minutes in milliseconds, 1,800,000, used both as the rounding unit and as the slot
     * length.
     */
    private const val TIME_SLOT_TO_MS = 30 * 60 * 1000L // 30 mins

    fun getTimeSlots(
        epgData: EpgData,
    ) = mutableListOf<EpgTimeSlot>().apply {
        var startTime = epgData.epgStartTime
        val endTime = epgData.epgEndTime
        // A do-while always yields at least one slot, even when start is not before end. With
        // start 0 and end 3,600,000 it gives slots at 0 and 1,800,000.
        do {
            add(
                EpgTimeSlot(startTime = startTime)
            )
            startTime += TIME_SLOT_TO_MS
        } while (startTime < endTime)
    }

    fun normalize(
        epgData: EpgData,
    ): EpgData {
        // round the start down and the end up to a time slot boundary
        val adjustedEpgStartTime = (epgData.epgStartTime / TIME_SLOT_TO_MS) * TIME_SLOT_TO_MS
        // An end of 11:10 has a 10-minute remainder, so 11:10 - 10 min + 30 min gives 11:30. Exact
        // boundaries are kept as they are.
        val remainder = epgData.epgEndTime % TIME_SLOT_TO_MS
        val adjustedEpgEndTime = (
            if (remainder != 0L) {
                epgData.epgEndTime - remainder + TIME_SLOT_TO_MS
            } else {
                epgData.epgEndTime
            }
        )
        // Channels are mutated in place, so the copy returned below, being a shallow data class
        // copy, shares these edited channel lists.
        epgData.channels.forEach { channel ->
            normalizeChannel(
                channel = channel,
                adjustedEpgStartTime = adjustedEpgStartTime,
                adjustedEpgEndTime = adjustedEpgEndTime,
            )
        }
        return epgData.copy(
            epgStartTime = adjustedEpgStartTime,
            epgEndTime = adjustedEpgEndTime,
        )
    }

    private fun normalizeChannel(
        channel: EpgData.EpgChannel,
        adjustedEpgStartTime: Long,
        adjustedEpgEndTime: Long,
    ) {
        // Later steps treat first() and last() as the earliest and latest programs, so they rely
        // on the list being in time order.
        channel.programs.removeAll { it.endTime <= adjustedEpgStartTime }
        channel.programs.removeAll { it.startTime >= adjustedEpgEndTime }

        // A channel with nothing left in the window still gets one placeholder spanning it, so no
        // row is empty.
        if (channel.programs.isEmpty()) {
            channel.programs.add(
                createEmptyEpgProgram(
                    startTime = adjustedEpgStartTime,
                    endTime = adjustedEpgEndTime,
                )
            )
            return
        }

        // fill the gap before the first program, or trim it if it starts before the epg start time
        val firstProgram = channel.programs.first()
        val firstProgramStartTime = firstProgram.startTime
        if (firstProgramStartTime > adjustedEpgStartTime) {
            channel.programs.add(
                index = 0,
                element = createEmptyEpgProgram(
                    startTime = adjustedEpgStartTime,
                    endTime = firstProgramStartTime,
                )
            )
        } else if (firstProgramStartTime < adjustedEpgStartTime) {
            // Only the display width is shortened. startTime keeps its original, earlier value.
            channel.programs[0] = firstProgram.copy(
                millisForWidth = firstProgram.endTime - adjustedEpgStartTime
            )
        }

        // fill the gap after the last program, or trim it if it ends after the epg end time
        val lastProgram = channel.programs.last()
        val lastProgramEndTime = lastProgram.endTime
        if (lastProgramEndTime < adjustedEpgEndTime) {
            channel.programs.add(
                createEmptyEpgProgram(
                    startTime = lastProgramEndTime,
                    endTime = adjustedEpgEndTime,
                )
            )
        } else if (lastProgramEndTime > adjustedEpgEndTime) {
            // As above, the end overhang is cut only from millisForWidth.
            channel.programs[channel.programs.size - 1] = lastProgram.copy(
                millisForWidth = adjustedEpgEndTime - lastProgram.startTime
            )
        }
    }

    /**
     * id -1, an empty title and isEmpty = true mark a gap filler rather than a real program.
     */
    private fun createEmptyEpgProgram(
        startTime: Long,
        endTime: Long,
    ) = EpgData.EpgProgram(
        id = -1,
        sectionId = -1,
        title = "",
        startTime = startTime,
        endTime = endTime,
        rating = null,
        thumbnailUrl = null,
        description = null,
        vodId = null,
        live = null,
        isEmpty = true,
    )
}
