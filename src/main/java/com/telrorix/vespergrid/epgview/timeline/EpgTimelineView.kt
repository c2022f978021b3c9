/*
 * Shows the time-slot labels as a horizontal RecyclerView and drives the grid's horizontal
 * scrolling. Every non-zero touch scroll step is passed to EpgManager, while jumps come back
 * through onScrollToX, which turns an absolute x into a slot position and offset. setEpgManager
 * must run before the first scroll and setEpgViewConfig before the first bind, because both fields
 * are lateinit and are read by the scroll callback and onBindViewHolder. Each label is exactly one
 * interval wide, the same width onScrollToX divides by.
 */
package com.telrorix.vespergrid.epgview.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.R
import com.telrorix.vespergrid.epgview.EpgManager
import com.telrorix.vespergrid.epgview.utils.Utils
import java.util.Date
import kotlin.math.abs

/**
 * The row of time labels above the grid. It is the one view that scrolls horizontally by touch: each of
 * its scroll steps goes to [EpgManager.onScrolled], which moves the program rows and the now line.
 */
class EpgTimelineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), EpgManager.OnScrollListener {

    private val adapter = EpgTimelineAdapter()
    private val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private lateinit var epgManager: EpgManager
    private lateinit var epgViewConfig: EpgViewConfig

    init {
        layoutManager = linearLayoutManager
        setAdapter(adapter)
        itemAnimator = null
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView also reports zero-distance calls after layout passes, so only real
                // horizontal movement is forwarded.
                if (dx != 0) epgManager.onScrolled(dx)
            }
        })
    }

    internal fun setEpgManager(epgManager: EpgManager) {
        this.epgManager = epgManager
        epgManager.addScrollListener(this)
    }

    fun setEpgViewConfig(epgViewConfig: EpgViewConfig) {
        this.epgViewConfig = epgViewConfig
    }

    fun setTimeSlots(timeSlots: List<EpgTimeSlot>) {
        adapter.items = timeSlots
        adapter.notifyDataSetChanged()
    }

    // This view is where scrolling by touch starts: only jumps come back to it.
    override fun onScrollByX(dx: Int) {}

    override fun onScrollToX(x: Int) {
        val slotWidth = Utils.millisToPx(EpgViewConfig.timeSlotInterval, context)
        val px = abs(x)
        // For example, with a 300 px slot and x = 1050, the view shows slot 3 with its first 150
        // px past the leading edge. A negative x lands where its absolute value does.
        linearLayoutManager.scrollToPositionWithOffset(px / slotWidth, -(px % slotWidth))
    }

    inner class EpgTimelineAdapter : Adapter<EpgTimeSlotViewHolder>() {
        var items: List<EpgTimeSlot> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgTimeSlotViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_epg_time_slot, parent, false)
            view.layoutParams.width = Utils.millisToPx(EpgViewConfig.timeSlotInterval, parent.context)
            return EpgTimeSlotViewHolder(view)
        }

        override fun onBindViewHolder(holder: EpgTimeSlotViewHolder, position: Int) {
            // A new formatter is made for each bind, in 24- or 12-hour form as the config says,
            // and applied to the slot's start time in epoch milliseconds.
            holder.textView.text = EpgViewConfig.createDateFormat(epgViewConfig.is24HourFormat)
                .format(Date(items[position].startTime))
        }

        override fun getItemCount(): Int = items.size
    }

    class EpgTimeSlotViewHolder(itemView: View) : ViewHolder(itemView) {
        val textView: TextView = itemView as TextView
    }
}
