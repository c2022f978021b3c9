/*
 * Plays an 8 s HLS VOD stream of four 2 s silent AAC segments from a loopback server, through a
 * player built with the codec-free renderers. One Recorder acts as both listener and plugin, so
 * events and plugin callbacks land in one ordered log. The tests check the order of lifecycle
 * events, duration and position reports, resuming at a stored position, copying a source, a
 * limited seek range that maps the timeline onto a shorter seekbar, playback statistics, and
 * preview images from a BIF file or a WebVTT thumbnail track. Positions that depend on how far the
 * player got before a check are compared within 100 ms.
 */
package com.alletec.doris;

import static com.alletec.doris.CoreTestSupport.hlsPlaylist;
import static com.alletec.doris.CoreTestSupport.putSegments;
import static com.alletec.doris.CoreTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.endeavor.LimitedSeekRange;
import org.robolectric.RuntimeEnvironment;

import com.alletec.doris.CoreTestSupport.MediaServer;
import com.alletec.doris.CoreTestSupport.Recorder;
import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ui.ExoDorisPlayerControlView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Load and play, resume and limited seek range, playback stats, preview images. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExoDorisPlaybackTest {

  private MediaServer server;
  private Recorder recorder;
  private ExoDoris doris;

  @Before
  public void setUp() throws Exception {
    server = new MediaServer();
    // Four segments of 2 s each, so the playlist below lasts 8 s.
    putSegments(server, "/vod/", 2);
    server.put("/vod/index.m3u8", hlsPlaylist(0, 4, 2, true));
    recorder = new Recorder();
    doris = new ExoDorisBuilder(RuntimeEnvironment.getApplication()).setRenderersFactory(CoreTestSupport.renderers())
        .setPlugins(Collections.singletonList(recorder))
        .build();
    doris.setDorisListener(recorder);
  }

  @After
  public void tearDown() {
    doris.release();
    server.close();
  }

  @Test
  public void playsSourceToTheEndWithEventsAndPluginCallbacksInOrder() {
    doris.load(Source.fromUri(server.url("/vod/index.m3u8")));

    assertTrue(runUntil(() -> recorder.has("ENDED"), 30_000));
    // The copy keeps, through retainAll, only the milestone entries in the order they were logged;
    // a repeat of any of them would fail the list comparison.
    List<String> milestones = new ArrayList<>(recorder.log);
    milestones.retainAll(Arrays.asList("PREPARED", "videoLoaded:VOD", "STARTED_PLAYING", "playing",
        "PLAYING", "videoEnded", "ENDED"));
    assertEquals(Arrays.asList("PREPARED", "videoLoaded:VOD", "STARTED_PLAYING", "playing", "PLAYING",
        "videoEnded", "ENDED"), milestones);
    // Four segments of 2 s give a duration of 8000 ms.
    assertEquals(8000, recorder.of(DorisPlayerEvent.Event.TIMELINE_READY).get(0).details.duration);
    assertTrue(recorder.log.indexOf("TRACK_INFO_CHANGED") < recorder.log.indexOf("PLAYING"));
    List<DorisPlayerEvent> positions = recorder.of(DorisPlayerEvent.Event.POSITION_CHANGED);
    assertTrue(positions.size() >= 5);
    // The last reported position is the end, within 100 ms.
    assertEquals(8000, positions.get(positions.size() - 1).details.currentPosition, 100);
    // Index 3 holds the duration and index 1 the position of the last time callback.
    long[] last = recorder.times.get(recorder.times.size() - 1);
    assertEquals(8000, last[3], 100);
    assertTrue(last[1] >= 7000);

    doris.release();
    // Release reaches the plugin as its released callback.
    assertTrue(recorder.has("released"));
  }

  @Test
  public void resumePositionIsSeekedOnceTheTimelineAllows() {
    // A resume position of 5000 ms into the 8000 ms stream.
    doris.load(new SourceBuilder().setUrl(server.url("/vod/index.m3u8")).setResumePosition(5000).build());

    assertTrue(runUntil(() -> doris.getExoPlayer().getPlaybackState() == Player.STATE_READY, 30_000));
    // By the time the player reports READY, the seek to the resume position has been applied.
    assertTrue(doris.getCurrentPosition() >= 5000);
  }

  @Test
  public void copiedSourceDropsAMediaIdThatIsItsUrl() {
    String url = server.url("/vod/index.m3u8");
    // The media id is the URL itself, the case the copy drops.
    Source source = new SourceBuilder().setMediaItemBuilder(new MediaItem.Builder().setUri(url).setMediaId(url))
        .setResumePosition(5000).build();

    Source copy = new SourceBuilder(source).build();
    // Only the media id falls back to the default; the URL and resume position carry over.
    assertEquals(MediaItem.DEFAULT_MEDIA_ID, copy.getMediaItem().mediaId);
    assertEquals(url, copy.getUrl());
    assertEquals(5000, copy.getResumePosition());
  }

  @Test
  public void limitedSeekRangeScalesPositionsAndEndsAtItsEnd() {
    doris.load(new SourceBuilder().setUrl(server.url("/vod/index.m3u8"))
        .setLimitedSeekRange(LimitedSeekRange.from(2000, 6000, true)).build());

    assertTrue(runUntil(() -> recorder.has("PLAYING"), 30_000));
    // The duration is the range length: 6000 - 2000 = 4000.
    assertEquals(4000, doris.getDuration());
    long timelinePosition = doris.getExoPlayer().getCurrentPosition();
    assertTrue(timelinePosition >= 2000);
    // Seekbar positions are timeline positions minus the range start.
    assertEquals(timelinePosition - 2000, doris.getCurrentPosition());

    // The player handed to views and media sessions sees the same seekbar timeline.
    Player forwardPlayer = doris.createForwardPlayer();
    assertEquals(4000, forwardPlayer.getDuration());
    ExoDorisPlayerControlView controller = new ExoDorisPlayerControlView(RuntimeEnvironment.getApplication());
    controller.setPlayer(forwardPlayer);
    // The control view formats the 4000 ms seekbar duration.
    assertEquals("00:04", ((TextView) controller.findViewById(androidx.media3.ui.R.id.exo_duration)).getText().toString());
    // Seekbar 1000 maps to timeline 1000 + 2000 = 3000.
    forwardPlayer.seekTo(0, 1000);
    assertEquals(3000, doris.getExoPlayer().getCurrentPosition());
    assertEquals(1000, forwardPlayer.getCurrentPosition());

    assertTrue(runUntil(() -> doris.getPlaybackState() == Player.STATE_ENDED, 30_000));
    // Playback ends near the range end at 6000 rather than the timeline's own end at 8000.
    assertTrue(doris.getExoPlayer().getCurrentPosition() < 7000);
    for (DorisPlayerEvent event : recorder.of(DorisPlayerEvent.Event.POSITION_CHANGED)) {
      assertEquals(4000, event.details.duration);
      // Every position event uses seekbar values.
      assertTrue(event.details.currentPosition <= 4000);
    }
  }

  @Test
  public void playbackStatsDescribeThePlayback() {
    doris.load(Source.fromUri(server.url("/vod/index.m3u8")));
    // Set after loading; the stats still report it.
    doris.setStreamSessionId("session-7");

    // After 3 s of playback the loaded and playing times are nonzero.
    assertTrue(runUntil(() -> doris.getCurrentPosition() >= 3000, 30_000));
    PlaybackStats stats = doris.requestPlaybackStats();
    assertEquals(server.url("/vod/index.m3u8"), stats.getUri());
    assertEquals("session-7", stats.getStreamSessionId());
    assertTrue(stats.getLoadedTimeMs() > 0);
    assertTrue(stats.getPlaybackTime() > 0);
    assertTrue(stats.getCurrentPlaybackPositionMs() >= 0);
  }

  @Test
  public void previewImageIsTakenAtTheTimelinePositionOfTheSeekbarPosition() throws Exception {
    server.put("/vod/thumbs.bif", bif(8));
    doris.load(new SourceBuilder().setUrl(server.url("/vod/index.m3u8"))
        .setPreviewBIFUrl(server.url("/vod/thumbs.bif"))
        .setLimitedSeekRange(LimitedSeekRange.from(2000, 6000, true)).build());

    // Polls until the BIF file has been fetched and read.
    assertTrue(runUntil(() -> doris.requestPreviewImage(1000) != null, 30_000));
    // Seekbar 1 s is timeline 3 s: the fourth frame, 13 pixels wide.
    assertEquals(13, doris.requestPreviewImage(1000).getWidth());
    // Seekbar 3.5 s is timeline 5.5 s, which falls in the sixth frame: 10 + 5 = 15 pixels.
    assertEquals(15, doris.requestPreviewImage(3500).getWidth());
  }

  @Test
  public void previewImageComesFromTheWebVttThumbnailTrack() throws Exception {
    ByteArrayOutputStream sprite = new ByteArrayOutputStream();
    // A blank 100 x 10 sprite; each cue names a region of it by x, y, width and height.
    ImageIO.write(new BufferedImage(100, 10, BufferedImage.TYPE_INT_RGB), "png", sprite);
    // Two 4 s thumbnail segments; the cue times in t1 start again at 0 and are placed after the 4
    // s of t0.
    server.put("/vod/sprite.png", sprite.toByteArray())
        .put("/vod/thumbs.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nt0.vtt\n#EXTINF:4,\nt1.vtt\n#EXT-X-ENDLIST\n")
        .put("/vod/t0.vtt", "WEBVTT\n\n00:00.000 --> 00:02.000\nsprite.png#xywh=0,0,10,10\n\n"
            + "00:02.000 --> 00:04.000\nsprite.png#xywh=10,0,20,10\n")
        .put("/vod/t1.vtt", "WEBVTT\n\n00:00.000 --> 00:02.000\nsprite.png#xywh=30,0,30,10\n\n"
            + "00:02.000 --> 00:04.000\nsprite.png#xywh=60,0,40,10\n");
    doris.load(new SourceBuilder().setUrl(server.url("/vod/index.m3u8"))
        .setPreviewVttTrackUrls(new String[] {server.url("/vod/thumbs.m3u8")}).build());

    assertTrue(runUntil(() -> doris.requestPreviewImage(5000) != null, 30_000));
    // 5 s is 1 s into t1, in its first cue, whose region is 30 pixels wide.
    assertEquals(30, doris.requestPreviewImage(5000).getWidth());
    assertTrue(runUntil(() -> doris.requestPreviewImage(2500) != null, 30_000));
    // 2.5 s falls in the second cue of t0, 20 pixels wide.
    assertEquals(20, doris.requestPreviewImage(2500).getWidth());
  }

  /** A BIF file of one PNG a second, frame i being 10 + i pixels wide. */
  private static byte[] bif(int count) throws Exception {
    List<byte[]> images = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(10 + i, 4, BufferedImage.TYPE_INT_RGB), "png", png);
      images.add(png.toByteArray());
    }
    // A 64-byte header, then an index of count + 1 entries of 8 bytes each: for 8 images the image
    // data starts at 64 + 72 = 136.
    int dataStart = 64 + (count + 1) * 8;
    ByteBuffer header = ByteBuffer.allocate(dataStart).order(ByteOrder.LITTLE_ENDIAN);
    header.put(new byte[] {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a});
    // Absolute puts leave the position where it is; position(64) starts the index after the
    // header.
    header.putInt(12, count).putInt(16, 1000).position(64);
    int offset = dataStart;
    for (int i = 0; i < count; i++) {
      // Each entry is the frame number and the byte offset of its image, little-endian.
      header.putInt(i).putInt(offset);
      offset += images.get(i).length;
    }
    // The closing entry's offset is the end of the last image, so the length of every image is the
    // difference of two offsets.
    header.putInt(0xffffffff).putInt(offset);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The header with its index, then the images in index order.
    out.write(header.array());
    for (byte[] image : images) {
      out.write(image);
    }
    return out.toByteArray();
  }
}
