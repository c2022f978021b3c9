/*
 * Provides the fixtures the player tests share: a loopback HTTP server that serves fixed bodies or
 * live playlists rebuilt on each request, a recorder that merges player events and plugin
 * callbacks into one ordered log, generators for silent ADTS audio and HLS playlists, a renderer
 * set that consumes audio samples in step with the playback position without any codec, and a loop
 * that advances Robolectric's main looper until a condition holds. The playback tests start a
 * MediaServer, fill it with putSegments and a playlist, build the player with renderers(), and
 * then poll the Recorder through runUntil.
 */
package com.alletec.doris;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.text.TextRenderer;

import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.plugin.Plugin;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Media served from 127.0.0.1, recording outputs and a playback loop for the core tests. */
public final class CoreTestSupport {

  private CoreTestSupport() {}

  /** Answers from a path → body map (404 for anything else), recording the paths asked for. */
  static final class MediaServer implements AutoCloseable {
    /**
     * Fixed bodies by path; a live entry for the same path takes precedence over these.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Playlists built anew on each request, so a live window can move between reloads.
     */
    final Map<String, Supplier<String>> live = new ConcurrentHashMap<>();
    /**
     * Every path asked for, in arrival order, including those answered 404; count reads it.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    MediaServer() throws IOException {
      // Port 0 lets the system choose a free port on the loopback address; url() reads the port
      // actually bound.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Supplier<String> playlist = live.get(path);
        byte[] body = playlist != null ? playlist.get().getBytes(StandardCharsets.UTF_8) : files.get(path);
        // A length of -1 tells HttpServer there is no body, so a 404 is sent with headers only.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        }
        exchange.close();
      });
      server.start();
    }

    /**
     * Returns the server so that puts can be chained.
     */
    MediaServer put(String path, byte[] body) {
      files.put(path, body);
      return this;
    }

    MediaServer put(String path, String body) {
      return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts exact path matches, for example how often the licence URL was fetched.
     */
    int count(String path) {
      int count = 0;
      for (String request : requests) {
        count += request.equals(path) ? 1 : 0;
      }
      return count;
    }

    String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
      server.stop(0);
    }
  }

  /** Keeps the player events, and the plugin callbacks as names, in one ordered log. */
  static final class Recorder implements DorisPlayerOutput, Plugin {
    final List<DorisPlayerEvent> events = new CopyOnWriteArrayList<>();
    /**
     * State changes are logged as the state name, e.g. "PLAYING", other events as the event name,
     * and plugin callbacks as lower-case names such as "playing", so presence and order can be
     * checked on one list.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * One array per time callback, holding videoDate, position, buffered and duration in that
     * order; tests read index 1 and index 3.
     */
    final List<long[]> times = new CopyOnWriteArrayList<>();

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
      events.add(event);
      // STATE_CHANGED is logged by its state so that "PLAYING" and "ENDED" can be awaited
      // directly.
      log.add(event.event == DorisPlayerEvent.Event.STATE_CHANGED ? event.details.state.name() : event.event.name());
    }

    @Override
    public void videoLoaded(VideoType videoType) {
      log.add("videoLoaded:" + videoType);
    }

    @Override
    public void playing() {
      log.add("playing");
    }

    @Override
    public void paused() {
      log.add("paused");
    }

    @Override
    public void videoEnded() {
      log.add("videoEnded");
    }

    @Override
    public void released() {
      log.add("released");
    }

    @Override
    public void currentPlaybackTimeChanged(long videoDate, long position, long buffered, long duration) {
      times.add(new long[] {videoDate, position, buffered, duration});
    }

    boolean has(String entry) {
      return log.contains(entry);
    }

