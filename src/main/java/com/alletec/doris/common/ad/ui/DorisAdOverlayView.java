/*
 * Overlay that sits over ad playback and shows the ad countdown, a skip countdown or skip button,
 * a learn-more link and an ad choices icon, passing clicks and touches to a single Listener. The
 * constructor inflates the layout, adds the ad choices child, wires the click handlers, and leaves
 * the overlay disabled and hidden, so callers must call setOverlayEnabled(true) before show() has
 * any effect. setSkipOffset and setAdChoicesIcon store per-ad state. updateAdsProgress then reads
 * that state on each position tick to refresh the texts and icon. UI changes are posted to the
 * view's message queue, so they run on the UI thread in call order.
 */
package com.alletec.doris.common.ad.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.R;
import com.alletec.doris.common.ad.sdk.Advert;

import java.util.Formatter;
import java.util.Locale;

/**
 * Overlay view showing ad countdown, learn more, skip and ad choices controls
 */
public class DorisAdOverlayView extends ConstraintLayout {

    /**
     * Only read by updateAdsCountDown: when true and the settings' hideAdUiElements flag is set,
     * the countdown text is left untouched.
     */
    private boolean isLive;
    /**
     * UI enabled
     */
    private boolean isEnabled;
    private final TextView learnMoreTextView;
    private final TextView skipTextView;
    private final TextView skipCountDownTextView;
    private final TextView adsCountDownTextView;
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    private final DorisAdChoicesView adChoicesView;
    @Nullable
    private Listener listener;

    /**
     * Cleared by hideAdChoices, so once hidden the icon stays hidden until setAdChoicesIcon
     * supplies it again.
     */
    @Nullable
    private Advert.VastIcon adChoices;
    /**
     * Both values feed the remaining-time calculation in updateSkipCountDown and updateAdChoices;
     * a negative skip offset turns the skip UI off.
     */
    private long adDurationMs;
    private long skipOffsetMs;
    private final AdGlobalSettings adGlobalSettings;

