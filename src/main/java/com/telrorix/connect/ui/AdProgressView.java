/*
 * Shows the ad countdown, skip controls and learn-more link while an ad plays. A caller sets
 * labels and a listener, then calls onAdStarted once per ad and onAdProgressUpdated as progress
 * arrives. Both feed updateUi, which rebuilds the ad-count text and picks which skip view to show.
 * The learn-more link opens the click-through URL stored by onAdStarted, and the skip text
 * forwards to the listener's skipAd. Labels must be set before the first ad call, since every text
 * lookup goes through them.
 */
package com.telrorix.connect.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrorix.connect.R;
import com.telrorix.connect.models.RNLabels;

import java.util.Formatter;
import java.util.Locale;

import javax.annotation.Nullable;

public class AdProgressView extends RelativeLayout {

  private final TextView adsCountDownTextView;
  private final TextView skipCountDownTextView;
  private final TextView skipTextView;
  private final TextView learnMoreTextView;

  /**
   * Shared buffer behind formatter; updateUi empties it before each format because Formatter
   * appends to it.
   */
  private final StringBuilder formatBuilder;
  private final Formatter formatter;

  private GoogleCastProgressView.GoogleCastProgressViewListener listener;
  @Nullable
  private String clickThroughUrl;

  private RNLabels labels;

  public AdProgressView(Context context) {
    this(context, null);
  }

  public AdProgressView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AdProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater.from(getContext()).inflate(R.layout.ad_progress_view, this);

    learnMoreTextView = findViewById(R.id.ad_learn_more_text);
    adsCountDownTextView = findViewById(R.id.ad_countdown_text);
    skipCountDownTextView = findViewById(R.id.ad_skip_countdown_text);
    skipTextView = findViewById(R.id.ad_skip_text);

    formatBuilder = new StringBuilder();
    formatter = new Formatter(formatBuilder, Locale.getDefault());

    // Opens the stored URL in whatever app handles it, read at click time so it follows the
    // current ad.
    learnMoreTextView.setOnClickListener(v -> {
      if (!TextUtils.isEmpty(clickThroughUrl)) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
        try {
          getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
          // No installed app can handle the link; ignore the click
        }
      }
    });

    skipTextView.setOnClickListener(v -> {
      if (listener != null) {
        listener.skipAd();
      }
    });
  }

  public void setListener(GoogleCastProgressView.GoogleCastProgressViewListener listener) {
    this.listener = listener;
  }

  public void setLabels(RNLabels labels) {
    this.labels = labels;
  }

  public void setCountDownTextVisible(boolean visibility){
    // Uses INVISIBLE rather than GONE, so the hidden countdown still keeps its space in the
    // layout.
    adsCountDownTextView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
  }

  public void onAdStarted(
      String adId,
      int indexInBreak,
      int adCountInBreak,
      long durationMs,
      long whenSkippableMs,
      String clickThroughUrl) {
    this.clickThroughUrl = clickThroughUrl;
    learnMoreTextView.setText(labels.getLabel(RNLabels.KEY_ADS_LEARN_MORE));
    learnMoreTextView.setVisibility(TextUtils.isEmpty(clickThroughUrl) ? GONE : VISIBLE);
    // Passing progress 0 makes updateUi show the ad count without a remaining time.
    updateUi(indexInBreak, adCountInBreak, 0, durationMs, whenSkippableMs);
  }

  public void onAdProgressUpdated(
      String adId,
      int indexInBreak,
      int adCountInBreak,
      long progressMs,
      long durationMs,
      long whenSkippableMs) {
    updateUi(indexInBreak, adCountInBreak, progressMs, durationMs, whenSkippableMs);
  }

  private void updateUi(
      int indexInBreak,
      int adCountInBreak,
      long progressMs,
      long durationMs,
      long whenSkippableMs) {

    // Example: duration 65400 ms and progress 3000 ms leave 62.4 s, rounded to 62 and shown as
    // 1:02; minutes wrap at 60, so any hours are dropped.
    long secondsLeft = Math.round((durationMs - progressMs) / 1000.0);
    long seconds = secondsLeft % 60;
    long minutes = secondsLeft / 60 % 60;

    formatBuilder.setLength(0);
    // At progress 0 only the position in the break is shown, with no remaining time.
    String timeString =
        progressMs == 0
            ? formatter.format("%s %d %s %d", labels.getLabel(RNLabels.KEY_ADS_COUNT_DOWN_AD),indexInBreak, labels.getLabel(RNLabels.KEY_ADS_COUNTDOWN_OF), adCountInBreak).toString()
            : formatter.format("%s %d %s %d (%d:%02d)", labels.getLabel(RNLabels.KEY_ADS_COUNT_DOWN_AD),indexInBreak, labels.getLabel(RNLabels.KEY_ADS_COUNTDOWN_OF), adCountInBreak, minutes, seconds).toString();
    adsCountDownTextView.setText(timeString);

    // A negative skip point means this ad cannot be skipped, so both skip views are hidden.
    if (whenSkippableMs < 0) {
      skipCountDownTextView.setVisibility(GONE);
      skipTextView.setVisibility(GONE);
    } else if (progressMs < whenSkippableMs) {
      skipCountDownTextView.setVisibility(VISIBLE);
      skipTextView.setVisibility(GONE);
      // Truncates: 4900 ms left shows 4s, and 999 ms left shows 0s until the skip button replaces
      // it.
      int skipSecondsLeft = (int) ((whenSkippableMs - progressMs) / 1000.0);
      String skipCountDownString = String.format("%s %ds",labels.getLabel(RNLabels.KEY_SKIP_AD_IN), skipSecondsLeft);
      skipCountDownTextView.setText(skipCountDownString);
    } else {
      // Progress has reached the skip point, so the countdown gives way to the tappable skip text.
      skipCountDownTextView.setVisibility(GONE);
      skipTextView.setVisibility(VISIBLE);
      skipTextView.setText(labels.getLabel(RNLabels.KEY_SKIP_AD));
    }
  }
}
