/*
 * Builds random sample EPG data for the grid. getEpgData creates channels whose programs run back
 * to back across roughly one day on each side of the current hour. It takes the overall window
 * from the first channel. extendEpgData widens an existing EpgData by one batch on both sides and
 * appends more random programs to each channel's two ends. Durations come from lists of minute
 * values, converted to milliseconds.
 */
package com.telrorix.vespergrid.epgview.data

import java.util.Calendar
import kotlin.random.Random

class EpgDataSource {
    companion object {
        /**
         * 24 hours in milliseconds, 86,400,000, which still fits in an Int.
         */
        const val BATCH_SIZE_MS = 24 * 60 * 60 * 1000 // 24 hours

        fun getEpgData(numberOfChannels: Int): EpgData {
            val channels = arrayListOf<EpgData.EpgChannel>()
            for (i in 0 until numberOfChannels) {
                channels.add(EpgData.EpgChannel(
                    id = i,
                    categoryId = i,
                    name = "Channel $i",
                    eventId = i,
                    imageUrl = "https://reactnative.dev/img/tiny_logo.png",
                    isLocked = false,
                    isFavourite = false,
                    programs = getPrograms(),
                ))
            }
            // The window comes from channel 0 only. Other channels start at their own random
            // offsets.
            val epgStartTime = channels.first().programs.first().startTime
            val epgEndTime = channels.first().programs.last().endTime
            return EpgData(
                categories = arrayListOf(),
                channels = channels,
                epgStartTime = epgStartTime,
                epgEndTime = epgEndTime,
            )
        }

        fun extendEpgData(epgData: EpgData): EpgData {
            // The window bounds are moved out by one batch each way.
            val newEpgData = epgData.deepCopy(
                epgStartTime = epgData.epgStartTime - BATCH_SIZE_MS,
                epgEndTime = epgData.epgEndTime + BATCH_SIZE_MS,
            )
            // The index is drawn from 0 until 3, so the durations are 15, 30 or 45 minutes.
            val durationList = listOf(15, 30, 45, 60)
            newEpgData.channels.forEach { channel ->
                var leftStartTime = channel.programs.first().startTime
                // The left target is one batch before this channel's current earliest program, not
                // the shifted window start.
                val epgStartTime = leftStartTime - BATCH_SIZE_MS
                while (true) {
                    val duration = durationList[Random.nextInt(0, 3)] * 60 * 1000
                    val program = EpgData.EpgProgram(
                        id = leftStartTime.toInt(),
                        sectionId = leftStartTime.toInt(),
                        title = "Title left",
                        startTime = leftStartTime - duration,
                        endTime = leftStartTime,
                        rating = "rating",
                        thumbnailUrl = "https://reactnative.dev/img/tiny_logo.png",
                        description = "description",
                        vodId = null,
                        live = null
                    )
                    // Prepending at index 0 keeps the list in ascending time order.
                    channel.programs.add(0, program)
                    leftStartTime = program.startTime
                    // The stop test reuses the current duration as a guess for the next one, so
                    // the earliest start can end up to 45 minutes after epgStartTime.
                    if (leftStartTime - duration <= epgStartTime) break
                }
                // This mirrors the left side, appending programs from the current latest end
                // toward one batch later.
                var rightStartTime = channel.programs.last().endTime
                val epgEndTime = rightStartTime + BATCH_SIZE_MS
                while (true) {
                    val duration = durationList[Random.nextInt(0, 3)] * 60 * 1000
                    val program = EpgData.EpgProgram(
                        id = rightStartTime.toInt(),
                        sectionId = rightStartTime.toInt(),
                        title = "Title right",
                        startTime = rightStartTime,
                        endTime = rightStartTime + duration,
                        rating = "rating",
                        thumbnailUrl = "https://reactnative.dev/img/tiny_logo.png",
                        description = "description",
                        vodId = null,
                        live = null
                    )
                    channel.programs.add(program)
                    rightStartTime = program.endTime
                    // For example, with 10 minutes left and a 15-minute duration, the loop stops,
                    // leaving that remainder uncovered.
                    if (rightStartTime + duration >= epgEndTime) break

                }
            }
            return newEpgData
        }

        private fun getPrograms() = arrayListOf<EpgData.EpgProgram>().apply {
            // The current time is truncated to the start of its hour, in local calendar fields.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MINUTE, 0)
            val epgStartTime = calendar.timeInMillis - BATCH_SIZE_MS
            val epgEndTime = calendar.timeInMillis + BATCH_SIZE_MS
            val offsetList = listOf(0, 15, 30, 45, 60)
            val durationList = listOf(15, 30, 45, 60)
            // The index runs from 0 until 4, so the first program starts 0, 15, 30 or 45 minutes
            // after the window start.
            var leftStartTime =
                epgStartTime + offsetList[Random.nextInt(0, 4)] * 60 * 1000
            while (true) {
                val duration = durationList[Random.nextInt(0, 3)] * 60 * 1000
                this.add(
                    EpgData.EpgProgram(
                        id = leftStartTime.toInt(),
                        sectionId = leftStartTime.toInt(),
                        title = "Title",
                        startTime = leftStartTime,
                        endTime = leftStartTime + duration,
                        rating = "rating",
                        thumbnailUrl = "https://reactnative.dev/img/tiny_logo.png",
                        description = "description",
                        vodId = null,
                        live = null
                    )
                )
                leftStartTime += duration
                // Programs stay contiguous, each starting at the previous end, until one more of
                // the same length would reach the end.
                if (leftStartTime + duration >= epgEndTime) break
            }
        }
    }
}
