/*
 * Builds the end-of-playback screen: a restart label plus previous and next playlist cards, each
 * bound and made clickable only if the related videos model reports that item. A ValueAnimator
 * drives the next card's progress bar from 0 to 1000 over five seconds. When it ends, the next
 * item is reported with autoContinue true, while a tap on the card reports it with false. Card
 * sizes follow the current orientation and are recomputed on rotation. init must run before any
 * other method, since it creates the cards, the bar and the animator.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.components.playlist.DorisPlaylistItemView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;

public class DorisRestartControlsView extends BaseView {
    private static final long DURATION_MS = 5000L;
    private static final int PROGRESS_MAX = 1000;

    /**
     * Read once in init; later changes in the model are not picked up.
     */
    private boolean hasPreviousVideo;
    private boolean hasNextVideo;

    private ValueAnimator valueAnimator;

    private Output output;

    private ProgressBar progressBar;

    public DorisPlaylistItemView previousCardView;
    public DorisPlaylistItemView nextCardView;

    public DorisRestartControlsView(ViewGroup root, MainViewModel viewModel) {
        super(root, viewModel);
    }

    @Override
    public void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.component_restart_controls, this);

        TextView restartView = findViewById(R.id.text_restart);
        restartView.setText(viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.restart));

        nextCardView = findViewById(R.id.card_next);
        previousCardView = findViewById(R.id.card_previous);
        // Sized before binding, using the orientation at inflation time.
        adjustPlaylistCardSize();

        // The progress bar lives inside the next card's layout.
        progressBar = nextCardView.findViewById(R.id.progress_bar_skip);
        progressBar.setMax(PROGRESS_MAX);

        hasNextVideo = viewModel.relatedVideosViewModel.hasNextVideo();
        hasPreviousVideo = viewModel.relatedVideosViewModel.hasPreviousVideo();

        if (hasNextVideo) {
            PlaylistItem nextPlaylistItem = viewModel.relatedVideosViewModel.getNextPlaylistItem();
            nextCardView.bind(nextPlaylistItem);
            // The skip indicator on the next card reflects whether auto-play-next is enabled.
            nextCardView.showSkipNext(viewModel.relatedVideosViewModel.isAutoPlayNextEnabled);
            nextCardView.setOnClickListener(v -> {
                if (output != null) {
                    // Reports the item captured in init with autoContinue false, marking a manual
                    // pick.
                    output.onNextPlaylistItemSelected(nextPlaylistItem, false);
                }
            });
        }

        if (hasPreviousVideo) {
            PlaylistItem previousPlaylistItem = viewModel.relatedVideosViewModel.getPreviousPlaylistItem();
            previousCardView.bind(previousPlaylistItem);
            previousCardView.showSkipPrevious();
            previousCardView.setOnClickListener(v -> {
                if (output != null) {
                    output.onPreviousPlaylistItemSelected(previousPlaylistItem);
                }
            });
        }

        valueAnimator = ValueAnimator.ofInt(0, PROGRESS_MAX);
        valueAnimator.setDuration(DURATION_MS);
        valueAnimator.setInterpolator(new LinearInterpolator());
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    public void startAutoPlayNext() {
        // Without a next item, the animator never runs and no selection is sent automatically.
        if (!hasNextVideo) return;
        // Clears listeners from an earlier run so a second show does not add a duplicate end
        // callback.
        stopAutoPlayNext();
        valueAnimator.addUpdateListener(animation -> {
            progressBar.setProgress((Integer) animation.getAnimatedValue());
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (output != null) {
                    // Fetches the next item again at the end instead of using the one bound in
                    // init.
                    output.onNextPlaylistItemSelected(
                            viewModel.relatedVideosViewModel.getNextPlaylistItem(), true);
                }
                // The listeners are removed before the cancel inside, so this end callback cannot
                // trigger itself again.
                stopAutoPlayNext();
            }
        });

        valueAnimator.start();
    }

    public void stopAutoPlayNext() {
        // Without a next item nothing was started, so there is nothing to stop.
        if (!hasNextVideo) return;
        // Listeners go first because cancelling a running animator also fires onAnimationEnd,
        // which would otherwise select the next item.
        valueAnimator.removeAllListeners();
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the countdown so it cannot select the next item after the view leaves the window.
        stopAutoPlayNext();
    }

    public void adjustPlaylistCardSize() {
        // The dimension resources give the landscape size in pixels; portrait uses two thirds of
        // it.
        int fullSizeWidth = getResources().getDimensionPixelSize(R.dimen.playlist_card_width);
        int fullSizeHeight = getResources().getDimensionPixelSize(R.dimen.playlist_card_height);

        // The casts rely on both cards having RelativeLayout parameters.
        RelativeLayout.LayoutParams nextCardParams = (RelativeLayout.LayoutParams) nextCardView.getLayoutParams();
        RelativeLayout.LayoutParams prevCardParams = (RelativeLayout.LayoutParams) previousCardView.getLayoutParams();

        if (ScreenUtils.isLandscape(this.getContext())) {
            nextCardParams.width = fullSizeWidth;
            nextCardParams.height = fullSizeHeight;
            // Margins are raw pixel values, not resources: 48 in landscape and 24 in portrait.
            nextCardParams.leftMargin = 48;
            prevCardParams.width = fullSizeWidth;
            prevCardParams.height = fullSizeHeight;
            prevCardParams.rightMargin = 48;
        } else {
            // Dividing by 1.5 then truncating: a 300 px width becomes 200 px, and 250 px becomes
            // 166 px.
            nextCardParams.width = (int) (fullSizeWidth / 1.5);
            nextCardParams.height = (int) (fullSizeHeight / 1.5);
            nextCardParams.leftMargin = 24;
            prevCardParams.width = (int) (fullSizeWidth / 1.5);
            prevCardParams.height = (int) (fullSizeHeight / 1.5);
            prevCardParams.rightMargin = 24;
        }
    }

    public interface Output {
        void onPreviousPlaylistItemSelected(PlaylistItem item);

        void onNextPlaylistItemSelected(PlaylistItem item, boolean autoContinue);
    }
}
