/*
 * Plays a VOD through PlayerViewRig with a beacon config that points at a BeaconServer, then
 * checks the heartbeat requests the server records. Before each test the server's heartbeat
 * interval is set to 1. Each test first writes the keys the JS side would have saved through
 * Storage, which is where the view reads the realm, apiKey and tokens. One test follows an expired
 * token through a refresh to the last beat sent when the view is dropped. The other two show that
 * a refused refresh, or no stored keys, leave the player idle without an error event to JS.
 */
package com.telrorix.video;

import static com.telrorix.video.PlayerViewRig.runUntil;
import static com.telrorix.video.PlayerViewRig.videoData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrorix.testhost.ReactTestApplication;
import com.telrorix.video.beacon.Storage;
import com.telrorix.video.testserver.BeaconServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Watch-progress heartbeats of a video played through the view, against the beacon and auth stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReactTestApplication.class)
public class BeaconHeartbeatTest {
    private PlayerViewRig rig;
    private BeaconServer server;

    @Before
    public void setUp() throws Exception {
        rig = new PlayerViewRig();
        server = new BeaconServer();
        // Kept short so that at least four beats arrive within the tests' wait budgets.
        server.setHeartbeatInterval(1);
    }

    @After
    public void tearDown() {
        rig.close();
        server.close();
    }

    /** What the JS side keeps in AsyncStorage. */
    private static void store(Map<String, String> keys) {
        // Uses the same Storage class on the Robolectric application, so the view in this process
        // sees the values.
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        keys.forEach(storage::setKey);
    }

    private void play(int segments) {
        // ctx is given as a double, the way numbers arrive from JS, and the first accepted beat
        // reports it as the integer 4.
        JavaOnlyMap beacon = JavaOnlyMap.of("url", server.url() + BeaconServer.BEACON_PATH, "authUrl", server.url(),
                "ctx", 4.0);
        JavaOnlyMap source = JavaOnlyMap.of("id", "1234", "watchContext",
                JavaOnlyArray.of(JavaOnlyMap.of("id", "rail-1", "type", "RAIL"), JavaOnlyMap.of("id", "x")),
                "config", JavaOnlyMap.of("beacon", beacon));
        rig.prop("videoData", videoData(rig.vod("vod", segments), source, new JavaOnlyMap()));
    }

    /**
     * Keeps only the calls to the beacon path and drops refresh calls, so the list indexes count
     * beats alone.
     */
    private List<BeaconServer.Call> heartbeats() {
        List<BeaconServer.Call> list = new ArrayList<>();
        for (BeaconServer.Call call : server.getCalls()) {
            if (call.path.startsWith(BeaconServer.BEACON_PATH)) list.add(call);
        }
        return list;
    }

    private static JsonObject body(BeaconServer.Call call) {
        return JsonParser.parseString(call.body).getAsJsonObject();
    }

    @Test
    public void heartbeatsRefreshAnExpiredTokenAndEndWithALastBeat() {
        // The stored token is expired. The server takes refresh-1 and answers with the token
        // fresh.
        store(Map.of("realm", "dce.test", "apiKey", "key-1", "authToken", "expired", "refresh", "refresh-1"));
        server.refreshTo("refresh-1", "fresh");
        play(60);

        // The call order is a beat with the expired token, then the refresh at call index 1, then
        // beats with the refreshed token.
        assertTrue(runUntil(() -> heartbeats().size() >= 4, 60_000));
        List<BeaconServer.Call> beats = heartbeats();
        assertEquals("Bearer expired", beats.get(0).authorization);
        assertEquals(BeaconServer.REFRESH_PATH, server.getCalls().get(1).path);
        assertTrue(server.getCalls().get(1).body.contains("refresh-1"));
        assertEquals("Bearer fresh", beats.get(1).authorization);
        JsonObject first = body(beats.get(1));
        assertEquals("FIRST", first.get("nature").getAsString());
        assertEquals(1234, first.get("video").getAsInt());
        // Nature FIRST and action 2 mark the first accepted beat. video is the source id "1234",
        // read back as a number.
        assertEquals(2, first.get("action").getAsInt());
        assertEquals(4, first.get("ctx").getAsInt());
        assertEquals(1, first.getAsJsonArray("watchContext").size());
        assertEquals("rail-1", first.getAsJsonArray("watchContext").get(0).getAsJsonObject().get("id").getAsString());
        // Progress must never go backwards from one beat to the next.
        assertTrue(body(beats.get(3)).get("progress").getAsInt() >= body(beats.get(2)).get("progress").getAsInt());
        assertEquals("Bearer fresh", beats.get(3).authorization);

        // the refreshed token is kept for the next requests; the player's release sends the last beat
        rig.manager.onDropViewInstance(rig.view);
        assertTrue(runUntil(() -> body(heartbeats().get(heartbeats().size() - 1)).has("nature")
                && "LAST".equals(body(heartbeats().get(heartbeats().size() - 1)).get("nature").getAsString()), 5_000));
        assertEquals("Bearer fresh", heartbeats().get(heartbeats().size() - 1).authorization);
    }

    @Test
    public void aRefusedRefreshStopsThePlayback() {
        store(Map.of("realm", "dce.test", "apiKey", "key-1", "authToken", "expired", "refresh", "unknown"));
        play(60);

        // The poll waits until the player exists and is idle and at least two calls (the beat and
        // the refresh) were made. Only one beat is recorded, so none follows the refusal.
        assertTrue(runUntil(() -> rig.player() != null
                && rig.player().getExoPlayer().getPlaybackState() == Player.STATE_IDLE
                && server.getCalls().size() >= 2, 20_000));
        assertEquals(1, heartbeats().size());
        // Stopping for auth is silent toward JS, with no onVideoError.
        assertFalse(rig.sent("onVideoError"));
    }

    @Test
    public void missingStoredKeysStopThePlayback() {
        play(60);

        assertTrue(runUntil(() -> rig.player().getExoPlayer().getPlaybackState() == Player.STATE_IDLE, 5_000));
        // Without stored keys, neither a beat nor a refresh is attempted.
        assertTrue(server.getCalls().isEmpty());
        assertFalse(rig.sent("onVideoError"));
    }
}
