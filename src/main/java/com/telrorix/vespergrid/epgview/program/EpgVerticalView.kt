/*
 * Shows an EPG as a vertical list built from EpgData as a flat list of category and channel items,
 * where each channel row holds an EpgRowView of programs. setEpgData diffs the new list against
 * the old one for inserts, removals and moves, while the adapter's items setter pushes fresh
 * programs straight into rows that are currently bound, tracked by channel id. All channel rows
 * share one pool of program item views and follow the horizontal scroll position kept in
 * EpgManager. setEpgManager and setEpgViewConfig must be called before the first row is created,
 * because row creation reads both lateinit fields.
 */
package com.telrorix.vespergrid.epgview.program

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.R
import com.telrorix.vespergrid.epgview.EpgManager
import com.telrorix.vespergrid.epgview.EpgView
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.data.EpgRowItemDiffCallback
import com.telrorix.vespergrid.epgview.utils.dpToPx
import com.telrorix.vespergrid.epgview.utils.getViewScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EpgVerticalView : RecyclerView {

    private val adapter: EpgVerticalAdapter
    private lateinit var epgManager: EpgManager
    private lateinit var epgViewConfig: EpgViewConfig
    /**
     * The click lambda reads this property at click time, so replacing it also affects rows that
     * are already bound.
     */
    var onItemClickListener: EpgView.OnItemClickedListener? = null

    // Shared across all rows so program item views can be reused between channels
    private val sharedPool = RecyclerView.RecycledViewPool()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        adapter = EpgVerticalAdapter()
        layoutManager = LinearLayoutManager(context)
        setAdapter(adapter)
        // Up to 20 idle program item views are kept for reuse across all channel rows.
        sharedPool.setMaxRecycledViews(EpgRowView.ITEM_VIEW_TYPE_PROGRAM, 20)
    }

    fun setEpgData(epgData: EpgData) {
        // This must be read before the assignment below, because the setter replaces it and the
        // diff needs both lists.
        val prevItems = adapter.items
        val newItems = epgData.buildSortedCategoriesAndChannelsItems()

        // The list is assigned before dispatching, so the notify calls see the new list. The
        // setter also refreshes programs on rows that are already bound.
        adapter.items = newItems

        DiffUtil.calculateDiff(EpgRowItemDiffCallback(prevItems, newItems))
            .dispatchUpdatesTo(object : ListUpdateCallback {
                override fun onInserted(position: Int, count: Int) {
                    adapter.notifyItemRangeInserted(position, count)
                }

                override fun onRemoved(position: Int, count: Int) {
                    adapter.notifyItemRangeRemoved(position, count)
                }

                override fun onMoved(fromPosition: Int, toPosition: Int) {
                    adapter.notifyItemMoved(fromPosition, toPosition)
                }

                // Content changes are not rebound here. Bound channel rows have already received
                // their new programs through the items setter.
                override fun onChanged(position: Int, count: Int, payload: Any?) {
                }
            })
    }

    override fun setLayoutDirection(layoutDirection: Int) {
        super.setLayoutDirection(layoutDirection)
        // Bound rows are updated directly. Rows created later take the direction in
        // onCreateViewHolder.
        adapter.updateRowLayoutDirection(layoutDirection)
    }

    internal fun setEpgManager(epgManager: EpgManager) {
        this.epgManager = epgManager
    }

    fun setEpgViewConfig(epgViewConfig: EpgViewConfig) {
        this.epgViewConfig = epgViewConfig
    }

    inner class EpgVerticalAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items: List<Any> = mutableListOf()
            set(value) {
                field = value

                // For example, if channel id 7 is bound, its row's programs are replaced in place.
                // Channels with no bound holder are skipped and get their programs on the next
                // bind.
                value.filterIsInstance<EpgData.EpgChannel>().forEach { channel ->
                    usingHolders[channel.id]?.epgRow?.updatePrograms(channel.programs)
                }
            }

        /**
         * Maps each channel id to the holder showing it. Entries are added on bind and removed on
         * recycle.
         */
        private val usingHolders = mutableMapOf<Int, EpgProgramsViewHolder>()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            return if (viewType == ITEM_VIEW_TYPE_CHANNEL) {
                val view = layoutInflater.inflate(R.layout.item_epg_row, parent, false)
                // Reading epgViewConfig throws if setEpgViewConfig has not run yet.
                view.setBackgroundColor(epgViewConfig.backgroundColor)
                EpgProgramsViewHolder(view).also {
                    it.epgRow.setRecycledViewPool(sharedPool)
                    it.epgRow.setLayoutDirection(layoutDirection)
                }
            } else {
                val view = layoutInflater.inflate(R.layout.item_epg_category_empty, parent, false)
                EpgCategoryEmptyViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            if (item is EpgData.EpgChannel) {
                if (holder is EpgProgramsViewHolder) {
                    holder.epgRow.setPrograms(item.programs)
                    // Moves the row to the shared horizontal scroll offset, so it lines up with
                    // the other channels.
                    holder.epgRow.onScrollToX(epgManager.scrollX)
                    holder.epgRow.setOnItemClickListener {
                        onItemClickListener?.onItemClicked(it)
                    }
                    // Registered so that later item updates and direction changes reach this row.
                    usingHolders[item.id] = holder
                }
            }
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            if (holder is EpgProgramsViewHolder) {
                // The height is collected in the view's scope, converted from dp to pixels and
                // reapplied as layout params on each emission.
                epgViewConfig.itemHeightState.onEach {
                    holder.itemView.layoutParams =
                        holder.itemView.layoutParams.apply { height = dpToPx(it) }
                }
                    .launchIn(holder.itemView.getViewScope())
            } else if (holder is EpgCategoryEmptyViewHolder) {
                epgViewConfig.categoryHeightState.onEach {
                    holder.itemView.layoutParams =
                        holder.itemView.layoutParams.apply { height = dpToPx(it) }
                }
                    .launchIn(holder.itemView.getViewScope())
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            // This is a linear search by value, because the map is keyed by channel id rather than
            // by holder.
            usingHolders.entries.find { it.value == holder }?.let {
                usingHolders.remove(it.key)
            }
        }

        fun updateRowLayoutDirection(layoutDirection: Int) {
            usingHolders.forEach {
                it.value.epgRow.setLayoutDirection(layoutDirection)
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            // Any item that is not a channel gets the category type and the empty category layout.
            return if (items[position] is EpgData.EpgChannel) {
                ITEM_VIEW_TYPE_CHANNEL
            } else {
                ITEM_VIEW_TYPE_CATEGORY
            }
        }
    }

    inner class EpgProgramsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val epgRow: EpgRowView = itemView.findViewById(R.id.epg_row_view)

        init {
            // Runs when the holder is constructed, so the manager and config must already be set
            // on the enclosing view.
            epgRow.setEpgManager(epgManager)
            epgRow.setEpgViewConfig(epgViewConfig)
        }
    }

    class EpgCategoryEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    companion object {
        private const val ITEM_VIEW_TYPE_CHANNEL = 10
        private const val ITEM_VIEW_TYPE_CATEGORY = 20
    }

}
