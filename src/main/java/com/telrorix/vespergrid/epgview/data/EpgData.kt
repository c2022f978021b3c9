/*
 * Holds a program guide snapshot made of categories, channels with their programs, and the time
 * window they cover. Deep copies rebuild every list, so a copy's mutable fields can change without
 * touching the source, and the window bounds can be replaced while copying.
 * buildSortedCategoriesAndChannelsItems flattens categories and channels into one mixed list of
 * category headers, each followed by its channels.
 */
package com.telrorix.vespergrid.epgview.data

typealias EpgChannel = EpgData.EpgChannel
typealias EpgCategory = EpgData.EpgCategory
typealias EpgProgram = EpgData.EpgProgram

data class EpgData(
    val categories: ArrayList<EpgCategory>,
    val channels: ArrayList<EpgChannel>,
    val epgStartTime: Long,
    val epgEndTime: Long,
    ) {

    data class EpgChannel(
        val id: Int,
        val name: String,
        val eventId: Int,
        val categoryId: Int?,
        val imageUrl: String?,
        val isFavourite: Boolean,
        val isLocked: Boolean,
        val programs: ArrayList<EpgProgram>,
        var imageLoadError: Boolean = false,
    ){
        /**
         * Copies each program as well, so setting imageLoadError or a program's millisForWidth on
         * the copy leaves the source unchanged.
         */
        fun deepCopy() = EpgChannel(
            id,
            name,
            eventId,
            categoryId,
            imageUrl,
            isFavourite,
            isLocked,
            ArrayList(programs.map { it.deepCopy() }),
            imageLoadError,
        )
    }

    data class EpgCategory(
        val id: Int,
        val title: String,
    ) {
        fun deepCopy() = copy()
    }

    data class EpgProgram(
        val id: Int,
        val sectionId: Int,
        val title: String,
        val startTime: Long,
        val endTime: Long,
        val rating: String?,
        val thumbnailUrl: String?,
        val description: String?,
        val vodId: Int?,
        val live: Boolean?,
        val isPlaceholder: Boolean = false,
        val isEmpty: Boolean = false,
        var millisForWidth: Long = endTime - startTime,
    ) {
        fun deepCopy() =copy()
    }

    fun buildSortedCategoriesAndChannelsItems(): List<Any> {
        // With zero or one category no headers are inserted, and the channels list itself is
        // returned rather than a copy.
        if (categories.size <= 1) return channels

        val sortedList = mutableListOf<Any>()

        // Build a mutable map from categoryId to list of channels
        val categoryToChannelsMap = HashMap<Int?, MutableList<EpgChannel>>()
        // Each group keeps its channels in their original order, and channels with a null
        // categoryId share one group.
        channels.forEach { channel ->
            categoryToChannelsMap.getOrPut(channel.categoryId) { mutableListOf() }.add(channel)
        }

        // Use provided categories order
        categories.forEach { category ->
            categoryToChannelsMap.remove(category.id)?.let { channelsForCategory ->
                if (channelsForCategory.isNotEmpty()) {
                    // A category gets a header only when some channel carries its id, so
                    // categories with no channels are dropped.
                    sortedList.add(category)
                    sortedList.addAll(channelsForCategory)
                }
            }
        }

        // Add remaining channels not matching any category
        categoryToChannelsMap.values.forEach { orphanChannels ->
            sortedList.addAll(orphanChannels)
        }

        // Unmatched groups come last, in HashMap order. For example, categories [A] with channels
        // c1(A), c2(null), c3(A) give [A, c1, c3, c2].
        return sortedList
    }


    fun deepCopy(epgStartTime: Long = this.epgStartTime, epgEndTime: Long = this.epgEndTime) = EpgData(
        ArrayList(categories.map { it.deepCopy() }),
        ArrayList(channels.map { it.deepCopy() }),
        epgStartTime,
        epgEndTime,
    )

}
