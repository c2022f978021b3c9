/*
 * Checks that the clip-insertion player moves playback, transport controls and visibility between
 * a content surface and a clip surface. A JDK HttpServer on a free loopback port answers every
 * path with the same 30-second silent WAV and records each requested path. This lets the test see
 * when the clip has been fetched. The local runUntil advances the main looper in 50 ms steps while
 * also sleeping, so the player's network threads make real progress.
 */
package com.alletec.doris.clipinsertion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;


import com.alletec.doris.entity.Source;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Switching between the content and an inserted clip. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExoDorisClipInsertionPlayerTest {

  private HttpServer server;
  /**
   * Copy-on-write because the server's handler thread adds paths while the test thread reads them.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private ExoDorisClipInsertionPlayer player;

  @Before
  public void setUp() throws Exception {
    byte[] wav = wav(30);
    // Port 0 lets the system choose a free port; url reads the chosen one back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(200, wav.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(wav);
      }
      exchange.close();
    });
    server.start();
  }

  @After
  public void tearDown() {
    // Assumes the test built a player; a failure before that would make this throw.
    player.release();
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test
  public void switchesToTheClipAndBackToTheContent() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SurfaceView contentView = new SurfaceView(activity);
    SurfaceView clipView = new SurfaceView(activity);
    clipView.setVisibility(View.GONE);
    // The result of setSurfaceView is cast back to ExoDorisClipInsertionBuilder so that build
    // returns the clip-insertion player.
    player = ((ExoDorisClipInsertionBuilder) new ExoDorisClipInsertionBuilder(activity).setClipSurfaceView(clipView).setSurfaceView(contentView)).build();
    player.load(Source.fromUri(url("/content.wav")));
    assertTrue(runUntil(() -> player.getExoPlayer().isPlaying()));

    player.switchToClip(url("/clip.wav"));
    // Switching pauses the content at once, before the clip has even been requested, and swaps
    // which surface is visible.
    assertFalse(player.getExoPlayer().getPlayWhenReady());
    assertEquals(View.VISIBLE, clipView.getVisibility());
    assertEquals(View.GONE, contentView.getVisibility());
    assertTrue(runUntil(() -> requests.contains("/clip.wav")));

    // Transport goes to the clip while it is active: the content stays paused.
    player.pause();
    player.play();
    // With a clip active, pause and play act on the clip, so the content's playWhenReady stays
    // false.
    assertFalse(player.getExoPlayer().getPlayWhenReady());

    player.switchToContent();
    assertEquals(View.GONE, clipView.getVisibility());
    assertEquals(View.VISIBLE, contentView.getVisibility());
    // Returning to the content restores the surfaces and resumes content playback.
    assertTrue(player.getExoPlayer().getPlayWhenReady());

    player.pause();
    // Once back on the content, transport controls act on the content player again.
    assertFalse(player.getExoPlayer().getPlayWhenReady());
  }

  private static boolean runUntil(BooleanSupplier condition) {
    // At most 400 rounds: 20 s of looper time and about 4 s of real time. An interrupt ends the
    // wait with false.
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return false;
      }
    }
    return condition.getAsBoolean();
  }

  /** A silent 16-bit mono 8 kHz PCM WAV file. */
  private static byte[] wav(int seconds) {
    // 8000 samples per second × 2 bytes per sample; for 30 s that is 480,000 data bytes.
    int dataSize = seconds * 8000 * 2;
    java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    // The 44-byte header: the RIFF size counts everything after its first 8 bytes, hence 36 +
    // data. PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2 and 16
    // bits. The data bytes are left at zero, which is silence.
    buffer.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
        .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(dataSize);
    return buffer.array();
  }
}