    public DorisAdOverlayView(
        boolean isTv,
        @NonNull ViewGroup viewGroup,
        @Nullable AdGlobalSettings adGlobalSettings
    ) {
        super(viewGroup.getContext());

        // A null argument is replaced by a default instance, so the adGlobalSettings field is
        // never null for the later reads.
        adGlobalSettings = adGlobalSettings == null ? new AdGlobalSettings(false, false, false, null) : adGlobalSettings;
        this.adGlobalSettings = adGlobalSettings;
        this.formatBuilder = new StringBuilder();
        // The formatter writes into formatBuilder, which is reused for every countdown update and
        // reset before each format.
        this.formatter = new Formatter(formatBuilder, Locale.getDefault());

        /*
            INFLATE
         */
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the layout's children to the overlay, so the
        // findViewById lookups below must come after it.
        inflater.inflate(R.layout.doris_ad_overlay, this);
        this.adsCountDownTextView = findViewById(R.id.doris_ad_countdown_text);
        this.learnMoreTextView = findViewById(R.id.doris_ad_learn_more_text);
        this.skipCountDownTextView = findViewById(R.id.doris_ad_skip_countdown_text);
        this.skipTextView = findViewById(R.id.doris_ad_skip_text);

        this.adChoicesView = new DorisAdChoicesView(isTv, this);
        adChoicesView.setId(R.id.component_ad_choices);

        /*
            SET AD CHOICES LAYOUT PARAMS
         */
        ConstraintLayout.LayoutParams adChoicesLayoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        addView(adChoicesView, adChoicesLayoutParams);

        /*
            SET ACTION LISTENERS
         */
        learnMoreTextView.setText(adGlobalSettings.adLabels.getLearnMoreLabel());
        learnMoreTextView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLearnMoreClick(v);
            }
        });
        skipTextView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSkipClick(v);
            }
        });
        // Clicking the icon also hides it and clears adChoices, so later progress updates do not
        // load it again.
        this.adChoicesView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdChoicesClick(v);
            }
            hideAdChoices();
        });
        // The listener is set on the overlay itself, so v is the overlay and the child comparisons
        // all pass; the return value comes down to isEnabled, and an enabled overlay consumes its
        // touches. Only ACTION_DOWN is forwarded to the listener.
        this.setOnTouchListener((v, event) -> {
            if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onTouch(v, event);
            }
            return this.isEnabled && v != learnMoreTextView &&
                v != skipCountDownTextView && v != skipTextView && v != adChoicesView;
        });
        setOverlayEnabled(false);
        hide();
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    public void setOverlayEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public boolean isOverlayEnabled() {
        return this.isEnabled;
    }

    /**
     * Show the ad overlay
     */
    public void show() {
        // Unlike hide, show is gated on the enabled flag and does nothing while disabled.
        if (!isEnabled) {
            return;
        }
        this.post(() -> {
            DorisAdOverlayView.this.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Hide the ad overlay
     */
    public void hide() {
        // Resets every child along with the overlay. The countdown goes INVISIBLE rather than
        // GONE, so it keeps its layout space.
        this.post(() -> {
            DorisAdOverlayView.this.setVisibility(View.GONE);
            this.learnMoreTextView.setVisibility(View.GONE);
            this.adsCountDownTextView.setVisibility(View.INVISIBLE);
            this.skipTextView.setVisibility(View.GONE);
            this.skipCountDownTextView.setVisibility(View.GONE);
            hideAdChoices();
        });
    }

    /**
     * Set listener
     *
     * @param listener listener
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void showLearnMoreText(boolean shouldShow) {
        this.post(() -> {
            learnMoreTextView.setVisibility(shouldShow ? VISIBLE : GONE);
        });
    }

    /**
     * Opens an activity with a provided URL.
     *
     * @param clickThroughUrl ClickThroughUrl
     */
    public void openClickThroughUrl(@Nullable String clickThroughUrl) {
        // Null or empty URLs are ignored, so no intent is built for them.
        if (TextUtils.isEmpty(clickThroughUrl)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No installed app can handle the link; ignore the click
        }
    }

    /**
     * Set ad choices icon
     *
     * @param adChoices ad choices icon
     */
    public void setAdChoicesIcon(@Nullable Advert.VastIcon adChoices) {
        this.adChoices = adChoices;
        if (adChoices == null) {
            // A non-null icon is only stored here; it is shown later by updateAdChoices once the
            // position check passes.
            post(this::hideAdChoices);
        }
    }

    /**
     * Set skip offset
     */
    public void setSkipOffset(long durationMs, long skipOffsetMs) {
        this.adDurationMs = durationMs;
        this.skipOffsetMs = skipOffsetMs;
        // The skip button is enabled and made focusable after the new duration and offset are in
        // place.
        post(() -> enableSkip(true));
    }

    /**
     * Update ads count down text
     *
     * @param adNumber     Current ad number
     * @param totalAds     Total number of ads
     * @param adPositionMs Ad position in ms
     */
    public void updateAdsProgress(int adNumber, long totalAds, long adPositionMs) {
        // The three updates run together in one posted task, so they all see the same position.
        this.post(() -> {
            updateAdsCountDown(adNumber, totalAds, adPositionMs);
            updateSkipCountDown(adPositionMs);
            updateAdChoices(adPositionMs);
        });
    }

    /**
     * Update ad countdown
     */
    private void updateAdsCountDown(int adNumber, long totalAds, long adPositionMs) {
        if (adGlobalSettings.hideAdUiElements && this.isLive) {
            return;
        }
        // The text shows the elapsed position, not the time left. For example, 83,600 ms rounds to
        // 84 s, which gives minutes 1 and seconds 24, so the text reads "Ad 2 of 3 : (1:24)".
        // Minutes wrap at 60, so hours are dropped.
        long totalDuration = Math.round(adPositionMs / 1000.0);
        long seconds = totalDuration % 60;
        long minutes = (totalDuration / 60) % 60;

        // Formatter appends to the builder, so without this reset each update would add to the
        // previous text.
        this.formatBuilder.setLength(0);
        Object[] timeArgs = {
                adGlobalSettings.adLabels.getAdsCountDownAdLabel(), adNumber, adGlobalSettings.adLabels.getAdsCountDownOfLabel(), totalAds, minutes, seconds
        };
        String ot = formatter.format("%s %d %s %d : (%d:%02d)", timeArgs).toString();
        this.adsCountDownTextView.setText(ot);
        this.adsCountDownTextView.setVisibility(VISIBLE);
    }

    /**
     * Update the skip countdown
     */
    private void updateSkipCountDown(long curPosition) {
        // A negative offset means no skip control: both the countdown and the button are hidden.
        if (skipOffsetMs < 0) {
            skipCountDownTextView.setVisibility(GONE);
            skipTextView.setVisibility(GONE);
        } else {
            // Remaining time rounded to whole seconds
            long remainingTimeMs = Math.round((adDurationMs - curPosition) / 1000.0) * 1000L;
            // Example with duration 30,000 and offset 20,000. At position 12,400 the remaining
            // time is 18,000, which is below the offset, so the countdown reads "Skip in 2s". At
            // position 5,000 the remaining time is 25,000, so the skip button is shown instead.
            if (remainingTimeMs < skipOffsetMs) {
                skipCountDownTextView.setVisibility(VISIBLE);
                skipTextView.setVisibility(GONE);
                enableSkip(true);
                // The cast truncates toward zero, but both operands are whole seconds here, so the
                // result is exact.
                int skipIn = (int) ((skipOffsetMs - remainingTimeMs) / 1000.0);
                String text = String.format("%s %ds", adGlobalSettings.adLabels.getSkipCountDownLabel(), skipIn);
                skipCountDownTextView.setText(text);
            } else {
                skipCountDownTextView.setVisibility(GONE);
                skipTextView.setVisibility(VISIBLE);
                skipTextView.setText(adGlobalSettings.adLabels.getSkipLabel());
            }
        }
    }

    /**
     * Update ad choices state
     *
     * @param curPosition Current position
     */
    private void updateAdChoices(long curPosition) {
        if (!adGlobalSettings.isWhyThisAdIconEnabled || this.adChoices == null) {
            return;
        }
        long remainingTimeMs = Math.round((adDurationMs - curPosition) / 1000.0) * 1000L;
        // Hiding applies only when the icon has a positive duration. Example: with offset 5,000,
        // duration 10,000 and 20,000 ms remaining, 20,000 exceeds 15,000, so the icon is hidden
        // and adChoices is cleared; later calls then return at the null check.
        if (this.adChoices.durationMs > 0 && remainingTimeMs > (this.adChoices.offsetMs + this.adChoices.durationMs)) {
            //hide vast icon
            hideAdChoices();
        } else if (remainingTimeMs >= this.adChoices.offsetMs && this.adChoicesView.getVisibility() != VISIBLE) {
            //show ad choice icon
            adChoicesView.loadAdChoicesIcon(this.adChoices);

        }
    }

    /**
     * Runs directly rather than posted, so callers must already be on the UI thread; the click
     * handler and the posted tasks are.
     */
    private void hideAdChoices() {
        this.adChoices = null;
        this.adChoicesView.setVisibility(GONE);
    }

    /**
     * Focusability is toggled along with the enabled state, so a disabled skip button cannot take
     * key focus.
     */
    public void enableSkip(boolean enabled) {
        this.skipTextView.setEnabled(enabled);
        this.skipTextView.setFocusable(enabled);
    }

    /**
     * Listener for learn more, skip, ad choices selections and overlay touches
     */
    public interface Listener {
        /**
         * Called when learn more has been selected
         *
         * @param view selected view
         */
        void onLearnMoreClick(View view);

        /**
         * Called when skip has been selected
         *
         * @param view selected view
         */
        void onSkipClick(View view);

        /**
         * Called when ad choices has been selected
         *
         * @param view selected view
         */
        void onAdChoicesClick(View view);

        /**
         * Touch overlay
         *
         * @param event touch event
         */
        void onTouch(View view, MotionEvent event);
    }

}
