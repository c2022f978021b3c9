/*
 * Renders one program cell of a program guide grid, with title, rating, time range, live dot and
 * play icons, and keeps its text readable while the cell is scrolled partly past the screen edge.
 * setProgram binds a program and picks visibilities and a background, and refreshUi binds the same
 * program again against a new time. Layout passes and horizontal offsets both pass the cell's edge
 * position to a left-to-right or right-to-left padding routine. That routine grows the cell's and
 * the content's padding and can fade the content background. setEpgViewConfig must run before any
 * layout or binding, since all of those paths read the config.
 */
package com.telrorix.vespergrid.epgview.program

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrorix.vespergrid.EpgViewConfig
import com.telrorix.vespergrid.R
import com.telrorix.vespergrid.epgview.data.EpgData
import com.telrorix.vespergrid.epgview.utils.dpToPx
import com.telrorix.vespergrid.epgview.utils.durationStr
import com.telrorix.vespergrid.epgview.utils.isRtl

class EpgProgramView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The number of pixels by which to offset the start of [container] relative to
     * [getPaddingStart] when this view is "stuck" to the edge of the screen by its
     * parent.
     */
    private var stickyContentPaddingStartOffset: Int = dpToPx(STICKY_PADDING_START_OFFSET_DP)

    private val container: View
    val liveDot: ImageView
    private val title: TextView
    private val rating: TextView
    private val time: TextView
    private val livePlayIcon: View
    val playFromBeginningIcon: View

    /**
     * Last program bound by setProgram; refreshUi binds it again, and does nothing while it is
     * still null.
     */
    private var program: EpgData.EpgProgram? = null

    /**
     * The padding, in pixels, on the start of the view prior to any adjustments indicated by
     * [stickyContentPaddingStartOffset] and the current position of the view.
     */
    private var initialPaddingStart = 0

    /**
     * The padding, in pixels, on the start of [container] prior to any adjustments indicated
     * by [stickyContentPaddingStartOffset] and the current position of the view.
     */
    private var initialContentPaddingStart = 0

    /**
     * Read on every layout, offset and bind, so reading it before setEpgViewConfig throws; callers
     * must set it first outside the layout editor.
     */
    private lateinit var epgViewConfig: EpgViewConfig

    init {

        LayoutInflater.from(context)
            .inflate(R.layout.layout_epg_program, this, true)
        this.container = findViewById(R.id.content_container)
        this.liveDot = findViewById(R.id.live_dot)
        this.title = findViewById(R.id.program_title)
        this.rating = findViewById(R.id.program_rating)
        this.time = findViewById(R.id.program_time)
        this.livePlayIcon = findViewById(R.id.live_play_icon)
        this.playFromBeginningIcon = findViewById(R.id.play_from_beginning_icon)

        // The layout editor never calls setEpgViewConfig, so a default config keeps layout and
        // binding working there.
        if (isInEditMode) {
            epgViewConfig = EpgViewConfig()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Captured once after inflation as the baselines that the sticky routines add to; they
        // never build on the current padding.
        initialPaddingStart = paddingStart
        initialContentPaddingStart = container.paddingStart
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Density can differ after a configuration change, so the dp offset is converted again and
        // the baselines are taken anew.
        stickyContentPaddingStartOffset = dpToPx(STICKY_PADDING_START_OFFSET_DP)
        initialPaddingStart = paddingStart
        initialContentPaddingStart = container.paddingStart
    }

    /**
     * Configures colors for this view using the specified configuration.
     *
     * @param epgViewConfig a [EpgViewConfig].
     */
    fun setEpgViewConfig(epgViewConfig: EpgViewConfig) {
        this.epgViewConfig = epgViewConfig
        liveDot.drawable.setTint(epgViewConfig.liveNowColor)
        playFromBeginningIcon.background.setTint(epgViewConfig.primaryColor)
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Padding is refreshed before super.onLayout so the children are laid out with the sticky
        // padding for this position.
        if (isRtl()) {
            refreshPaddingAndAlphaForStickyHeaderRTL(right)
        } else {
            refreshPaddingAndAlphaForStickyHeader(left)
        }
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun offsetLeftAndRight(offset: Int) {
        // A horizontal offset moves the view without a layout pass, so the sticky padding is
        // recomputed here from the new edge too.
        super.offsetLeftAndRight(offset)
        if (isRtl()) {
            refreshPaddingAndAlphaForStickyHeaderRTL(right)
        } else {
            refreshPaddingAndAlphaForStickyHeader(left)
        }
    }

    private fun refreshPaddingAndAlphaForStickyHeader(left: Int) {
        if (epgViewConfig.stickyProgramEnabled) {

            var currentPaddingStart = initialPaddingStart
            val currentContentPaddingStart: Int

            // The part of the cell hidden past the left edge is added as padding; left = -100 with
            // a baseline of 4 gives padding 104, so the content still starts at screen x 4.
            if (left < 0) {
                currentPaddingStart -= left
            }

            if (left < 0) {
                currentContentPaddingStart =
                    initialContentPaddingStart + stickyContentPaddingStartOffset

            } else if (left < stickyContentPaddingStartOffset) {
                // Near the edge the content padding shrinks one for one as left grows, so the
                // content keeps its screen position; with a 16 px offset and left = 10 it is the
                // baseline plus 6, and it reaches the baseline at left = 16.
                currentContentPaddingStart = initialContentPaddingStart +
                        stickyContentPaddingStartOffset - left

            } else {
                currentContentPaddingStart = initialContentPaddingStart
            }

            // Padding is only set when it differs, because each change requests a layout, and
            // requestLayout here runs layout and so this routine again at once.
            if (container.paddingLeft != currentContentPaddingStart) {
                container.setPadding(
                    currentContentPaddingStart,
                    container.paddingTop,
                    container.paddingRight,
                    container.paddingBottom
                )
            }

            if (paddingLeft != currentPaddingStart) {
                setPadding(currentPaddingStart, paddingTop, paddingRight, paddingBottom)

                // Dimming is updated only when the outer padding changes, and it needs a measured
                // width to divide by.
                if (epgViewConfig.cellDimmingEnabled && width > 0) {
                    val diff = currentPaddingStart - initialPaddingStart
                    val background = container.background
                    if (background != null) {
                        // Fades in proportion to the hidden part of the cell; width 400 with 100
                        // px hidden gives 255 - 63.75, stored as 191, and a hidden part equal to
                        // the full width gives 0.
                        val alpha = 255 - diff * 255f / width
                        background.alpha = alpha.toInt()
                    }
                }
            }
        }
    }

    private fun refreshPaddingAndAlphaForStickyHeaderRTL(right: Int) {
        if (epgViewConfig.stickyProgramEnabled) {
            // The right-to-left case needs the parent's width to find the right screen edge, so it
            // does nothing unless the parent is a RecyclerView.
            val parent: ViewParent? = parent

            if (parent is RecyclerView) {
                val recyclerViewWidth = parent.width

                var currentPaddingEnd = initialPaddingStart
                val currentContentPaddingEnd: Int

                // Mirrors the left-to-right case; right = 1180 in a 1080 px parent adds 100 to the
                // right padding.
                if (right > recyclerViewWidth) {
                    currentPaddingEnd += right - recyclerViewWidth
                }

                if (right > recyclerViewWidth) {
                    currentContentPaddingEnd =
                        initialContentPaddingStart + stickyContentPaddingStartOffset

                } else if (recyclerViewWidth - right < stickyContentPaddingStartOffset) {
                    // With a 16 px offset and a 10 px gap to the right edge, this gives the
                    // baseline plus 6; the gap grows and the padding falls to the baseline at 16.
                    currentContentPaddingEnd = initialContentPaddingStart +
                            stickyContentPaddingStartOffset - recyclerViewWidth + right

                } else {
                    currentContentPaddingEnd = initialContentPaddingStart
                }

                if (container.paddingRight != currentContentPaddingEnd) {
                    container.setPadding(
                        container.paddingLeft,
                        container.paddingTop,
                        currentContentPaddingEnd,
                        container.paddingBottom
                    )
                }

                if (paddingRight != currentPaddingEnd) {
                    setPadding(paddingLeft, paddingTop, currentPaddingEnd, paddingBottom)

                    if (epgViewConfig.cellDimmingEnabled && width > 0) {
                        val diff = currentPaddingEnd - initialPaddingStart
                        val background = container.background
                        if (background != null) {
                            val alpha = 255 - diff * 255f / width
                            background.alpha = alpha.toInt()
                        }
                    }
                }
            }
        }
    }

    /**
     * A program is live on the half-open range start <= now < end, so at exactly endTime it no
     * longer counts as live.
     */
    fun refreshUi(currentTime: Long) {
        program?.let {
            val isNowBroadcast = it.startTime <= currentTime && it.endTime > currentTime
            setProgram(it, isNowBroadcast)
        }
    }

    fun setProgram(program: EpgData.EpgProgram, isNowBroadcast: Boolean) {
        this.program = program
        // Hides all content of an empty program while the cell itself keeps its place and size.
        if (program.isEmpty) {
            container.visibility = View.GONE
        } else {
            container.visibility = View.VISIBLE
            // A placeholder clears every text and icon and uses the non-live background, so
            // nothing from an earlier bound program remains.
            if (program.isPlaceholder) {
                liveDot.visibility = View.GONE
                title.text = ""
                rating.visibility = View.GONE
                rating.text = ""
                time.text = ""
                livePlayIcon.visibility = View.GONE
                playFromBeginningIcon.visibility = View.GONE
                container.setBackgroundResource(R.drawable.background_epg_program)
            } else {
                liveDot.visibility = if (program.live == true) View.VISIBLE else View.GONE

                title.text = program.title
                val toShowRating =
                    !program.rating.isNullOrEmpty() && epgViewConfig.showContentRating
                rating.visibility = if (toShowRating) View.VISIBLE else View.GONE
                // Text is set even when the view is hidden, so the rating view always holds the
                // current program's value.
                rating.text = program.rating
                time.text = program.durationStr(epgViewConfig.is24HourFormat)

                livePlayIcon.visibility = if (isNowBroadcast) View.VISIBLE else View.GONE

                // Whether a program is in the future is judged by the device clock, not by the
                // time passed to refreshUi.
                val isFutureProgram = program.startTime > System.currentTimeMillis()
                val showPlayFromBeginningIcon: Boolean
                // Never shown while live; otherwise showPlayIcon forces it on, a future program
                // hides it, and a past program shows it only when programPlaybackEnabled is set.
                if (!isNowBroadcast) {
                    showPlayFromBeginningIcon = if (epgViewConfig.showPlayIcon) {
                        true
                    } else if (isFutureProgram) {
                        false
                    } else {
                        epgViewConfig.programPlaybackEnabled
                    }
                } else {
                    showPlayFromBeginningIcon = false
                }
                playFromBeginningIcon.visibility =
                    if (showPlayFromBeginningIcon) View.VISIBLE else View.GONE

                if (isNowBroadcast) {
                    container.setBackgroundResource(R.drawable.background_epg_live_program)
                } else {
                    container.setBackgroundResource(R.drawable.background_epg_program)
                }
            }
        }
    }

    /**
     * Re-measures and lays out this view at its current size right after requesting a layout.
     * Does nothing while this view has a width or height of 0 or less.
     */
    override fun requestLayout() {
        super.requestLayout()
        // Measuring and laying out at once lets padding changed during a scroll show right away; a
        // zero size is left to the parent's own layout pass.
        if (width > 0 && height > 0) {
            measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }

    companion object {
        /**
         * Converted with dpToPx into stickyContentPaddingStartOffset at construction and again on
         * each configuration change.
         */
        private const val STICKY_PADDING_START_OFFSET_DP = 8f
    }
}
