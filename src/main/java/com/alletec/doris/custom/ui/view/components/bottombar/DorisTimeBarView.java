/*
 * Renders a seek bar with position, remaining-time and live labels, and forwards the user's scrub
 * and live actions to an Output listener. init inflates the layout and reads theme, annotations,
 * orientation and translation from the view model, so it must run before any other method that
 * touches the child views. The player side then pushes state through update, updateAdMarkers,
 * setIsOnLiveEdge and showPreview, while scrub callbacks from the inner time bar flow back through
 * this class to Output. duration and currentPosition are cached from the last update so the labels
 * and thumb-relative placement can be computed between updates.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.util.Util;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.alletec.doris.entity.VideoType;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * The view for progress bar which displays playback position and duration.
 * Using {@link DorisTimeBar} class.
 * View uses {@link MainViewModel} data.
 */
public class DorisTimeBarView extends BaseView implements DorisTimeBar.OnScrubListener {

    public static final int LIVE_BUFFER_MILLISECONDS = 25000;

    private DorisTimeBar timeBar;
    private TextView durationTextView;
    private TextView positionTextView;
    private TextView liveTextView;
    private PreviewImageView previewImageView;
    private View timeBarWrapper;

    /**
     * Last media duration and position passed to update, in milliseconds; updateRelativePosition
     * moves currentPosition without waiting for the player.
     */
    private long duration;
    private long currentPosition;

    /**
     * The Media3 time formatter writes into this shared builder, so every label formatted here
     * reuses one buffer on the UI thread.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Toggled by tapping the duration label: true shows total duration, false shows remaining
     * time.
     */
    private boolean showTotalDuration;
    /**
     * Set from outside; while true, update pins the thumb to the end of the bar and the live label
     * is disabled.
     */
    private boolean isOnLiveEdge;
    private Output output;

    public DorisTimeBarView(ViewGroup parent, MainViewModel viewModel) {
        super(parent, viewModel);
    }

