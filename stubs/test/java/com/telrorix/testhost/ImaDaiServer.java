/*
 * Test-only stand-in for Google's IMA DAI stream servers, with ShadowImaSdkFactory (the IMA SDK's side): on
 * 127.0.0.1, the streams the ads loader stand-in hands to the player, with no ads in them. /vod.m3u8 is a short
 * HLS VOD stream (three 2 s segments), /live.m3u8 a live HLS one with program date times: a minute of 2 s segments
 * that ends at the server's start and moves on one segment every 2 s of the device's clock. Keeps the ad tag
 * parameters a stream manager last gave it (and prints them). The ads loader stand-in asks the server started last.
 */
package com.telrorix.testhost;

import android.os.SystemClock;

import com.alletec.doris.CoreTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class ImaDaiServer implements Closeable {

  private static final int SEGMENT_MS = 2000;
  private static final int LIVE_SEGMENTS = 30;
  private static final byte[] SEGMENT = CoreTestSupport.adts(SEGMENT_MS / 1000.0);

  static ImaDaiServer running;

  private final HttpServer server;
  private final long liveStartMs = System.currentTimeMillis() / 1000 * 1000 - LIVE_SEGMENTS * SEGMENT_MS;
  private final long startRealtimeMs = SystemClock.elapsedRealtime();
  private volatile Map<String, String> adTagParameters;

  public ImaDaiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    running = this;
  }

  /** http://127.0.0.1:port */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** What the last replaceAdTagParameters of a stream manager gave. */
  public Map<String, String> adTagParameters() {
    return adTagParameters;
  }

  void replaceAdTagParameters(String streamId, Map<String, String> parameters) {
    adTagParameters = parameters;
    System.out.println("IMA DAI stand-in: " + streamId + " replaceAdTagParameters " + new TreeMap<>(parameters));
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body;
    if (path.equals("/vod.m3u8")) {
      body = CoreTestSupport.hlsPlaylist(0, 3, SEGMENT_MS / 1000, true).getBytes(StandardCharsets.UTF_8);
    } else if (path.equals("/live.m3u8")) {
      // The window moves with SystemClock, not with wall time as on a real live server; under
      // Robolectric that clock advances only as the test moves it.
      long first = (SystemClock.elapsedRealtime() - startRealtimeMs) / SEGMENT_MS;
      body = CoreTestSupport.hlsPlaylist((int) first, LIVE_SEGMENTS, SEGMENT_MS / 1000, false).replace("#EXTINF",
          "#EXT-X-PROGRAM-DATE-TIME:" + Instant.ofEpochMilli(liveStartMs + first * SEGMENT_MS) + "\n#EXTINF").getBytes(StandardCharsets.UTF_8);
    } else if (path.endsWith(".aac")) {
      body = SEGMENT;
    } else {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
