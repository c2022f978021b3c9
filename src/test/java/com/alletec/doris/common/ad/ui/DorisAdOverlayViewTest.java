/*
 * Exercises the ad overlay view placed in a ConstraintLayout inside a Robolectric activity. Each
 * test creates the overlay through the factory, attaches a listener that records callbacks by
 * name, enables it and shows it. It then drives the overlay with setSkipOffset and
 * updateAdsProgress as a player would during an ad break. After each step the main looper runs, so
 * posted view updates apply before texts and visibility are checked. Cases cover the countdown and
 * skip texts, custom and default labels, live streams, a disabled overlay, and the timed AdChoices
 * icon.
 */
package com.alletec.doris.common.ad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.R;
import com.alletec.doris.common.ad.sdk.Advert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DorisAdOverlayViewTest {

    private Activity activity;
    private ConstraintLayout container;
    /**
     * Keeps callback order, so assertions check the sequence of clicks as well as which ones
     * happened.
     */
    private final List<String> calls = new ArrayList<>();

    private final DorisAdOverlayView.Listener listener = new DorisAdOverlayView.Listener() {
        @Override
        public void onLearnMoreClick(View view) {
            calls.add("learnMore");
        }

        @Override
        public void onSkipClick(View view) {
            calls.add("skip");
        }

        @Override
        public void onAdChoicesClick(View view) {
            calls.add("adChoices");
        }

        @Override
        public void onTouch(View view, MotionEvent event) {
            calls.add("touch");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new ConstraintLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
    }

    private DorisAdOverlayView createOverlay(AdGlobalSettings settings) {
        // The first argument enables the overlay; disabledOverlayIsNotShown passes false to get
        // one that never appears.
        DorisAdOverlayView overlay = DorisAdOverlayFactory.createView(true, container, settings);
        overlay.setListener(listener);
        overlay.setOverlayEnabled(true);
        overlay.show();
        idle();
        return overlay;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(DorisAdOverlayView overlay, int id) {
        return overlay.findViewById(id);
    }

    @Test
    public void overlayShowsCountdownSkipAndLearnMoreThroughAnAdBreak() {
        // Labels in order: learn more, ad, the word between ad numbers, the skip countdown prefix,
        // and the skip text, as the expected strings below show.
        AdLabels labels = new AdLabels("Learn", "Advert", "from", "Skip after", "Skip now");
        DorisAdOverlayView overlay = createOverlay(new AdGlobalSettings(false, false, false, labels));
        assertSame(overlay, container.findViewById(R.id.doris_ad_overlay));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // First ad of two: 30 s long, skippable after 5 s; 28 s remain
        overlay.setSkipOffset(30_000, 5_000);
        overlay.showLearnMoreText(true);
        // 28 s remaining of a 30 s ad means 2 s elapsed; with skip allowed at 5 s that leaves 3 s,
        // shown as "Skip after 3s", and the remaining time is shown as m:ss, "(0:28)".
        overlay.updateAdsProgress(1, 2, 28_000);
        idle();
        TextView countdown = text(overlay, R.id.doris_ad_countdown_text);
        TextView skipCountdown = text(overlay, R.id.doris_ad_skip_countdown_text);
        TextView skip = text(overlay, R.id.doris_ad_skip_text);
        TextView learnMore = text(overlay, R.id.doris_ad_learn_more_text);
        assertEquals("Advert 1 from 2 : (0:28)", countdown.getText().toString());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("Skip after 3s", skipCountdown.getText().toString());
        assertEquals(View.VISIBLE, skipCountdown.getVisibility());
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals("Learn", learnMore.getText().toString());
        assertEquals(View.VISIBLE, learnMore.getVisibility());

        // 6 s into the ad the skip button replaces the countdown
        overlay.updateAdsProgress(1, 2, 24_000);
        idle();
        assertEquals(View.GONE, skipCountdown.getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("Skip now", skip.getText().toString());
        // performClick returns true only when a click listener is attached, so this also proves
        // the skip text is wired.
        assertTrue(skip.performClick());
        learnMore.performClick();
        assertEquals(List.of("skip", "learnMore"), calls);

        // The URL is opened with an ACTION_VIEW intent on the activity, which Robolectric records
        // instead of launching.
        overlay.openClickThroughUrl("https://example.com/landing");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/landing", intent.getDataString());

        // End of the break
        overlay.hide();
        idle();
        // Hiding also resets the skip and learn-more texts, so a following ad starts from a clean
        // state.
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.GONE, learnMore.getVisibility());
    }

    @Test
    public void skipIsEnabledAgainOnANextAdSkippableFromItsStart() {
        DorisAdOverlayView overlay = createOverlay(null);
        TextView skip = text(overlay, R.id.doris_ad_skip_text);
        overlay.setSkipOffset(10_000, 2_000);
        // 5 s of a 10 s ad have played, past the 2 s offset, so the skip button shows.
        overlay.updateAdsProgress(1, 2, 5_000);
        idle();
        // the player disables skip once the viewer skipped
        overlay.enableSkip(false);
        assertFalse(skip.isEnabled());

        // An offset of 0 makes the next ad skippable from its start; the update must re-enable and
        // make focusable the button that enableSkip(false) turned off.
        overlay.setSkipOffset(10_000, 0);
        overlay.updateAdsProgress(2, 2, 10_000);
        idle();
        assertEquals(View.VISIBLE, skip.getVisibility());
        // With null settings the default skip text is used.
        assertEquals("Skip Ad", skip.getText().toString());
        assertTrue(skip.isEnabled());
        assertTrue(skip.isFocusable());
    }

    @Test
    public void negativeSkipOffsetHidesSkipAndDefaultLabelsAreUsed() {
        DorisAdOverlayView overlay = createOverlay(new AdGlobalSettings(false, false, false, null));
        // A negative offset means the ad cannot be skipped, so both skip views stay gone; 61,000
        // ms remaining is shown as "1:01".
        overlay.setSkipOffset(15_000, -1);
        overlay.updateAdsProgress(2, 3, 61_000);
        idle();
        assertEquals("Ad 2 of 3 : (1:01)", text(overlay, R.id.doris_ad_countdown_text).getText().toString());
        assertEquals(View.GONE, text(overlay, R.id.doris_ad_skip_text).getVisibility());
        assertEquals(View.GONE, text(overlay, R.id.doris_ad_skip_countdown_text).getVisibility());
        assertEquals("More Info", text(overlay, R.id.doris_ad_learn_more_text).getText().toString());
    }

    @Test
    public void countdownIsHiddenOnLiveWhenAdUiElementsAreHidden() {
        // The first settings flag together with live mode makes the countdown INVISIBLE rather
        // than GONE, so it keeps its place in the layout.
        DorisAdOverlayView overlay = createOverlay(new AdGlobalSettings(true, false, false, null));
        overlay.setIsLive(true);
        overlay.setSkipOffset(15_000, -1);
        overlay.updateAdsProgress(1, 1, 10_000);
        idle();
        assertEquals(View.INVISIBLE, text(overlay, R.id.doris_ad_countdown_text).getVisibility());
    }

    @Test
    public void disabledOverlayIsNotShown() {
        // An overlay created disabled ignores show and stays gone.
        DorisAdOverlayView overlay = DorisAdOverlayFactory.createView(false, container, null);
        overlay.show();
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void adChoicesIconShowsFromItsOffsetUntilItsDurationEnds() {
        DorisAdOverlayView overlay = createOverlay(new AdGlobalSettings(false, true, false, null));
        DorisAdChoicesView adChoices = overlay.findViewById(R.id.component_ad_choices);
        assertNotNull(adChoices);
        // Width, height, horizontal and vertical position, program, then an offset of 3,000 ms and
        // a duration of 2,000 ms, so the icon should show from 3 s to 5 s into the ad.
        Advert.VastIcon icon = new Advert.VastIcon(20, 20, "right", "top", "AdChoices",
                3_000, 2_000, "http://127.0.0.1:1/icon.png", null, null);
        overlay.setSkipOffset(30_000, -1);
        overlay.setAdChoicesIcon(icon);

        // Elapsed time is the 30 s ad length minus the remaining time.
        overlay.updateAdsProgress(1, 1, 29_000); // 1 s into the ad: before the offset
        idle();
        assertEquals(View.GONE, adChoices.getVisibility());

        overlay.updateAdsProgress(1, 1, 27_000); // 3 s in
        idle();
        assertEquals(View.VISIBLE, adChoices.getVisibility());
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adChoices.getLayoutParams();
        // A "right", "top" icon is placed under the learn-more text and against the parent's right
        // edge.
        assertEquals(R.id.doris_ad_learn_more_text, params.topToBottom);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.rightToRight);

        // 6 s elapsed is past the 3 s offset plus 2 s duration.
        overlay.updateAdsProgress(1, 1, 24_000); // 6 s in: past offset + duration
        idle();
        assertEquals(View.GONE, adChoices.getVisibility());
    }

    @Test
    public void adChoicesClickReachesListenerAndHidesTheIcon() {
        DorisAdOverlayView overlay = createOverlay(new AdGlobalSettings(false, true, false, null));
        overlay.setSkipOffset(30_000, -1);
        // Offset 0 and duration 0: the icon is visible 1 s in, so a zero duration does not close
        // its display window.
        overlay.setAdChoicesIcon(new Advert.VastIcon(20, 20, "left", "bottom", "AdChoices",
                0, 0, "http://127.0.0.1:1/icon.png", null, null));
        overlay.updateAdsProgress(1, 1, 29_000);
        idle();
        DorisAdChoicesView adChoices = overlay.findViewById(R.id.component_ad_choices);
        assertEquals(View.VISIBLE, adChoices.getVisibility());
        adChoices.performClick();
        assertEquals(List.of("adChoices"), calls);
        // One click both notifies the listener and hides the icon.
        assertEquals(View.GONE, adChoices.getVisibility());
    }
}