    @Override
    public void init() {
        // The layout is inflated with this view as root, so the findViewById calls below search
        // the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.component_time_bar, this);

        timeBarWrapper = findViewById(R.id.time_bar_wrapper);
        // The taller bar height is used only when advanced annotations exist and the screen is
        // landscape; see getTimeBarHeight.
        boolean hasAdvancedAnnotation = viewModel.metadataViewModel.hasAdvancedAnnotation();
        updateTimeBarHeight(hasAdvancedAnnotation);
        timeBar = findViewById(R.id.time_bar);
        timeBar.setScrubListener(this);
        timeBar.setAnnotations(viewModel.metadataViewModel.annotations);
        // A transparent theme accent counts as unset, so the bar falls back to the default accent
        // resource.
        timeBar.setPlayedColor(viewModel.uiViewModel.theme.accentColor != Color.TRANSPARENT
                ? viewModel.uiViewModel.theme.accentColor : getResources().getColor(R.color.color_main_accent));
        timeBar.setIsFullScreen(viewModel.visibilityViewModel.isLandscape);
        previewImageView = findViewById(R.id.preview_image_view);

        durationTextView = findViewById(R.id.text_view_duration);
        positionTextView = findViewById(R.id.text_view_position);
        liveTextView = findViewById(R.id.text_live);
        liveTextView.setText(viewModel.uiViewModel.translation
                .string(UiViewModel.UiTranslationViewModel.StringId.live).toUpperCase());
        // The live label is the only entry point for jumping to the live edge; a click with no
        // Output attached does nothing.
        liveTextView.setOnClickListener(v -> {
            if (output != null) {
                output.onGoToLive();
            }
        });

        // Tapping flips between total and remaining time and redraws at once from the cached
        // duration and position.
        durationTextView.setOnClickListener(v -> {
            showTotalDuration = !showTotalDuration;
            updateDurationText();
        });
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    @Override
    public void onScrubStart(long value) {
        if (output != null) {
            output.onScrubStart();
        }
    }

    @Override
    public void onScrubMove(long value) {
        showPositionAboveSeekThumb(value);
        if (output != null) {
            output.onScrubMove(value);
        }
    }

    /**
     * After notifying Output, the floating position label and preview image are hidden, so a new
     * scrub must show them again.
     */
    @Override
    public void onScrubStop(long value) {
        if (output != null) {
            output.onScrubStop(value);
        }
        positionTextView.setVisibility(INVISIBLE);
        previewImageView.setVisibility(GONE);
    }

    @Override
    public void onSnappedToAnnotation(Annotation annotation) {
        if (output != null) {
            output.onSnappedToAnnotation(annotation);
        }
    }

    /**
     * Updates the visibility of the time bar views for the current video type.
     */
    public void show() {
        // Pure live has no seekable range, so the bar and duration are hidden; live with DVR keeps
        // the bar but still hides the duration; any other type is on demand.
        if (viewModel.visibilityViewModel.videoType == VideoType.LIVE) {
            timeBar.setVisibility(GONE);
            durationTextView.setVisibility(GONE);
            liveTextView.setVisibility(VISIBLE);
        } else if (viewModel.visibilityViewModel.videoType == VideoType.LIVE_WITH_DVR) {
            timeBar.setVisibility(VISIBLE);
            durationTextView.setVisibility(GONE);
            liveTextView.setVisibility(VISIBLE);
        } else {
            timeBar.setVisibility(VISIBLE);
            durationTextView.setVisibility(VISIBLE);
            liveTextView.setVisibility(GONE);
        }
    }

    /**
     * Method for time bar view update with data input.
     *
     * @param positionMs         - position in milliseconds.
     * @param bufferedPositionMs - buffered position in milliseconds.
     * @param mediaDuration - duration in milliseconds.
     */
    public void update(long positionMs, long bufferedPositionMs, long mediaDuration) {
        // These values are cached before updateDurationText runs, because it reads the fields
        // rather than the parameters.
        duration = mediaDuration;
        currentPosition = positionMs;

        updateDurationText();

        // The live indicator is the first relative compound drawable of the live label; with DVR
        // its tint switches with isOnLiveEdge.
        if (viewModel.visibilityViewModel.videoType == VideoType.LIVE) {
            Drawable[] compoundDrawables = liveTextView.getCompoundDrawablesRelative();
            Drawable indicator = compoundDrawables[0];
            indicator.setTint(Color.parseColor("#FF0D0E"));
        } else if (viewModel.visibilityViewModel.videoType == VideoType.LIVE_WITH_DVR) {
            Drawable[] compoundDrawables = liveTextView.getCompoundDrawablesRelative();
            Drawable liveIndicator = compoundDrawables[0];
            liveIndicator.setTint(isOnLiveEdge ? Color.parseColor("#FF0D0E") : Color.parseColor("#FFFFFF"));
        }

        // On the live edge the thumb is drawn at the full duration instead of the reported
        // position.
        timeBar.setPosition(isOnLiveEdge ? mediaDuration : positionMs);
        timeBar.setBufferedPosition(bufferedPositionMs);
        timeBar.setDuration(mediaDuration);
    }

    /**
     * Remaining time is duration minus position with a leading minus, e.g. duration 120000 and
     * position 30000 give "-01:30"; a position at or past the end shows "00:00" instead of a
     * negative value.
     */
    private void updateDurationText() {
        if (showTotalDuration) {
            durationTextView.setText(Util.getStringForTime(formatBuilder, formatter, duration));
        } else {
            if (currentPosition >= duration) {
                durationTextView.setText("00:00");
            } else {
                durationTextView.setText(String.format("-%s", Util
                        .getStringForTime(formatBuilder, formatter, duration - currentPosition)));
            }
        }
    }

    /**
     * Method for updating ad markers.
     *
     * @param adGroupTimesMs   - initial ad markers.
     * @param playedAdGroups - played ad markers.
     */
    public void updateAdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups) {
        // The group count passed is the whole array length, so both arrays are expected to be the
        // same length.
        timeBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupTimesMs.length);
    }

    /**
     * Shifts the cached position by a signed step and clamps it to 0..duration; only an unclamped
     * move also repositions the floating position label.
     */
    public void updateRelativePosition(long increment) {
        currentPosition += increment;
        if (currentPosition < 0) {
            currentPosition = 0;
            timeBar.setPosition(currentPosition);
        } else if (currentPosition > duration) {
            currentPosition = duration;
            timeBar.setPosition(currentPosition);
        } else {
            timeBar.setPosition(currentPosition);
            showPositionAboveSeekThumb(currentPosition);
        }
    }

    /**
     * Disabling the live label while on the edge means its click listener cannot fire then.
     */
    public void setIsOnLiveEdge(boolean isOnLiveEdge) {
        this.isOnLiveEdge = isOnLiveEdge;
        liveTextView.setEnabled(!isOnLiveEdge);
    }

    /**
     * The height depends on orientation, so it is recomputed whenever fullscreen changes.
     */
    public void setIsFullScreen(boolean isFullScreen) {
        timeBar.setIsFullScreen(isFullScreen);
        updateTimeBarHeight(viewModel.metadataViewModel.hasAdvancedAnnotation());
    }

    public void setAnnotations(List<Annotation> annotations) {
        timeBar.setAnnotations(annotations);
        updateTimeBarHeight(viewModel.metadataViewModel.hasAdvancedAnnotation());
    }

    private void updateTimeBarHeight(boolean hasAdvancedAnnotation) {
        if (timeBarWrapper != null) {
            ViewGroup.LayoutParams params = timeBarWrapper.getLayoutParams();
            params.height = getTimeBarHeight(hasAdvancedAnnotation);
            timeBarWrapper.setLayoutParams(params);
        }
    }

    /**
     * Both heights come from dimension resources converted to whole pixels.
     */
    private int getTimeBarHeight(boolean withAnnotations) {
        return withAnnotations && viewModel.visibilityViewModel.isLandscape
                ? getResources().getDimensionPixelSize(R.dimen.advance_time_bar_height)
                : getResources().getDimensionPixelSize(R.dimen.simple_time_bar_height);
    }

    public void showAnnotation(Annotation annotation) {
        // && binds tighter than ||, so the call returns when the annotation is null or when it has
        // neither a name nor a thumbnail URL.
        if (annotation == null || annotation.getName() == null && annotation.getThumbnailUrl() == null) {
            return;
        }

        int x = timeBar.getMarkerPositionX(annotation);

        previewImageView.setVisibility(VISIBLE);
        positionTextView.setX(x - positionTextView.getWidth() / 2F);

        // The preview is centred on the marker, then kept inside the bar by getPositionX.
        int actualX = (int) (x - previewImageView.getWidth() / 2F);
        actualX = getPositionX(actualX);
        previewImageView.setX(actualX);

        previewImageView.showAnnotation(annotation);
    }

    /**
     * Clamps a left edge to the bar's padded range: below the start it snaps to bar x plus left
     * padding; past endX it becomes endX minus the preview width.
     */
    private int getPositionX(int x) {
        int offset = (int) (timeBar.getX() + timeBar.getPaddingLeft());
        int endX = offset + timeBar.getWidth() - timeBar.getPaddingEnd();
        if (x < offset) {
            x = offset;
        } else if (x > endX) {
            x = endX - previewImageView.getWidth();
        }
        return x;
    }

    public void showPreview(Bitmap bitmap, long positionMs) {
        // While the bar is snapped to an annotation, the annotation preview has priority and scrub
        // thumbnails are ignored.
        if (timeBar.isSnappedToAnnotation()) {
            return;
        }

        if (bitmap == null) {
            previewImageView.setVisibility(GONE);
            return;
        }

        previewImageView.setVisibility(VISIBLE);
        previewImageView.setX(getViewPositionX(previewImageView, positionMs));
        previewImageView.showBif(bitmap);
    }

    public void hidePositionAboveSeekThumb() {
        positionTextView.setVisibility(GONE);
    }

    /**
     * For live types the label counts back from the end, e.g. duration 60000 and value 45000 give
     * "-00:15"; otherwise it shows the absolute position.
     */
    private void showPositionAboveSeekThumb(long value) {
        if (viewModel.visibilityViewModel.videoType.isLive()) {
            positionTextView.setText(String.format("-%s",
                    Util.getStringForTime(formatBuilder, formatter, duration - value)));
        } else {
            positionTextView.setText(Util.getStringForTime(formatBuilder, formatter, value));
        }
        positionTextView.setVisibility(VISIBLE);
        positionTextView.setX(getViewPositionX(positionTextView, value));
    }

    /**
     * Maps a millisecond value to a left x that centres the view over the thumb. Example: bar x 0,
     * width 1000, paddings 20 each, thumb 32 px, value at half the duration, view width 100 gives
     * 0+40+16+0.5*(1000-40-32)-50 = 470.
     */
    private float getViewPositionX(View view, float value) {
        float percentage = value / duration;

        float paddingHorizontal = timeBar.getPaddingLeft()
                + timeBar.getPaddingRight();
        float thumbWidth = ScreenUtils.convertDpToPixel(getContext(), 16f);

        int viewXOffset = view.getWidth() / 2;
        float newPositionX = timeBar.getX()
                + paddingHorizontal
                + thumbWidth / 2
                + percentage * (timeBar.getWidth() - paddingHorizontal - thumbWidth)
                - viewXOffset;
        // The result is clamped so the whole view stays within the bar's left and right edges.
        if (newPositionX < timeBar.getX()) {
            newPositionX = timeBar.getX();
        } else if (newPositionX + view.getWidth() > timeBar.getX() + timeBar.getWidth()) {
            newPositionX = timeBar.getX() + timeBar.getWidth() - view.getWidth();
        }
        return newPositionX;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // prevent mem leak
        output = null;
    }

    /**
     * Callbacks this view sends to its host; init wires the live label to onGoToLive, and the
     * scrub and snap events are relayed from the inner time bar.
     */
    public interface Output {
        void onScrubStart();

        void onScrubMove(long value);

        void onScrubStop(long value);

        void onSnappedToAnnotation(Annotation marker);

        void onGoToLive();
    }
}
