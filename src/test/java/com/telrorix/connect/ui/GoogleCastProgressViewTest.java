/*
 * Checks the Cast controller's progress view as it follows a scripted CastReceiver, and the
 * progress events that JsProgressListener sends to JS. Time moves by idling the Robolectric main
 * looper, which runs the view's scheduled updates. During an ad the view shows countdown and skip
 * texts. After the ads it shows content time with the ad break left out. One test drags the seek
 * bar and reads the SEEK request sent to the receiver.
 */
package com.telrorix.connect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableMap;
import com.telrorix.connect.R;
import com.telrorix.connect.session.JsProgressListener;
import com.telrorix.connect.utils.EventEmitter;
import com.telrorix.testhost.CastReceiver;
import com.telrorix.testhost.ReactTestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The cast controller's progress views following a receiver, and progress events to JS. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCastProgressViewTest {

  private Activity activity;
  private GoogleCastProgressView view;

  /** 2 min of content with two 10 s ads at 1 min. */
  private final CastReceiver receiver = new CastReceiver(false, 120_000)
      .addClip("mid1", 10_000, 5_000, "https://ads.example/1")
      .addClip("mid2", 10_000, -1, null)
      .addBreak("b2", 60_000, false, "mid1", "mid2");

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    view = new GoogleCastProgressView(activity);
    activity.setContentView(view);
  }

  @Test
  public void showsAdCountdownThenContentProgressWithoutTheAds() {
    receiver.playAd(60_000, "b2", "mid1", 0);
    view.setRemoteMediaClient(receiver.getClient());
    idle(Duration.ofMillis(10));

    assertEquals(View.VISIBLE, view.findViewById(R.id.connect_ad_progress).getVisibility());
    assertEquals("Ad 1 of 2", text(R.id.ad_countdown_text));
    // mid1 becomes skippable at 5 000 ms, so the view counts down "Skip In 5s" and keeps the skip
    // button hidden.
    assertEquals("Skip In 5s", text(R.id.ad_skip_countdown_text));
    assertEquals(View.GONE, view.findViewById(R.id.ad_skip_text).getVisibility());
    assertEquals("Learn more", text(R.id.ad_learn_more_text));
    SeekBar seekBar = view.findViewById(R.id.progressBar);
    // The seek bar has no thumb while an ad plays, so it cannot be dragged.
    assertNull(seekBar.getThumb());

    // the receiver plays on: 6 s into the ad the client reports progress
    idle(Duration.ofMillis(6_500));
    // About 6 s into the 10 s ad, the remaining time reads 0:04, and the skip button is shown
    // because 5 s have passed.
    assertEquals("Ad 1 of 2 (0:04)", text(R.id.ad_countdown_text));
    assertEquals(View.VISIBLE, view.findViewById(R.id.ad_skip_text).getVisibility());
    assertEquals("Skip Ad", text(R.id.ad_skip_text));

    receiver.playAd(70_000, "b2", "mid2", 0);
    idle(Duration.ofMillis(10));
    assertEquals("Ad 2 of 2", text(R.id.ad_countdown_text));
    // mid2 has a skip offset of -1, so no skip countdown is shown.
    assertEquals(View.GONE, view.findViewById(R.id.ad_skip_countdown_text).getVisibility());

    receiver.play(80_000);
    receiver.play(80_100);
    idle(Duration.ofMillis(900));
    assertEquals(View.GONE, view.findViewById(R.id.connect_ad_progress).getVisibility());
    assertNotNull(seekBar.getThumb());
    // 1 min 1 s of content of 2 min: the ad break is left out of both
    assertEquals("01:01", text(R.id.currentTimeTextView));
    assertEquals("02:00", text(R.id.durationTextView));
    assertEquals(120_000, seekBar.getMax());
  }

  @Test
  public void vodSeekBarSpansBetweenTheTimesAndADragSeeksTheReceiver() {
    CastReceiver vod = new CastReceiver(false, 120_000);
    vod.play(30_000);
    view.setRemoteMediaClient(vod.getClient());
    idle(Duration.ofMillis(1_000));

    // the seek bar fills the space between the times, the duration at the end
    SeekBar seekBar = view.findViewById(R.id.progressBar);
    View duration = view.findViewById(R.id.durationTextView);
    assertEquals(((View) duration.getParent()).getWidth(), duration.getRight());
    assertEquals(view.findViewById(R.id.currentTimeTextView).getRight(), seekBar.getLeft());
    assertEquals(duration.getLeft(), seekBar.getRight());
    // a drag to three quarters of it seeks the receiver there
    int[] at = new int[2];
    seekBar.getLocationInWindow(at);
    int padding = seekBar.getPaddingLeft();
    // The touch x is three quarters of the way along the track inside the left and right padding.
    float x = at[0] + padding + (seekBar.getWidth() - 2 * padding) * 0.75f;
    float y = at[1] + seekBar.getHeight() / 2f;
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
      MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
      view.getRootView().dispatchTouchEvent(event);
      event.recycle();
    }
    JSONObject seek = vod.getRequests().get(vod.getRequests().size() - 1);
    assertEquals("SEEK", seek.optString("type"));
    // Three quarters of the 120 s duration is 90 s, checked to within 1 s.
    assertEquals(90, seek.optDouble("currentTime"), 1);
  }

  @Test
  public void progressReachesJsWithTheSessionDuration() {
    ReactTestHost host = new ReactTestHost();
    JsProgressListener listener = new JsProgressListener();
    listener.setEventEmitter(new EventEmitter(host.createContext(activity.getApplicationContext())));
    listener.setEnabled(true);
    // The listener is registered on the client with its own period, so one idle of PERIOD_MS gives
    // at least one event.
    receiver.getClient().addProgressListener(listener, JsProgressListener.PERIOD_MS);
    receiver.play(30_000);

    idle(Duration.ofMillis(JsProgressListener.PERIOD_MS));
    ReactTestHost.Event event = host.getEvents("DCE_SESSION_MANAGER_CURRENT_POSITION").get(0);
    ReadableMap progress = (ReadableMap) event.data;
    assertEquals(36_000, progress.getDouble("currentPosition"), 100);
    // Unlike the seek bar, the duration sent to JS is the full 140 000 stream, ads included.
    assertEquals(140_000, progress.getDouble("duration"), 0);
  }

  private String text(int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Advances the main looper's clock by the given span and runs every task that comes due in it.
   */
  private void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }
}
