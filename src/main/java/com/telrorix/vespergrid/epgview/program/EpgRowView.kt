/*
 * Lays out one channel's programs in a horizontal RecyclerView. Each cell is millisForWidth wide
 * in px, with a start margin for any gap after the previous program. A manager scroll event moves
 * the row either by a pixel delta or to an absolute x, which onScrollToX turns into an item and an
 * offset. setEpgManager and setEpgViewConfig must run before binding or attach, because both
 * lateinit fields are read there.
 */
package com.telrorix.vespergrid.epgview.program

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.R
import com.telrorix.vespergrid.epgview.EpgManager
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.utils.Utils
import com.telrorix.vespergrid.epgview.utils.viewScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.math.abs

/**
 * One channel's row of [EpgProgramView] cells, each as wide as its program lasts. It does not scroll by
 * touch: it follows [EpgManager]'s scroll events.
 */
class EpgRowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), EpgManager.OnScrollListener {

    private val adapter = EpgRowAdapter()
    private val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private lateinit var epgManager: EpgManager
    private lateinit var epgViewConfig: EpgViewConfig
    private var onItemClickListener: ((EpgData.EpgProgram) -> Unit)? = null

    init {
        layoutManager = linearLayoutManager
        setAdapter(adapter)
        itemAnimator = null
    }

    internal fun setEpgManager(epgManager: EpgManager) {
        this.epgManager = epgManager
        epgManager.addScrollListener(this)
    }

    fun setEpgViewConfig(epgViewConfig: EpgViewConfig) {
        this.epgViewConfig = epgViewConfig
    }

    fun setOnItemClickListener(listener: (EpgData.EpgProgram) -> Unit) {
        onItemClickListener = listener
    }

    /**
     * Replaces the list and rebinds every cell but leaves the scroll as it was; updatePrograms
     * also realigns the row.
     */
    fun setPrograms(programs: List<EpgData.EpgProgram>) {
        adapter.items = programs
        adapter.notifyDataSetChanged()
    }

    fun updatePrograms(programs: List<EpgData.EpgProgram>) {
        setPrograms(programs)
        // Realigns to the manager's x, since the old pixel scroll need not fit the new cell
        // widths.
        onScrollToX(epgManager.scrollX)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the row's current child cells refresh here; other cells get their live state when
        // they are bound.
        epgManager.currentTimeState.onEach { now ->
            for (i in 0 until childCount) (getChildAt(i) as? EpgProgramView)?.refreshUi(now)
        }.launchIn(viewScope)
    }

    override fun onScrollByX(dx: Int) {
        scrollBy(dx, 0)
    }

    /**
     * Subtracts each cell's gap plus width from the absolute x until the rest falls inside one
     * cell, then shows that item with the rest as a negative offset. Example: with no gaps, widths
     * 300 and 200 px and x = 450, 150 remains after item 0 and fits item 1, so item 1 starts 150
     * px before the edge. The last item takes any remainder, and an empty list leaves the row as
     * it is.
     */
    override fun onScrollToX(x: Int) {
        var px = abs(x)
        adapter.items.forEachIndexed { index, program ->
            val width = gapPx(index) + Utils.millisToPx(program.millisForWidth, context)
            if (px < width || index == adapter.items.size - 1) {
                linearLayoutManager.scrollToPositionWithOffset(index, -px)
                return
            }
            px -= width
        }
    }

    // the empty time between a program and the one before it
    private fun gapPx(index: Int): Int = if (index == 0) 0
        else Utils.millisToPx(adapter.items[index].startTime - adapter.items[index - 1].endTime, context)

    inner class EpgRowAdapter : Adapter<EpgProgramViewHolder>() {
        var items: List<EpgData.EpgProgram> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgProgramViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.grid_item_epg_program, parent, false) as EpgProgramView
            view.setEpgViewConfig(epgViewConfig)
            return EpgProgramViewHolder(view)
        }

        override fun onBindViewHolder(holder: EpgProgramViewHolder, position: Int) {
            val program = items[position]
            val view = holder.programView
            // Example: a program that starts 15 minutes after the previous one ends gets a start
            // margin of millisToPx of 15 minutes.
            view.layoutParams = (view.layoutParams as LayoutParams).apply {
                width = Utils.millisToPx(program.millisForWidth, view.context)
                marginStart = gapPx(position)
            }
            val now = epgManager.currentTime
            // Live when now is in [startTime, endTime), so a program that ends exactly now is not
            // live.
            view.setProgram(program, program.startTime <= now && program.endTime > now)
            // Cells of empty programs still get a click listener but report nothing.
            view.setOnClickListener { if (!program.isEmpty) onItemClickListener?.invoke(program) }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = ITEM_VIEW_TYPE_PROGRAM
    }

    class EpgProgramViewHolder(val programView: EpgProgramView) : ViewHolder(programView)

    companion object {
        // the type EpgVerticalView's shared pool keeps 20 of
        const val ITEM_VIEW_TYPE_PROGRAM = 100
    }
}
