/*
 * Shows the current program's title, time range and a now-playing or live label, read from the
 * metadata view model. init inflates the layout, finds the child views and fills them once. After
 * that, the owning component forwards calls to updateProgramInfo and setIsOnLiveEdge. Both methods
 * leave the views untouched while the title is null or empty. Both hide the label when either date
 * is zero.
 */
package com.alletec.doris.custom.ui.view.components.nowplaying

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alletec.doris.custom.ui.R
import com.alletec.doris.custom.ui.view.components.base.BaseView
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel
import com.alletec.doris.ui.utils.DateTimeUtils

class DorisNowPlayingView(parent: ViewGroup, viewModel: MainViewModel): BaseView(parent, viewModel) {

    /**
     * These stay null until init finds them, which is why every use goes through ?.
     */
    private var liveIndicator: ImageView? = null
    private var nowPlayingLabel: TextView? = null
    private var titleLabel: TextView? = null
    private var timeLabel: TextView? = null

    override fun init() {
        LayoutInflater.from(context).inflate(R.layout.component_now_playing, this)
        liveIndicator = findViewById(R.id.now_playing_live_dot)
        nowPlayingLabel = findViewById(R.id.now_playing_label)
        titleLabel = findViewById(R.id.now_playing_title)
        timeLabel = findViewById(R.id.now_playing_time)
        // Fills the views straight away from whatever metadata is already present.
        updateProgramInfo()
    }

    fun setIsOnLiveEdge(onLiveEdge: Boolean) {
        val title = viewModel.metadataViewModel.title
        // For a null title, title?.isNotEmpty() is null, so != true returns for both null and
        // empty titles.
        if (title?.isNotEmpty() != true) return

        // Without both dates, the dot and label are hidden whatever the live state.
        if (!isValidDateRange()) {
            liveIndicator?.visibility = View.GONE
            nowPlayingLabel?.visibility = View.GONE
            return
        }

        // On the live edge, show the dot and the playing-live text; otherwise hide the dot and go
        // back to the now-playing text. The label's visibility is not changed here.
        if (onLiveEdge) {
            liveIndicator?.visibility = View.VISIBLE
            nowPlayingLabel?.text = viewModel.uiViewModel.translation.string(
                UiViewModel.UiTranslationViewModel.StringId.playingLive
            )
        } else {
            liveIndicator?.visibility = View.GONE
            nowPlayingLabel?.text = viewModel.uiViewModel.translation.string(
                UiViewModel.UiTranslationViewModel.StringId.nowPlaying
            )
        }
    }

    fun updateProgramInfo() {
        val title = viewModel.metadataViewModel.title
        if (title?.isNotEmpty() != true) return

        titleLabel?.text = viewModel.metadataViewModel.title
        // A valid range resets the label to now-playing, which overwrites any live text until
        // setIsOnLiveEdge runs again.
        if (isValidDateRange()) {
            timeLabel?.visibility = View.VISIBLE
            nowPlayingLabel?.visibility = View.VISIBLE
            nowPlayingLabel?.text = viewModel.uiViewModel.translation.string(
                UiViewModel.UiTranslationViewModel.StringId.nowPlaying
            )
            timeLabel?.text = DateTimeUtils.formatProgramTime(
                viewModel.metadataViewModel.startDate,
                viewModel.metadataViewModel.endDate,
                "HH:mm"
            )
        } else {
            timeLabel?.visibility = View.GONE
            nowPlayingLabel?.visibility = View.GONE
        }
    }

    private fun isValidDateRange(): Boolean {
        val startDate = viewModel.metadataViewModel.startDate
        val endDate = viewModel.metadataViewModel.endDate
        // Zero marks a missing timestamp. For example, start 0 with any end gives false.
        return startDate != 0L && endDate != 0L
    }
}
