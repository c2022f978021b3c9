package com.alletec.doris;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

/** Media served from 127.0.0.1, recording outputs and a playback loop for the core tests. */
final class CoreTestSupport {

  private CoreTestSupport() {}

  /** Answers from a path → body map (404 for anything else), recording the paths asked for. */
  static final class MediaServer implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    MediaServer() throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = files.get(path);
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

    MediaServer put(String path, byte[] body) {
      files.put(path, body);
      return this;
    }

    MediaServer put(String path, String body) {
      return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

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
    final List<String> log = new CopyOnWriteArrayList<>();
    final List<long[]> times = new CopyOnWriteArrayList<>();

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
      events.add(event);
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
  static byte[] adts(double seconds) {
    int frames = (int) Math.ceil(seconds * 44100 / 1024);
    int length = 7 + 16;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < frames; i++) {
      out.write(0xFF);
      out.write(0xF1);
      out.write(0x50);
      out.write(0x80 | (length >> 11));
      out.write((length >> 3) & 0xFF);
      out.write(((length & 7) << 5) | 0x1F);
      out.write(0xFC);
      out.write(new byte[16], 0, 16);
    }
    return out.toByteArray();
  }

  /** A media playlist of {@code count} ADTS segments of {@code seconds} each, from {@code first}. */
  static String hlsPlaylist(int first, int count, int seconds, boolean ended) {
    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
        .append(seconds).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
    for (int i = first; i < first + count; i++) {
      playlist.append("#EXTINF:").append(seconds).append(".0,\nseg").append(i % 4).append(".aac\n");
    }
    return playlist.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
  }

  /** Serves segments seg0..seg3.aac of {@code seconds} each. */
  static void putSegments(MediaServer server, String dir, int seconds) {
    byte[] segment = adts(seconds);
    for (int i = 0; i < 4; i++) {
      server.put(dir + "seg" + i + ".aac", segment);
    }
  }

  /** Runs the main looper (giving the playback thread time) until the condition holds or the time is up. */
  static boolean runUntil(BooleanSupplier condition, long maxPlayerMs) {
    for (long t = 0; t < maxPlayerMs; t += 50) {
      if (condition.getAsBoolean()) {
        return true;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(3);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return condition.getAsBoolean();
  }
}
