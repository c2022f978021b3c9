/*
 * Image view that loads a thumbnail URL through Glide with a cross-fade. It keeps the URL so the
 * image can be loaded again when the view's size changes while it is shown.
 */
package com.alletec.doris.custom.ui.view.components.thumbnail

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class ThumbnailImageView: AppCompatImageView {

    /**
     * Empty means no URL has been requested yet, and onSizeChanged then skips reloading.
     */
    private var thumbnailUrl: String = ""

    /**
     * These match the standard View constructors used from code and XML inflation.
     */
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    fun loadThumbnail(imageUrl: String) {
        thumbnailUrl = imageUrl
        loadImage(imageUrl)
    }

    private fun loadImage(imageUrl: String) {
        Glide.with(this)
            .load(imageUrl)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(this)
    }

    /**
     * A resize while shown loads the stored URL again, so Glide can size the image for the new
     * bounds.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // if view is visible, load image
        if (isShown && thumbnailUrl.isNotEmpty()) loadImage(thumbnailUrl)
    }

}
