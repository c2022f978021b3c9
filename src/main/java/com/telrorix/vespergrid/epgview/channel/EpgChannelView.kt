/*
 * Shows a vertical list of channel rows and category header rows built from EpgData. setEpgData
 * builds the sorted item list, diffs it against the adapter's current items and dispatches the
 * changes. The inner adapter picks one of two holder types by each item's class, wires click and
 * long-click callbacks on channel rows, and keeps row heights in step with the config's height
 * flows while holders are attached. setEpgViewConfig must run before any holder attaches to the
 * window, because that callback reads the config.
 */
package com.telrorix.vespergrid.epgview.channel

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.R
import com.telrorix.vespergrid.epgview.EpgView
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.data.EpgRowItemDiffCallback
import com.telrorix.vespergrid.epgview.utils.dpToPx
import com.telrorix.vespergrid.epgview.utils.getViewScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EpgChannelView constructor(
    context: Context,
    attrs: AttributeSet
) : RecyclerView(context, attrs) {

    private val adapter: EpgChannelAdapter

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = EpgChannelAdapter(arrayListOf())
        setAdapter(adapter)
    }

    /**
     * Read in onViewAttachedToWindow; being lateinit, any read before setEpgViewConfig throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var epgViewConfig: EpgViewConfig
    var onChannelClickListener: EpgView.OnChannelClickedListener? = null
    var onChannelLongClickListener: EpgView.OnChannelLongClickedListener? = null

    fun setEpgData(epgData: EpgData) {
        val newItems = epgData.buildSortedCategoriesAndChannelsItems()
        // The diff is computed against the old list before it is replaced, and items are swapped
        // before dispatching so the adapter reports the new size when DiffUtil's notifications
        // arrive; calculateDiff runs on the calling thread.
        val diffResult = DiffUtil.calculateDiff(EpgRowItemDiffCallback(adapter.items, newItems))
        adapter.items = newItems
        diffResult.dispatchUpdatesTo(adapter)
    }

    fun setEpgViewConfig(epgViewConfig: EpgViewConfig) {
        this.epgViewConfig = epgViewConfig
    }

    /**
     * Holds a mix of EpgChannel and EpgCategory objects; position order matches the sorted list
     * from setEpgData.
     */
    inner class EpgChannelAdapter(var items: List<Any>) : Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                // Any view type other than the channel type gets a category holder.
                ITEM_VIEW_TYPE_CHANNEL -> EpgChannelViewHolder(layoutInflater.inflate(R.layout.item_epg_channel, parent, false))
                else -> EpgCategoryViewHolder(layoutInflater.inflate(R.layout.item_epg_category, parent, false))
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Both item and holder types are checked, so a holder never gets bound with an item of
            // the wrong kind.
            if (item is EpgData.EpgChannel && holder is EpgChannelViewHolder) {
                holder.itemView.setOnClickListener {
                    onChannelClickListener?.onChannelClicked(item)
                }
                holder.itemView.setOnLongClickListener {
                    onChannelLongClickListener?.onChannelLongClicked(item)
                    // The long click is consumed only when a listener is set; with none, false
                    // lets the event pass on.
                    onChannelLongClickListener != null
                }
                holder.bind(item)
            } else if (item is EpgData.EpgCategory && holder is EpgCategoryViewHolder) {
                holder.categoryNameView.text = item.title
            }
        }

        /**
         * Each attach starts a collection in the row view's scope; every emitted height is
         * converted from dp to pixels and applied to the row's layout params.
         */
        override fun onViewAttachedToWindow(holder: ViewHolder) {
            if (holder is EpgChannelViewHolder) {
                epgViewConfig.itemHeightState.onEach { height ->
                    holder.itemView.updateLayoutParams {
                        this.height = this@EpgChannelView.dpToPx(height)
                    }
                }.launchIn(holder.itemView.getViewScope())
            } else if (holder is EpgCategoryViewHolder) {
                epgViewConfig.categoryHeightState.onEach { height ->
                    holder.itemView.updateLayoutParams {
                        this.height = this@EpgChannelView.dpToPx(height)
                    }
                }.launchIn(holder.itemView.getViewScope())
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // Anything that is not an EpgChannel gets the category type, matching the fallback in
            // onCreateViewHolder.
            return if (items[position] is EpgData.EpgChannel) ITEM_VIEW_TYPE_CHANNEL else ITEM_VIEW_TYPE_CATEGORY
        }
    }

    class EpgCategoryViewHolder(itemView: View) : ViewHolder(itemView) {

        val categoryNameView: TextView = itemView.findViewById(R.id.category_name_view)
    }

    class EpgChannelViewHolder(itemView: View) : ViewHolder(itemView) {

        internal val nameView: TextView = itemView.findViewById(R.id.channel_name_view)
        internal val imageView: ImageView = itemView.findViewById(R.id.image)
        private val favoriteLogo: View = itemView.findViewById(R.id.favorite_logo)
        private val lockView: View = itemView.findViewById(R.id.lock)
        /**
         * Lets the asynchronous Glide failure callback tell whether this holder still shows the
         * same item after recycling.
         */
        private var boundItem: EpgData.EpgChannel? = null

        fun bind(item: EpgData.EpgChannel) {
            boundItem = item
            // A null or empty URL, or an earlier failed load, shows the name instead, e.g.
            // imageUrl "" gives image hidden, name visible; exactly one of the two is visible.
            val showImageView = !item.imageLoadError && !item.imageUrl.isNullOrEmpty()
            imageView.isVisible = showImageView
            nameView.isVisible = !showImageView
            nameView.text = item.name
            favoriteLogo.isVisible = item.isFavourite
            lockView.isVisible = item.isLocked
            if (showImageView) {
                val glide = Glide.with(imageView)
                    .load(item.imageUrl)
                    .listener(object : RequestListener<Drawable> {
                        // Falls back to showing the channel name when the logo can't be loaded
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // The flag is kept on the item itself, so later binds of the same
                            // channel skip the image load.
                            item.imageLoadError = true
                            // Rebinding now takes the name-only branch, so no new load starts and
                            // the callback does not recurse; a recycled holder showing another
                            // item is left alone.
                            if (boundItem === item) bind(item)
                            // Returning false lets Glide carry on with its own failure handling
                            // for the target.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // False lets Glide put the loaded drawable into imageView as usual.
                            return false
                        }
                    })
                glide.into(imageView)
            }
        }
    }

    companion object {
        /**
         * Only needs to differ from ITEM_VIEW_TYPE_CHANNEL so the adapter can tell the two layouts
         * apart.
         */
        private const val ITEM_VIEW_TYPE_CATEGORY = 40
        private const val ITEM_VIEW_TYPE_CHANNEL = 30
    }
}
