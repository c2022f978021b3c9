/*
 * Draws the content seek bar with elapsed and total time, a live badge, and a floating position
 * label that follows the thumb while the user drags. Playback progress arrives through
 * onProgressUpdated, which is skipped while dragging and for a while after a user seek, so the bar
 * does not jump back to a stale position. SeekBar callbacks are connected only while the view is
 * attached. Drag start sets isSeeking; drag end clears it, sends the chosen position to the
 * listener's seekTo and sets ignoreProgressUpdate. For live streams the position label shows the
 * distance behind the end of the bar, and the badge turns red within LIVE_BUFFER_MILLISECONDS of
 * it.
 */
package com.telrorix.connect.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrorix.connect.R;
import com.telrorix.connect.ads.CastTimeAdjuster;
import com.telrorix.connect.utils.Utils;

public class ContentProgressView
    extends RelativeLayout
    implements SeekBar.OnSeekBarChangeListener {

  /**
   * Distance from the end within which the live badge counts as at the live edge: 30000 behind
   * shows gray, 20000 behind shows red.
   */
  public static final int LIVE_BUFFER_MILLISECONDS = 25000;

  private ContentSeekBar progressBar;
  private TextView currentTimeTextView;
  private TextView durationTextView;
  private TextView positionTextView;
  private TextView liveTextView;
  private GoogleCastProgressView.GoogleCastProgressViewListener listener;

  /**
   * Set when a drag ends; onProgressUpdated then drops updates until a posted reset clears it.
   */
  private boolean ignoreProgressUpdate;
  private boolean isSeeking;
  private boolean isLive;
  /**
   * The thumb as inflated, kept so setThumbAlpha can put it back after removing it.
   */
  private Drawable thumb;

  public ContentProgressView(Context context) {
    this(context, null);
  }

  public ContentProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ContentProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.content_progress_view, this);

    progressBar = findViewById(R.id.progressBar);
    thumb = progressBar.getThumb();
    positionTextView = findViewById(R.id.positionTextView);
    liveTextView = findViewById(R.id.liveTextView);
    // isLive is still false during construction, so the badge starts hidden until setIsLive turns
    // it on.
    liveTextView.setVisibility(isLive ? VISIBLE : GONE);
    liveTextView.setOnClickListener(v -> {
      if (listener != null) {
        listener.seekToLiveEdge();
      }
    });

    currentTimeTextView = findViewById(R.id.currentTimeTextView);
    durationTextView = findViewById(R.id.durationTextView);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Hooked up only while attached and removed on detach, so a detached view gets no drag
    // callbacks.
    progressBar.setOnSeekBarChangeListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    progressBar.setOnSeekBarChangeListener(null);
  }

  public void onProgressUpdated(long progress, long duration) {
    // While the user drags, updates would pull the thumb away from their finger.
    if (isSeeking) {
      return;
    }

    // Ignore updates for 1.5 seconds following a "seekTo", then resume updating.
    if (ignoreProgressUpdate) {
      // The delay starts at the first ignored update, not at the seek; every update before it
      // fires is also dropped and posts one more reset.
      this.postDelayed(() -> ignoreProgressUpdate = false, 1500L);
      return;
    }

    // Narrowed to int, which holds millisecond values up to about 24 days.
    setMax((int) duration);
    setProgress((int) progress);

    // Negative values leave the previous time text in place.
    if (duration >= 0 && durationTextView != null) {
      durationTextView.setText(Utils.formatTime(duration));
    }
    if (progress >= 0 && currentTimeTextView != null) {
      currentTimeTextView.setText(Utils.formatTime(progress));
    }

    // Example: duration 600000 and progress 570000 leave 30000, above the buffer, so the badge
    // turns gray.
    int bg = duration - progress > LIVE_BUFFER_MILLISECONDS ? R.drawable.googlecast_live_gray_bg : R.drawable.googlecast_live_red_bg;
    liveTextView.setBackgroundResource(bg);
  }

  public void setIsLive(boolean isLive) {
    this.isLive = isLive;
    liveTextView.setVisibility(isLive ? VISIBLE : GONE);
  }

  public void setLiveLabelTranslation(String label) {
    // A null or empty label falls back to the fixed text "Live".
    this.liveTextView.setText(TextUtils.isEmpty(label) ? "Live" : label);
  }

  public void setTintColor(int color) {
    // The thumb is null after setThumbAlpha(0), so only the track is tinted then.
    if (progressBar.getThumb() != null) {
      progressBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    progressBar.setProgressTintList(ColorStateList.valueOf(color));
    // The unplayed part of the track is always white, whatever color is passed.
    progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
  }

  public void setProgressTimeVisible(boolean visible) {
    durationTextView.setVisibility(visible ? VISIBLE : GONE);
    currentTimeTextView.setVisibility(visible ? VISIBLE : GONE);
  }

  public void setMax(int max) {
    progressBar.setMax(max);
  }

  public void setProgress(int progress) {
    // API 24 and up animate the move; older versions jump straight to the value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      progressBar.setProgress(progress, true);
    } else {
      progressBar.setProgress(progress);
    }
  }

  public void setThumbAlpha(int alpha) {
    // Does nothing if the bar had no thumb when it was inflated.
    if (thumb == null) {
      return;
    }
    boolean shouldRemoveThumb = alpha == 0;
    // Alpha 0 removes the thumb and its side padding, so the track spans the full width.
    if (shouldRemoveThumb) {
      progressBar.setThumb(null);
      progressBar.setPadding(0, 0, 0, 0);
    } else {
      thumb.setAlpha(alpha);
      progressBar.setThumb(thumb);
      // Restores the side padding that removing the thumb cleared.
      int thumbHalfWidth = getResources().getDimensionPixelSize(R.dimen.progress_padding);
      progressBar.setPadding(thumbHalfWidth, 0, thumbHalfWidth, 0);
    }
  }

  // SeekBarChangeListener implementation.

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (!fromUser) {
      return; // We only care about changes the user makes.
    }

    // Update the position text, then set its physical (x) position based on seekbar progress.
    updatePositionTextView(seekBar);
    // Measuring, using padding to center the text view underneath the thumb.
    positionTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    positionTextView.layout(0, 0, positionTextView.getMeasuredWidth(), positionTextView.getMeasuredHeight());
    // Layout runs first so the measured width is set before the label is centered under the thumb.
    positionTextView.setX(getPositionTextViewX(progress));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // Blocks onProgressUpdated until the drag ends, so playback updates don't fight the user.
    isSeeking = true;

    updatePositionTextView(seekBar);
    positionTextView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    isSeeking = false;

    positionTextView.setVisibility(GONE);

    if (listener != null) {
      // Progress is in the same units as the duration passed to onProgressUpdated.
      listener.seekTo(seekBar.getProgress());
    }
    // Drops the next playback updates, which may still report the pre-seek position.
    ignoreProgressUpdate = true;
  }

  private void updatePositionTextView(SeekBar seekBar) {
    if (isLive) {
      // Example: max 3600000 and progress 3540000 show 60000 behind the live end, formatted with
      // the extra flag set.
      int progressInMillis = seekBar.getMax() - seekBar.getProgress();
      positionTextView.setText(Utils.formatTime(progressInMillis, true));
    } else {
      positionTextView.setText(Utils.formatTime(seekBar.getProgress()));
    }
  }

  private float getPositionTextViewX(int progress) {
    float scale = (float) progress / progressBar.getMax();

    float horizontalPadding = (float) progressBar.getPaddingLeft() + (float) progressBar.getPaddingRight();
    float thumbSize = (float) getResources().getDimensionPixelSize(R.dimen.progress_thumb_size);
    float progressWithoutThumb = (float) this.progressBar.getWidth() - horizontalPadding;

    // Example: bar width 1000, padding 20 plus 20, thumb 40, bar x 0 and scale 0.5 give 480 + 20 =
    // 500; a label 100 wide then starts at 450.
    float progressX = progressWithoutThumb * scale + this.progressBar.getX() + thumbSize / 2.0F;
    float dx = (float) this.positionTextView.getWidth() / 2.0F;
    progressX -= dx;
    // Keeps the label inside the bar's bounds at both ends of the track.
    if (progressX < this.progressBar.getX()) {
      progressX = this.progressBar.getX();
    } else if (progressX + (float) this.positionTextView.getMeasuredWidth() > this.progressBar.getX() + (float) this.progressBar.getWidth()) {
      progressX = this.progressBar.getX() + (float) this.progressBar.getWidth() - (float) this.positionTextView.getMeasuredWidth();
    }

    return progressX;
  }

  public void setListener(GoogleCastProgressView.GoogleCastProgressViewListener listener) {
    this.listener = listener;
  }

  public void updateAdMarkers(CastTimeAdjuster.AdMarkers adMarkers) {
    // Passes ad break markers to the seek bar for drawing.
    progressBar.updateAdMarkers(adMarkers);
  }
}
