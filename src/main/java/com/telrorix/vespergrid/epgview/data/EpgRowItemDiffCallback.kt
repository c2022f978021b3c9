/*
 * Tells DiffUtil how to match rows in a mixed list of category and channel items, so a
 * RecyclerView adapter can apply minimal updates.
 */
package com.telrorix.vespergrid.epgview.data

import androidx.recyclerview.widget.DiffUtil

class EpgRowItemDiffCallback(
    private val oldItems: List<Any>,
    private val newItems: List<Any>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        // Identity is by id within the same type only. A category and a channel with equal ids, or
        // any other item type, never match.
        return when {
            oldItem is EpgData.EpgCategory && newItem is EpgData.EpgCategory -> oldItem.id == newItem.id
            oldItem is EpgData.EpgChannel && newItem is EpgData.EpgChannel -> oldItem.id == newItem.id
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        // Relies on equals, so data class items compare all their constructor properties,
        // including a channel's program list.
        return oldItem == newItem
    }
}
