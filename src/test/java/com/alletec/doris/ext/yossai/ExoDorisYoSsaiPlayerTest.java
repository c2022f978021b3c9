/*
 * Plays server-side ad sources through the SSAI player against a local ad server and a local media
 * server: once as a VOD pre-roll, and once as a live break signalled by ID3 metadata inside the
 * audio segments. Each test serves an HLS playlist and ad markup, loads a source and polls until
 * AD_BREAK_ENDED is recorded. It then checks the order of the ad events, the countdown text
 * captured on the overlay during the advert, and the tracking beacons the ad server received. The
 * recording output is the shared state: its listener samples the overlay on position changes, and
 * assertAdFlow reads both its events and those samples.
 */
package com.alletec.doris.ext.yossai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.R;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.YoSsaiProperties;
import com.alletec.doris.ext.ExtTestSupport;
import com.alletec.doris.ext.ExtTestSupport.MediaServer;
import com.alletec.doris.ext.ExtTestSupport.RecordingOutput;
import com.velnodex.server.LocalAdServer;
import com.velnodex.server.LocalAdServer.Ad;
import com.velnodex.server.LocalAdServer.Break;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Velnodex SSAI, VOD and live, against the local ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisYoSsaiPlayerTest {

  /**
   * Countdown texts sampled while the advert plays; assertAdFlow needs at least one of them to
   * contain "1 of 1".
   */
  private final List<String> overlaySeen = new ArrayList<>();
  private final RecordingOutput output = new RecordingOutput() {
    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
      super.onPlayerEvent(event);
      // Samples only on position ticks that fall inside an advert while the overlay is visible; if
      // setUp found no overlay the field is null and nothing is recorded.
      if (event.event == DorisPlayerEvent.Event.POSITION_CHANGED && inAd() && overlay != null
          && overlay.getVisibility() == View.VISIBLE) {
        overlaySeen.add(((TextView) overlay.findViewById(R.id.doris_ad_countdown_text)).getText().toString());
      }
    }

    // True from the first recorded AD_STARTED until an AD_ENDED is recorded, so it covers a single
    // advert; once a first advert has ended it stays false.
    private boolean inAd() {
      return has(DorisAdEvent.Event.AD_STARTED) && !has(DorisAdEvent.Event.AD_ENDED);
    }
  };
  private LocalAdServer adServer;
  private MediaServer media;
  private ExoDorisYoSsaiPlayer player;
  private View overlay;

  @Before
  public void setUp() throws Exception {
    adServer = new LocalAdServer();
    media = new MediaServer();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The activity gets an AppCompat theme before the player builds its ad views into it.
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
    FrameLayout adViewGroup = new FrameLayout(activity);
    activity.setContentView(adViewGroup);
    player = new ExoDorisYoSsaiBuilder(activity)
        .setAdViewProvider(() -> adViewGroup)
        .setAdGlobalSettings(new AdGlobalSettings(false, false, false, null))
        .build();
    player.setDorisListener(output);
    // Looked up right after build(); if the player has not put its overlay into adViewGroup by
    // then, this stays null and no countdown is sampled.
    overlay = adViewGroup.findViewById(R.id.doris_ad_overlay);
  }

  @After
  public void tearDown() {
    // The player is released before its servers close.
    player.release();
    media.close();
    adServer.close();
  }

  @Test
  public void aVodSourcePlaysItsPreRollWithOverlayAndBeacons() {
    StringBuilder playlist = new StringBuilder(
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n");
    // Six 2-second segments make 12 s of content, the same length passed to vodVmap below.
    for (int i = 0; i < 6; i++) {
      media.put("/vod/seg" + i + ".aac", ExtTestSupport.adts(2));
      playlist.append("#EXTINF:2.0,\n").append(media.url("/vod/seg" + i + ".aac")).append('\n');
    }
    // EXT-X-ENDLIST marks the playlist as complete, which makes it a VOD playlist.
    adServer.serve("/vod/V1/main.m3u8", 200, LocalAdServer.HLS, playlist.append("#EXT-X-ENDLIST\n").toString());
    // The source loads initUrl; the VMAP served there holds one pre-roll break at 0 with a single
    // 4-second ad.
    String initUrl = adServer.serve("/vod/V1/init", 200, LocalAdServer.VMAP,
        adServer.vodVmap("V1", 12_000, new Break("pre", 0, "preroll", new Ad("m1", 4_000))));

    player.load(new SourceBuilder()
        .setUrl(initUrl)
        .setYoSsaiProperties(new YoSsaiProperties.Builder().setYoVideoType(YoSsaiProperties.YoVideoType.VOD).build())
        .build());

    // Waits up to 20 s for the break to end before checking the flow.
    assertTrue(ExtTestSupport.runUntil(() -> output.has(DorisAdEvent.Event.AD_BREAK_ENDED), 20_000));
    assertAdFlow();
    List<String> expected = Arrays.asList("V1/pre/breakStart", "V1/m1/impression", "V1/m1/start",
        "V1/m1/firstQuartile", "V1/m1/midpoint", "V1/m1/thirdQuartile", "V1/m1/complete", "V1/pre/breakEnd");
    // Beacons can arrive after the break-end event, so they get a further 2 s of polling;
    // containsAll ignores order and any extra beacons.
    assertTrue(ExtTestSupport.runUntil(() -> adServer.beacons().containsAll(expected), 2_000));
  }

  @Test
  public void aLiveSourceStartsItsAdvertFromTheTimedMetadataOfItsStream() {
    String masterUrl = adServer.serveHlsMaster("L1", false);
    // The live VMAP, one midroll break holding a 4-second ad, is served as the analytics response
    // for L1.
    adServer.serveAnalytics("L1", adServer.liveVmap("L1", new Break("b1", 0, "midroll", new Ad("m2", 4_000))), 1);
    StringBuilder playlist = new StringBuilder(
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-START:TIME-OFFSET=0\n");
    // Each entry is sequence:total:type for one segment. Segments 1 to 3 carry parts 1, 2 and 3 of
    // 3 with types S, M and E; the other segments get no ID3 tag.
    String[] metadata = {null, "1:3:S", "2:3:M", "3:3:E", null, null, null, null, null, null};
    for (int i = 0; i < metadata.length; i++) {
      media.put("/live/seg" + i + ".aac", liveSegment(metadata[i]));
      playlist.append("#EXTINF:2.0,\n").append(media.url("/live/seg" + i + ".aac")).append('\n');
    }
    adServer.serve("/live/L1.m3u8", 200, LocalAdServer.HLS, playlist.toString());

    player.load(new SourceBuilder()
        .setUrl(masterUrl)
        .setYoSsaiProperties(new YoSsaiProperties.Builder().setYoVideoType(YoSsaiProperties.YoVideoType.LIVE).build())
        .build());

    assertTrue(ExtTestSupport.runUntil(() -> output.has(DorisAdEvent.Event.AD_BREAK_ENDED), 20_000));
    assertAdFlow();
    // The player must have requested the analytics endpoint at least once.
    assertTrue(adServer.hits("/analytics/L1") >= 1);
    // For live only the opening beacons are required.
    assertTrue(ExtTestSupport.runUntil(
        () -> adServer.beacons().containsAll(Arrays.asList("L1/b1/breakStart", "L1/m2/impression", "L1/m2/start")),
        2_000));
  }

  private void assertAdFlow() {
    List<DorisAdEvent.Event> flow = new ArrayList<>();
    for (DorisAdEvent event : output.adEvents) {
      if (event.event == DorisAdEvent.Event.AD_BREAK_STARTED || event.event == DorisAdEvent.Event.AD_STARTED
          || event.event == DorisAdEvent.Event.AD_ENDED || event.event == DorisAdEvent.Event.AD_BREAK_ENDED) {
        flow.add(event.event);
        // Every kept boundary event must carry the YO_SSAI ad type.
        assertEquals(DorisAdEvent.AdType.YO_SSAI, event.details.adType);
      }
    }
    // The test expects exactly one break holding one ad; a repeated or missing boundary event
    // changes this list.
    assertEquals(Arrays.asList(DorisAdEvent.Event.AD_BREAK_STARTED, DorisAdEvent.Event.AD_STARTED,
        DorisAdEvent.Event.AD_ENDED, DorisAdEvent.Event.AD_BREAK_ENDED), flow);
    // the overlay shows during the advert with its countdown
    assertTrue(overlaySeen.toString(), overlaySeen.stream().anyMatch(text -> text.contains("1 of 1")));
  }

  /** A 2 s ADTS segment; with "sequence:total:type", the Velnodex ID3 frames follow its first frame. */
  private static byte[] liveSegment(String metadata) {
    // Without metadata the segment is the ADTS audio, unchanged.
    byte[] audio = ExtTestSupport.adts(2);
    if (metadata == null) {
      return audio;
    }
    // parts[0] and parts[1] become YSEQ and parts[2] becomes YTYP, while the ad id is always m2
    // and the duration always 0; for "2:3:M" YSEQ is "2:3" and YTYP is "M".
    String[] parts = metadata.split(":");
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    id3Frame(frames, "YMID", "m2");
    id3Frame(frames, "YSEQ", parts[0] + ":" + parts[1]);
    id3Frame(frames, "YTYP", parts[2]);
    id3Frame(frames, "YDUR", "0");
    ByteArrayOutputStream segment = new ByteArrayOutputStream();
    int firstFrame = 23; // 7-byte header + 16-byte payload
    segment.write(audio, 0, firstFrame);
    // The ID3 tag header is the marker, major version 4, revision 0 and no flags; its sync-safe
    // size follows.
    segment.write(new byte[] {'I', 'D', '3', 4, 0, 0}, 0, 6);
    writeSyncSafe(segment, frames.size());
    segment.write(frames.toByteArray(), 0, frames.size());
    // The rest of the audio follows the tag, so the tag sits between the first ADTS frame and the
    // second.
    segment.write(audio, firstFrame, audio.length - firstFrame);
    return segment.toByteArray();
  }

  private static void id3Frame(ByteArrayOutputStream out, String id, String value) {
    // ISO-8859-1 gives one byte per character, so the size written equals the value's length.
    byte[] data = value.getBytes(StandardCharsets.ISO_8859_1);
    // Exactly four id bytes are written; an id shorter than four characters makes write throw.
    out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
    writeSyncSafe(out, data.length);
    // These are the two frame-flag bytes, both zero.
    out.write(0);
    out.write(0);
    out.write(data, 0, data.length);
  }

  private static void writeSyncSafe(ByteArrayOutputStream out, int size) {
    // Sync-safe form keeps seven bits per byte with the top bit clear, so sizes up to 2^28 - 1
    // fit; 200 is written as 0, 0, 1, 72 (200 >> 7 = 1, 200 & 0x7F = 72).
    out.write((size >> 21) & 0x7F);
    out.write((size >> 14) & 0x7F);
    out.write((size >> 7) & 0x7F);
    out.write(size & 0x7F);
  }
}
