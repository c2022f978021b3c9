/*
 * Checks that CastTimeAdjuster maps receiver stream times to seek-bar times with ad breaks cut
 * out, both ways, and turns media status and progress updates into ad events. A scripted
 * CastReceiver supplies clips, breaks and the current playback state. A recorder listener keeps
 * the latest ad markers and logs each ad event as a string.
 */
package com.telrorix.connect.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telrorix.testhost.CastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Receiver times against a seek bar without the ad breaks, and ad events from the media status. */
@RunWith(RobolectricTestRunner.class)
public class CastTimeAdjusterTest {

  private final List<String> events = new ArrayList<>();
  private CastTimeAdjuster.AdMarkers markers;

  /**
   * Keeps only the position from progress events, so the expected lists stay short.
   */
  private final CastTimeAdjuster.AdEventListener recorder = new CastTimeAdjuster.AdEventListener() {
    @Override
    public void onAdMarkerChanged(CastTimeAdjuster.AdMarkers adMarkers) {
      markers = adMarkers;
    }

    @Override
    public void onAdBreakStarted(String breakId) {
      events.add("breakStarted " + breakId);
    }

    @Override
    public void onAdStarted(String adId, int adIndex, int totalAdCount, long durationMs, long whenSkippableMs, String clickThroughUrl) {
      events.add("adStarted " + adId + " " + adIndex + "/" + totalAdCount + " " + durationMs + " " + whenSkippableMs + " " + clickThroughUrl);
    }

    @Override
    public void onAdProgressUpdated(String adId, int adIndex, int totalAdCount, long positionMs, long durationMs, long whenSkippableMs) {
      events.add("adProgress " + adId + " " + positionMs);
    }

    @Override
    public void onAdEnded(String adId) {
      events.add("adEnded " + adId);
    }

    @Override
    public void onAdBreakEnded(String breakId) {
      events.add("breakEnded " + breakId);
    }
  };

  /** 2 min of content; a watched 10 s pre-roll, and two 10 s ads at 1 min of content. */
  private CastReceiver vod() {
    // Break positions are on the receiver's stream timeline. With the 10 s pre-roll at 0 and 20 s
    // of mid-roll at 60 000, the stream is 0-10 s pre-roll, 10-60 s content, 60-80 s ads and
    // 80-150 s content.
    return new CastReceiver(false, 120_000)
        .addClip("pre", 10_000, -1, null)
        .addClip("mid1", 10_000, 5_000, "https://ads.example/1")
        .addClip("mid2", 10_000, -1, null)
        .addBreak("b1", 0, true, "pre")
        .addBreak("b2", 60_000, false, "mid1", "mid2");
  }

  /**
   * The listener is added before the first status update, and pending listeners are flushed
   * afterwards, so the recorder receives the markers and events of the initial status.
   */
  private CastTimeAdjuster adjusterOn(CastReceiver receiver) {
    CastTimeAdjuster adjuster = new CastTimeAdjuster();
    adjuster.setMediaClient(receiver.getClient());
    adjuster.addListener(recorder);
    adjuster.onStatusUpdated();
    adjuster.handlePendingListeners();
    return adjuster;
  }

  @Test
  public void vodTimesLeaveTheAdBreaksOut() {
    CastReceiver receiver = vod();
    receiver.play(40_000);
    CastTimeAdjuster adjuster = adjusterOn(receiver);

    // 5 000 is inside the pre-roll and maps to 0. 40 000 minus the 10 s pre-roll gives 30 000. 70
    // 000 is inside the mid break and maps to the break's own position, 60 000 - 10 000 = 50 000.
    // 100 000 - 30 000 of ads gives 70 000.
    assertEquals(0, adjuster.scaleClientToSeekbarMs(5_000));
    assertEquals(30_000, adjuster.scaleClientToSeekbarMs(40_000));
    assertEquals(50_000, adjuster.scaleClientToSeekbarMs(70_000));
    assertEquals(70_000, adjuster.scaleClientToSeekbarMs(100_000));
    assertEquals(120_000, adjuster.scaleClientToSeekbarMs(150_000));
    // The reverse mapping puts the skipped ad time back in, for example 70 000 + 10 000 + 20 000 =
    // 100 000.
    assertEquals(40_000, adjuster.scaleSeekbarToClientMs(30_000));
    assertEquals(100_000, adjuster.scaleSeekbarToClientMs(70_000));
    // only the break not yet watched is marked
    assertArrayEquals(new long[] {50_000}, markers.adGroupTimesMs);
  }

  @Test
  public void liveBreaksThatLeftTheWindowDoNotShiftTimes() {
    CastReceiver receiver = new CastReceiver(true, 0)
        .addClip("old", 30_000, -1, null)
        .addClip("new", 30_000, -1, null)
        .addBreak("b1", 50_000, true, "old")
        .addBreak("b2", 200_000, false, "new")
        .setLiveWindow(100_000, 400_000);
    receiver.play(300_000);
    CastTimeAdjuster adjuster = adjusterOn(receiver);
    // The window reported here is the same as the receiver's live window.
    adjuster.onProgressUpdated(true, 100_000, 400_000);

    // 300 000 minus the window start of 100 000, minus the 30 s b2 break inside the window, gives
    // 170 000. b1 at 50 000 is before the window and takes nothing off.
    assertEquals(170_000, adjuster.scaleClientToSeekbarMs(300_000));
    assertEquals(300_000, adjuster.scaleSeekbarToClientMs(170_000));
    assertEquals(270_000, adjuster.scaleClientToSeekbarMs(400_000));
    // b2 at 200 000 is 100 000 after the window start.
    assertArrayEquals(new long[] {100_000}, markers.adGroupTimesMs);
  }

  @Test
  public void mediaStatusDrivesAdEvents() {
    CastReceiver receiver = vod();
    receiver.playAd(60_000, "b2", "mid1", 0);
    CastTimeAdjuster adjuster = adjusterOn(receiver);
    // The first status, already inside the break, reports the break start and then the first ad,
    // with its 1-based index of 2, duration, 5 s skip offset and click-through URL.
    assertEquals(List.of("breakStarted b2", "adStarted mid1 1/2 10000 5000 https://ads.example/1"), events);

    events.clear();
    receiver.playAd(63_000, "b2", "mid1", 3_000);
    // Progress events come from onProgressUpdated, not from status updates.
    adjuster.onProgressUpdated(false, 0, 150_000);
    receiver.playAd(70_000, "b2", "mid2", 0);
    adjuster.onStatusUpdated();
    // 80 000 is the first stream time after the 20 s break that began at 60 000.
    receiver.play(80_000);
    adjuster.onStatusUpdated();
    // the break ends with the first status that has neither break nor clip after its last clip
    assertEquals("adEnded mid2", events.get(events.size() - 1));
    receiver.play(81_000);
    adjuster.onStatusUpdated();

    // The ad end of mid1 comes before the start of mid2, and the break end comes only with the
    // following status at 81 000.
    assertEquals(List.of(
        "adProgress mid1 3000",
        "adEnded mid1", "adStarted mid2 2/2 10000 -1 null",
        "adEnded mid2", "breakEnded b2"), events);
  }
}
