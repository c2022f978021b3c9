/*
 * Shows an ad's click-fallback image as a full-screen overlay inside the TV player view, and shows
 * alt text instead when there is no image URL or Glide fails to load it. Factory.inflate builds
 * the view and attaches it to the player view. show() pauses playback and takes focus. A confirm
 * or back key press, or the end of an ad break, hides the view and resumes playback. Pausing and
 * resuming are skipped when the controller reports isLiveNoDvr.
 */
package com.alletec.doris.ui.ad

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.alletec.doris.DorisPlayerOutput
import com.alletec.doris.common.ad.sdk.Advert
import com.alletec.doris.entity.DorisAdEvent
import com.alletec.doris.ui.ExoDorisPlayerTvControlView
import com.alletec.doris.ui.ExoDorisTvPlayerView
import com.alletec.doris.ui.R
import com.alletec.doris.ui.entity.Labels

/**
 * View to show an ad custom renderer image with a close button
 */
internal class AdCustomRenderer
constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), DorisPlayerOutput {

    companion object Factory {

        /**
         * Use this instead of the constructor, because it sets exoDorisTvPlayerView, which is
         * lateinit and is read by pauseVideo and playVideo. The parent must contain a control view
         * with id exo_controller.
         */
        fun inflate(
            parent: ExoDorisTvPlayerView,
            labels: Labels? = null
        ): AdCustomRenderer {
            val container = parent.findViewById<ExoDorisPlayerTvControlView>(R.id.exo_controller)
            val adCustomRenderer =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_custom_renderer, parent, false) as AdCustomRenderer
            adCustomRenderer.exoDorisTvPlayerView = parent
            // Read once at inflation, so a later change to isLiveNoDvr is not seen by this
            // renderer.
            adCustomRenderer.autoPauseVideo = !container.isLiveNoDvr
            labels?.let {
                // A null or empty label leaves the layout's default close text in place.
                if (!labels.adsCloseButtonLabel.isNullOrEmpty()) {
                    adCustomRenderer.findViewById<TextView>(R.id.ad_cus_ren_close).text = labels.adsCloseButtonLabel
                }
            }
            parent.addView(
                adCustomRenderer,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            return adCustomRenderer
        }
    }

    // Half the screen width in pixels, read on first use, e.g. 960 on a 1920-pixel-wide display.
    private val containerMaxWidth: Int by lazy { resources.displayMetrics.widthPixels / 2 }

    private val container: ViewGroup by lazy { findViewById(R.id.ad_cus_ren_container) }
    private val altText: TextView by lazy { findViewById(R.id.ad_cus_ren_alt) }
    private val fallbackImageView: ImageView by lazy { findViewById(R.id.ad_cus_ren_image) }

    private lateinit var exoDorisTvPlayerView: ExoDorisTvPlayerView

    // When false, show and hide leave playback state alone.
    private var autoPauseVideo = true

    fun show(fallbackImage: Advert.ClickFallbackImage) {
        visibility = View.VISIBLE
        pauseVideo()

        resetContainerSize(fallbackImage.width, container.minimumWidth, containerMaxWidth)

        requestFocus()

        if (fallbackImage.resourceUrl.isNullOrEmpty()) {
            showAltText(fallbackImage.altText)
        } else {
            fallbackImageView.visibility = View.VISIBLE
            // Clears alt text left over from an earlier show() so that only the image is visible.
            altText.text = null
            altText.visibility = View.GONE

            Glide.with(context)
                .load(fallbackImage.resourceUrl)
                .optionalFitCenter()
                .addListener(object : AdImageRequestListener() {
                    // Runs only when the load fails, swapping the image for the alt text.
                    override fun onFailed() = showAltText(fallbackImage.altText)
                })
                .into(fallbackImageView)
        }
    }

    private fun showAltText(text: String) {
        fallbackImageView.visibility = View.GONE

        altText.text = text
        altText.visibility = View.VISIBLE
    }

    private fun resetContainerSize(imageWidth: Int, minWidth: Int, maxWidth: Int) {
        val params: ViewGroup.LayoutParams = container.layoutParams
        // Clamps imageWidth into the range minWidth to maxWidth. For example, with min 200 and max
        // 960, a width of 1280 gives 960, 100 gives 200, and 500 stays 500. If minWidth exceeds
        // maxWidth, minWidth wins.
        params.width = Math.max(Math.min(imageWidth, maxWidth), minWidth)
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        container.layoutParams = params
    }

    // While visible, every key event is consumed so that none reach the player underneath. Only
    // the ACTION_DOWN of center, enter or back hides the view. The following ACTION_UP then
    // arrives after the view is gone and is not consumed.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (visibility != View.VISIBLE) return false

        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                hide()
            }
        }
        return true
    }

    override fun onAdEvent(event: DorisAdEvent) {
        // Closes the overlay and resumes playback when the ad break ends, without any user input.
        if (event.event == DorisAdEvent.Event.AD_BREAK_ENDED) {
            hide()
        }
    }

    private fun hide() {
        visibility = View.GONE
        playVideo()
    }

    private fun pauseVideo() {
        if (autoPauseVideo) exoDorisTvPlayerView.player?.pause()
    }

    private fun playVideo() {
        if (autoPauseVideo) exoDorisTvPlayerView.player?.play()
    }

    private fun dp2Pix(dpSize: Int) = (dpSize * resources.displayMetrics.density).toInt()
}
