/*
 * Tests SessionFactory's local proxy. create returns a localhost URL, the test fetches it the way
 * a player would, and the Session is then read from the CompletableFuture given to create. Each
 * test starts a fresh LocalAdServer and closes it afterwards. The first test checks that the
 * manifest passes through, which playback URL and identifier the session gets, that custom headers
 * are forwarded, and that the proxy stops accepting connections after one request. The second
 * checks that 404, timeout and VOD-mode failures produce FAILED sessions or result codes.
 */
package com.velnodex.admanagement;

import static com.velnodex.admanagement.Recorder.get;
import static com.velnodex.admanagement.Recorder.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnodex.server.LocalAdServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SessionFactoryTest {

    private LocalAdServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalAdServer();
    }

    @After
    public void tearDown() {
        // shutdown is a static call on the factory, so it is made here to keep proxy state from
        // one test out of the next.
        SessionFactory.shutdown();
        server.close();
    }

    /** Acts as the player: one GET of the proxied URL. */
    private static String play(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(5000);
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read instead. That stream can be null, which the loop below checks.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return connection.getResponseCode() + " " + body.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static Session.SessionProperties properties() {
        Session.SessionProperties properties = new Session.SessionProperties();
        properties.setRequestTimeout(1000);
        properties.setCustomHttpHeaders(Collections.singletonMap("X-Channel", "one"));
        return properties;
    }

    @Test
    public void proxyServesTheManifestAndCreatesTheSessionFromIt() throws Exception {
        String master = server.serveHlsMaster("P1", false);
        CompletableFuture<Session> created = new CompletableFuture<>();
        String playerUrl = SessionFactory.create(master, Session.PlaybackMode.LIVE, properties(), into(created));
        assertTrue(playerUrl.startsWith("http://localhost:") && playerUrl.endsWith("/" + master));

        String response = play(playerUrl);
        assertEquals("200 #EXTM3U", response.substring(0, 11));
        Session session = get(created);
        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        // The session's playback URL is the variant taken from the master manifest, not the proxy
        // URL the player fetched.
        assertEquals(server.url("/live/P1.m3u8?yo.js=P1"), session.getPlaybackUrl());
        assertEquals("P1", session.getIdentifier());
        assertEquals("one", server.lastRequestHeaders("/live/P1/master.m3u8").get("X-Channel").get(0));

        // the proxy closes after its first request unless kept alive (it closes on its own thread: give it time)
        assertTrue("proxy still open", proxyCloses(playerUrl));
        session.shutdown();
    }

    /**
     * Fetches up to 40 times, 50 ms apart. It returns true at the first refused connection and
     * false if the proxy is still answering after the last try.
     */
    private boolean proxyCloses(String playerUrl) throws Exception {
        for (int i = 0; i < 40; i++) {
            try {
                play(playerUrl);
            } catch (ConnectException closed) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void failedProxiedRequestsGiveAFailedSessionWithTheirCode() throws Exception {
        CompletableFuture<Session> notFound = new CompletableFuture<>();
        play(SessionFactory.create(server.url("/live/none/master.m3u8"), Session.PlaybackMode.DVRLIVE,
                properties(), into(notFound)));
        assertEquals(Session.SessionState.FAILED, get(notFound).getSessionState());
        assertEquals(404, get(notFound).getResultCode());

        CompletableFuture<Session> timedOut = new CompletableFuture<>();
        // The origin stalls for 3000 ms against the 1000 ms request timeout, so the forward fails
        // and the session reports CONNECTION_TIMEOUT.
        String playerUrl = SessionFactory.create(server.stall("/live/slow/master.m3u8", 3000),
                Session.PlaybackMode.LIVE, properties(), into(timedOut));
        try {
            play(playerUrl);
        } catch (IOException ignored) {
            // the proxy answers a failed forward with no usable status
        }
        assertEquals(Session.SessionState.FAILED, get(timedOut).getSessionState());
        assertEquals(Session.CONNECTION_TIMEOUT, get(timedOut).getResultCode());

        CompletableFuture<Session> vod = new CompletableFuture<>();
        // In VOD mode create returns no proxy URL and reports PROXY_ERROR through the callback.
        assertNull(SessionFactory.create(server.url("/vod"), Session.PlaybackMode.VOD, properties(), into(vod)));
        assertEquals(Session.PROXY_ERROR, get(vod).getResultCode());
    }
}
