package com.velnodex.admanagement;

import static com.velnodex.admanagement.Recorder.get;
import static com.velnodex.admanagement.Recorder.into;
import static com.velnodex.admanagement.Recorder.waitFor;
import static org.junit.Assert.assertEquals;

import com.velnodex.server.LocalAdServer;
import com.velnodex.server.LocalAdServer.Ad;
import com.velnodex.server.LocalAdServer.Break;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SessionLiveTest {

    private LocalAdServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalAdServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Session create(String url) throws Exception {
        CompletableFuture<Session> created = new CompletableFuture<>();
        SessionLive.create(url, new Session.SessionProperties(), into(created));
        return get(created);
    }

    private static TimedMetadata metadata(String mediaId, String sequence, String type, long playhead) {
        return TimedMetadata.createFromMetadata(mediaId, sequence, type, "0", playhead);
    }

    @Test
    public void liveSessionPollsAnalyticsAndRunsAdvertsFromTimedMetadata() throws Exception {
        server.serveAnalytics("L1", server.liveVmap("L1", new Break("b1", 0, "midroll", new Ad("m1", 6000))), 1);
        Session session = create(server.serveHlsMaster("L1", false));
        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        assertEquals(server.url("/live/L1.m3u8?yo.js=L1"), session.getPlaybackUrl());
        assertEquals("L1", session.getIdentifier());

        Recorder recorder = new Recorder();
        session.addAnalyticObserver(recorder);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.READY, 0);
        waitFor("analytics", () -> recorder.has("analyticUpdate"));
        assertEquals(1, session.getAdBreaks(AdBreak.BreakType.LINEAR).size());
        assertEquals(Constant.USER_AGENT, server.lastRequestHeaders("/analytics/L1").get("User-Agent").get(0));

        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        session.onTimedMetadata(metadata("\u0003m1", "1:3", "S", 1000));
        session.onTimedMetadata(metadata("m1", "2:3", "M", 3000));
        session.onTimedMetadata(metadata("m1", "3:3", "E", 7000));
        assertEquals(Arrays.asList("analyticUpdate", "breakStart:b1", "advertStart:m1", "advertEnd", "breakEnd"),
                recorder.flow());
        List<String> expected = Arrays.asList("L1/b1/breakStart", "L1/m1/impression", "L1/m1/loaded",
                "L1/m1/start", "L1/m1/firstQuartile", "L1/m1/midpoint", "L1/m1/thirdQuartile", "L1/m1/complete",
                "L1/b1/breakEnd");
        waitFor("beacons", () -> server.beacons().size() >= expected.size());
        assertEquals(expected, server.beacons());

        // Retry-After: 1 polls every second; 400 means the session timed out at the server
        waitFor("polling", () -> server.hits("/analytics/L1") >= 3);
        // Retry-After: 0 keeps the interval, and polling goes on
        server.serveAnalytics("L1", server.liveVmap("L1", new Break("b1", 0, "midroll", new Ad("m1", 6000))), 0);
        int pollsBefore = server.hits("/analytics/L1");
        waitFor("polling", () -> server.hits("/analytics/L1") >= pollsBefore + 3);
        server.serve("/analytics/L1", 400, "text/plain", "");
        waitFor("timeout", () -> recorder.has("sessionError:TIMEOUT"));
        assertEquals(Session.SessionState.SHUTDOWN, session.getSessionState());
        int polls = server.hits("/analytics/L1");
        Thread.sleep(1500);
        assertEquals(polls, server.hits("/analytics/L1"));
        session.shutdown();
    }

    @Test
    public void unknownMetadataStartsABreakAndAsksForAnalytics() throws Exception {
        server.serveAnalytics("L2", "", 1);
        Session session = create(server.serveHlsMaster("L2", false));
        Recorder recorder = new Recorder();
        session.addAnalyticObserver(recorder);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        waitFor("first poll", () -> server.hits("/analytics/L2") == 1);

        server.serveAnalytics("L2", server.liveVmap("L2", new Break("b1", 0, "midroll", new Ad("m9", 6000))), 1);
        session.onTimedMetadata(metadata("m9", "1:3", "S", 1000));
        assertEquals("breakStart:null", recorder.flow().get(0));
        // the pending metadata is applied once the analytics holding its advert arrive
        waitFor("advert", () -> recorder.has("advertStart:m9"));
        session.shutdown();
    }

    @Test
    public void manifestsWithoutWhatASessionNeedsGiveNoAnalytics() throws Exception {
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n" + server.url("/live/x/v1.m3u8?yo.js=x") + "\n";
        Session noAnalytics = create(server.serve("/live/x/master.m3u8", 200, LocalAdServer.HLS, master));
        assertEquals(Session.SessionState.NO_ANALYTICS, noAnalytics.getSessionState());
        assertEquals(0, noAnalytics.getResultCode());
        assertEquals(server.url("/live/x/master.m3u8"), noAnalytics.getPlaybackUrl());
        noAnalytics.onPlayerEvent(PlaybackEventHandler.PlayerEvent.READY, 0);

        String badAnalytics = master.replace("#EXTM3U\n", "#EXTM3U\n#EXT-X-VELNODEX-ANALYTICS-URL:\"nowhere\"\n");
        assertEquals(Session.MALFORMED_URL,
                create(server.serve("/live/y/master.m3u8", 200, LocalAdServer.HLS, badAnalytics)).getResultCode());

        assertEquals(Session.UNKNOWN_FORMAT,
                create(server.serve("/live/z/master.m3u8", 200, "text/plain", "nothing")).getResultCode());

        String mpd = "<MPD analytics=\"" + server.url("/analytics/d1") + "\"><Location>"
                + server.url("/dash/d1/manifest.mpd;jsessionid=d1") + "</Location></MPD>";
        Session dash = create(server.serve("/dash/d1/init", 200, "application/dash+xml", mpd));
        assertEquals(Session.SessionState.INITIALISED, dash.getSessionState());
        assertEquals("d1", dash.getIdentifier());
        assertEquals(server.url("/dash/d1/manifest.mpd;jsessionid=d1"), dash.getPlaybackUrl());
        dash.shutdown();
    }
}
