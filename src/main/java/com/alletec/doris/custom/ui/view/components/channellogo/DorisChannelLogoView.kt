/*
 * Builds the channel logo view by inflating its layout into itself and loading the logo from the
 * metadata view model's URL with Glide.
 */
package com.alletec.doris.custom.ui.view.components.channellogo

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.alletec.doris.custom.ui.R
import com.alletec.doris.custom.ui.view.components.base.BaseView
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel

class DorisChannelLogoView(parent: ViewGroup, viewModel: MainViewModel) : BaseView(parent, viewModel) {

    override fun init() {
        // Passing this as root attaches the layout, so findViewById in loadImage can find the
        // image view.
        LayoutInflater.from(context).inflate(R.layout.component_channel_logo, this)
        loadImage()
    }

    private fun loadImage() {
        val imageView = findViewById<ImageView>(R.id.channelLogoImageView)
        // A null or empty URL skips loading and leaves the image view unloaded.
        viewModel.metadataViewModel.channelLogoUrl?.let { channelLogoUrl ->
            if (channelLogoUrl.isNotEmpty()) {
                Glide
                    .with(imageView)
                    .load(channelLogoUrl)
                    .into(imageView)
            }
        }
    }
}
