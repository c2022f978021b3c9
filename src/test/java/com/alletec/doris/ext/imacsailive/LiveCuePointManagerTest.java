/*
 * Serves a generated live HLS playlist of thirty 2-second AAC segments, each with its own program
 * date time; segment 10 carries a DATERANGE with a SCTE-35 out cue and a planned duration of 6 s.
 * The live player is built, its cue point manager is read from a private field, and a listener
 * records every prepare, enter and exit call. For each call it keeps the text, the elapsed
 * realtime and the stream's wall time. After loading and running until three calls arrive, the
 * test checks their order and timing.
 */
package com.alletec.doris.ext.imacsailive;

import static com.alletec.doris.ext.ExtTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.ExtTestSupport;
import com.alletec.doris.ext.ExtTestSupport.MediaServer;
import com.alletec.doris.ext.ExtTestSupport.RecordingOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SCTE-35 cues of a live HLS manifest drive the live cue points of the IMA CSAI live player. */
@RunWith(RobolectricTestRunner.class)
public class LiveCuePointManagerTest {

  // 2026-01-01T00:00:00Z, the program date time of the first segment
  private static final long STREAM_START_MS = 1_767_225_600_000L;
  /**
   * Segment i starts 2·i s after the first, so the cue on segment 10 falls 20 000 ms after stream
   * start, matching the DATERANGE START-DATE.
   */
  private static final long CUE_OUT_MS = STREAM_START_MS + 20_000;
  // splice_insert, out of network, immediate, auto return after a break of 6 s (540000 ticks of 90 kHz)
  private static final String SPLICE_OUT = "0xFC302500000000000000FFF00F05000000017FFFFE00083D60000100000000000000000000";

  /**
   * record fills all three lists together, so index k of each list belongs to the same call.
   */
  private final List<String> calls = new ArrayList<>();
  private final List<Long> callRealtimesMs = new ArrayList<>();
  private final List<Long> callWallTimesMs = new ArrayList<>();

  @Test
  public void aSpliceOutInTheManifestPreparesEntersAndExitsItsCuePointOnTime() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // TIME-OFFSET=8 starts playback 8 s in, at segment 4, which leaves 12 s of content before the
    // cue at 20 s.
    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-START:TIME-OFFSET=8\n");
    try (MediaServer server = new MediaServer()) {
      for (int i = 0; i < 30; i++) {
        // The seconds are 2·i written with two digits; for i = 29 this gives 58, so all thirty
        // times fit within one minute.
        playlist.append("#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:").append(String.format("%02d", 2 * i))
            .append(".000Z\n");
        // The DATERANGE sits just before segment 10's EXTINF, so it belongs to the segment that
        // starts at 20 s; its END-DATE is 6 s later, matching PLANNED-DURATION.
        if (i == 10) {
          playlist.append("#EXT-X-DATERANGE:ID=\"splice-1\",START-DATE=\"2026-01-01T00:00:20.000Z\",")
              .append("END-DATE=\"2026-01-01T00:00:26.000Z\",PLANNED-DURATION=6.000,SCTE35-OUT=")
              .append(SPLICE_OUT).append('\n');
        }
        playlist.append("#EXTINF:2.0,\nseg").append(i).append(".aac\n");
        // Every segment gets a 2 s ADTS body to match its EXTINF.
        server.put("/seg" + i + ".aac", ExtTestSupport.adts(2));
      }
      server.put("/live.m3u8", playlist.toString());

      FrameLayout adContainer = new FrameLayout(context);
      ExoDorisImaCsaiLivePlayer player = new ExoDorisImaCsaiLiveBuilder(context)
          .setLiveAdSurfaceView(new SurfaceView(context))
          .setAdViewProvider(() -> adContainer)
          .build();
      RecordingOutput output = new RecordingOutput();
      player.setDorisListener(output);
      LiveCuePointManager cuePointManager = field(player, "cuePointManager");
      cuePointManager.addListener(new LiveCuePointManager.Listener() {
        @Override
        public void onCuePointPrepareEvent(@Nullable String cuePointId, long durationUs, boolean autoEnter) {
          // The 6 s break is expected as a durationUs of 6 000 000.
          record("prepare " + cuePointId + " " + durationUs, player);
        }

        @Override
        public void onCuePointEnterEvent(@Nullable String cuePointId) {
          record("enter " + cuePointId, player);
        }

        @Override
        public void onCuePointExitEvent(@Nullable String cuePointId) {
          record("exit " + cuePointId, player);
        }
      });

      // The first argument of ImaCsaiProperties.from is null and only the mid-roll tag URL is
      // given; /midroll.xml is not served.
      player.load(new SourceBuilder()
          .setUrl(server.url("/live.m3u8"))
          .setImaCsaiProperties(ImaCsaiProperties.from(null, server.url("/midroll.xml")))
          .build());
      // From the start offset of 8 s, the cue at 20 s plus its 6 s break ends 18 s into playback,
      // well inside the 40 s of player time allowed.
      assertTrue(ExtTestSupport.runUntil(() -> calls.size() == 3, 40_000));
      // The player is released inside the try block, so it stops before the server closes.
      player.release();
    }

    assertEquals("prepare cue-1 6000000", calls.get(0));
    assertEquals("enter cue-1", calls.get(1));
    assertEquals("exit cue-1", calls.get(2));
    // prepared within the 8 s before the cue, entered at the cue, left when its 6 s are over
    assertTrue(callWallTimesMs.get(0) >= CUE_OUT_MS - 8_500 && callWallTimesMs.get(0) < CUE_OUT_MS);
    // Entry is measured in stream wall time and must land within 500 ms of the cue.
    assertTrue(Math.abs(callWallTimesMs.get(1) - CUE_OUT_MS) <= 500);
    // Exit is measured in elapsed realtime as the gap after entry, which must be 6 s give or take
    // 500 ms.
    assertTrue(Math.abs(callRealtimesMs.get(2) - callRealtimesMs.get(1) - 6_000) <= 500);
  }

  private void record(String call, ExoDorisImaCsaiLivePlayer player) {
    calls.add(call);
    callRealtimesMs.add(SystemClock.elapsedRealtime());
    // Stream wall time is the window start time plus the position within the window.
    callWallTimesMs.add(player.getWindowStartTime() + player.getCurrentPosition());
  }
}
