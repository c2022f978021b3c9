/*
 * Turns Glide's drawable RequestListener into a single onFailed callback. Both overrides return
 * false, so Glide still handles failure and success itself, putting any error drawable or the
 * loaded image on the target.
 */
package com.alletec.doris.ui.ad

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

abstract class AdImageRequestListener : RequestListener<Drawable> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        onFailed()
        return false
    }

    abstract fun onFailed()

    override fun onResourceReady(
        resource: Drawable?, model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean = false
}
