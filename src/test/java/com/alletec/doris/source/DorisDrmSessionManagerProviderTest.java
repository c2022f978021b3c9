/*
 * Checks DorisDrmSessionManagerProvider against a loopback HTTP licence server started for the
 * test. The provider must return DRM_UNSUPPORTED for a media item without DRM configuration and
 * one reused manager for a DRM item. Its callback must post the key request's challenge to the
 * item's licence URI with the item's request headers, and return the server's response body as the
 * licence.
 */
package com.alletec.doris.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Widevine licence requests go to the source's licence server with its headers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DorisDrmSessionManagerProviderTest {

  @Test
  public void licenceRequestCarriesTheSourceHeaders() throws Exception {
    // The server's handler thread writes this map and the test thread reads it, hence a concurrent
    // map.
    Map<String, String> seen = new ConcurrentHashMap<>();
    // Port 0 lets the system pick a free port, which is read back below to build the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/licence", exchange -> {
      try (InputStream in = exchange.getRequestBody()) {
        seen.put("body", new String(in.readAllBytes()));
      }
      // String.valueOf turns a missing header into the text "null", because ConcurrentHashMap
      // rejects null values and the put would throw inside the handler.
      seen.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-Token")));
      // A two-byte body that the test compares byte for byte.
      byte[] licence = {7, 7};
      exchange.sendResponseHeaders(200, licence.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(licence);
      }
    });
    server.start();
    try {
      String licenceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/licence";
      MediaItem drmItem = new MediaItem.Builder().setUri("https://example.com/drm.mpd")
          .setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
              .setLicenseUri(licenceUrl)
              .setLicenseRequestHeaders(ImmutableMap.of("X-Auth-Token", "secret"))
              .build())
          .build();
      DorisDrmSessionManagerProvider provider = new DorisDrmSessionManagerProvider(RuntimeEnvironment.getApplication());

      // An item with no DRM configuration gets the shared unsupported manager.
      assertSame(DrmSessionManager.DRM_UNSUPPORTED, provider.get(MediaItem.fromUri("https://example.com/clear.mpd")));
      DrmSessionManager manager = provider.get(drmItem);
      // Repeated calls for the same item return the same manager instance.
      assertSame(manager, provider.get(drmItem));
      assertNotSame(DrmSessionManager.DRM_UNSUPPORTED, manager);

      // Called after get(drmItem); the assertions below expect that item's licence URI and headers
      // to reach the server.
      byte[] licence = provider.getDrmCallback().executeKeyRequest(C.WIDEVINE_UUID,
          new ExoMediaDrm.KeyRequest("challenge".getBytes(), ""));
      assertArrayEquals(new byte[] {7, 7}, licence);
      assertEquals("challenge", seen.get("body"));
      assertEquals("secret", seen.get("token"));
    } finally {
      // stop(0) shuts the server down without waiting, whether the test passed or failed.
      server.stop(0);
    }
  }
}