    /**
     * Events of one type in the order received, collected into a new list.
     */
    List<DorisPlayerEvent> of(DorisPlayerEvent.Event event) {
      List<DorisPlayerEvent> list = new ArrayList<>();
      for (DorisPlayerEvent e : events) {
        if (e.event == event) {
          list.add(e);
        }
      }
      return list;
    }
  }

  /** AAC LC ADTS frames, 44.1 kHz stereo, 1024 samples a frame: the extractor needs no decoder. */
  public static byte[] adts(double seconds) {
    // Whole frames covering at least the requested time: 1 s gives ceil(44100 / 1024) =
    // ceil(43.07) = 44 frames, and 2 s gives 87.
    int frames = (int) Math.ceil(seconds * 44100 / 1024);
    // Each frame is a 7-byte header followed by 16 zero payload bytes, 23 bytes in all.
    int length = 7 + 16;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < frames; i++) {
      out.write(0xFF);
      out.write(0xF1);
      out.write(0x50);
      // The frame length is split over three bytes: its top two bits go into this byte, the next
      // eight into the following one, and the low three into the top of the one after; for 23 that
      // gives 0x80, 0x02 and 0xFF.
      out.write(0x80 | (length >> 11));
      out.write((length >> 3) & 0xFF);
      out.write(((length & 7) << 5) | 0x1F);
      out.write(0xFC);
      out.write(new byte[16], 0, 16);
    }
    return out.toByteArray();
  }

  /** A media playlist of {@code count} ADTS segments of {@code seconds} each, from {@code first}. */
  public static String hlsPlaylist(int first, int count, int seconds, boolean ended) {
    // The target duration equals the segment length, and MEDIA-SEQUENCE is the number of the first
    // listed segment.
    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
        .append(seconds).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
    // Segment names cycle through seg0..seg3 by sequence number, so any media sequence maps onto
    // the four served files: first 10 with count 6 gives seg2, seg3, seg0, seg1, seg2, seg3.
    for (int i = first; i < first + count; i++) {
      playlist.append("#EXTINF:").append(seconds).append(".0,\nseg").append(i % 4).append(".aac\n");
    }
    // Without ENDLIST the player treats the playlist as live and keeps reloading it.
    return playlist.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
  }

  /**
   * A live media playlist of six 1 s segments sliding with the player's clock, its media sequence
   * moved on by {@code jump[0]}.
   */
  static Supplier<String> livePlaylist(long[] jump) {
    // Starting 10 s in the past makes the first request list sequence 10 onward.
    long startMs = SystemClock.elapsedRealtime() - 10_000;
    // The sequence is the whole seconds elapsed since startMs plus jump[0], read anew on each
    // request, so setting jump[0] = 100 moves the window 100 segments ahead at the next reload.
    return () -> hlsPlaylist((int) ((SystemClock.elapsedRealtime() - startMs) / 1000 + jump[0]), 6, 1, false);
  }

  /** Serves segments seg0..seg3.aac of {@code seconds} each. */
  static void putSegments(MediaServer server, String dir, int seconds) {
    // All four segments share one byte array, so each has the same length.
    byte[] segment = adts(seconds);
    for (int i = 0; i < 4; i++) {
      server.put(dir + "seg" + i + ".aac", segment);
    }
  }

  /**
   * Renderers for playback without codecs: an audio renderer that takes the samples in time
   * (so audio tracks are selected, and stream errors surface), and the text renderer.
   */
  static RenderersFactory renderers() {
    // The video and metadata outputs are ignored: with no video renderer, only audio and text
    // tracks get selected.
    return (handler, video, audio, text, metadata) ->
        new Renderer[] {new SampleSinkRenderer(), new TextRenderer(text, handler.getLooper())};
  }

  /**
   * Holds at most one sample read from the stream and drops it once the playback position reaches
   * its timestamp, so playback advances with the player's clock without decoding.
   */
  private static final class SampleSinkRenderer extends BaseRenderer {
    private final DecoderInputBuffer buffer =
        new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    /**
     * True while buffer holds a sample whose time has not been reached yet.
     */
    private boolean hasPending;
    private boolean ended;

    SampleSinkRenderer() {
      super(C.TRACK_TYPE_AUDIO);
    }

    @Override
    public String getName() {
      return "SampleSink";
    }

    @Override
    public int supportsFormat(Format format) {
      return RendererCapabilities.create(
          MimeTypes.isAudio(format.sampleMimeType) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
      // A seek or reset drops the held sample and any end of stream seen, so reading starts again
      // from the new position.
      hasPending = false;
      ended = false;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
      // Reads and discards samples up to positionUs; it returns when a sample is still ahead of
      // the position or when the source has nothing to give.
      while (!ended) {
        if (!hasPending) {
          buffer.clear();
          int result = readSource(getFormatHolder(), buffer, 0);
          // A format read carries no sample, so the next read follows at once.
          if (result == C.RESULT_FORMAT_READ) {
            continue;
          }
          // Nothing available yet: stop here and try again on the next render call.
          if (result != C.RESULT_BUFFER_READ) {
            return;
          }
          // The end-of-stream buffer ends the renderer rather than being held.
          ended = buffer.isEndOfStream();
          hasPending = !ended;
        }
        // A sample in the future stays held; one at or before the position is dropped and the loop
        // reads the next.
        if (hasPending && buffer.timeUs > positionUs) {
          return;
        }
        hasPending = false;
      }
    }

    @Override
    public boolean isReady() {
      // Ready while a sample is held, or when the source can supply one.
      return hasPending || isSourceReady();
    }

    @Override
    public boolean isEnded() {
      return ended;
    }
  }

  /** Runs the main looper (giving the playback thread time) until the condition holds or the time is up. */
  public static boolean runUntil(BooleanSupplier condition, long maxPlayerMs) {
    // Each pass advances the simulated main looper 50 ms, so maxPlayerMs counts player time:
    // 30_000 allows up to 600 passes.
    for (long t = 0; t < maxPlayerMs; t += 50) {
      if (condition.getAsBoolean()) {
        return true;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        // A real sleep gives the playback thread, which the looper step does not drive, time to
        // work between steps.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // The interrupt flag is restored for the caller, and the condition is reported as unmet.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // One last check after the final step.
    return condition.getAsBoolean();
  }
}
