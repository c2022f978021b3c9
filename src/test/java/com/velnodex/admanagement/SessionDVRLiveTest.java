/*
 * Exercises SessionDVRLive against a LocalAdServer that serves an HLS master playlist and VMAP
 * analytics responses. create() starts a session and waits on a future until the SDK reports it.
 * The first test walks a DVR live session in order. READY brings the first analytic update and the
 * initial window, and START then picks up a moved window that drops the expired break. PAUSE
 * starts polling the pause URL, and RESUME and shutdown follow. The second test shows that a
 * manifest without a pause URL leaves the session without analytics.
 */
package com.velnodex.admanagement;

import static com.velnodex.admanagement.Recorder.get;
import static com.velnodex.admanagement.Recorder.into;
import static com.velnodex.admanagement.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnodex.server.LocalAdServer;
import com.velnodex.server.LocalAdServer.Ad;
import com.velnodex.server.LocalAdServer.Break;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs these tests on Android API level 35.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SessionDVRLiveTest {

    private LocalAdServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, closed in tearDown.
        server = new LocalAdServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * SessionDVRLive.create reports through a listener typed for Session, so the result is waited
     * for up to 10 seconds and then cast.
     */
    private static SessionDVRLive create(String url) throws Exception {
        CompletableFuture<Session> created = new CompletableFuture<>();
        SessionDVRLive.create(url, new Session.SessionProperties(), into(created));
        return (SessionDVRLive) get(created);
    }

    @Test
    public void dvrSessionMovesItsWindowAndDropsExpiredBreaks() throws Exception {
        // A fixed stream start time in epoch milliseconds; window positions are checked as offsets
        // from it.
        Date streamStart = new Date(1_700_000_000_000L);
        // The first response holds a 60-second window with one mid-roll break at 5000 ms,
        // containing a single 4000 ms ad.
        server.serveAnalytics("D1", server.dvrVmap("D1", streamStart, new Date(streamStart.getTime() + 60000),
                new Break("b1", 5000, "midroll", new Ad("m1", 4000))), 1);
        SessionDVRLive session = create(server.serveHlsMaster("D1", true));
        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        assertEquals(server.url("/live/D1.m3u8?yo.js=D1"), session.getPlaybackUrl());
        // Right after creation, before any player event, canSkip is expected to return -1.
        assertEquals(-1, session.canSkip());

        Recorder recorder = new Recorder();
        session.addAnalyticObserver(recorder);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.READY, 0);
        waitFor("analytics", () -> recorder.has("analyticUpdate"));
        // Window values are offsets from the stream start: 0 to 60000, which gives a size of
        // 60000.
        assertEquals(streamStart.getTime(), session.getStreamStart());
        assertEquals(0, session.getWindowStart());
        assertEquals(60000, session.getWindowEnd());
        assertEquals(60000, session.getWindowSize());
        assertEquals(1, session.getAdBreaks(AdBreak.BreakType.LINEAR).size());

        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        // The next response moves the window 10 seconds forward, to 10000–70000, and carries no
        // breaks.
        server.serveAnalytics("D1", server.dvrVmap("D1", new Date(streamStart.getTime() + 10000),
                new Date(streamStart.getTime() + 70000)), 1);
        // Two flow entries mean the second analytic update has arrived. Break b1 at 5000 ms now
        // lies before the window start of 10000 and is gone.
        waitFor("window move", () -> recorder.flow().size() == 2);
        assertEquals("analyticUpdate", recorder.flow().get(1));
        assertEquals(10000, session.getWindowStart());
        // The duration equals the new window end offset, 70000.
        assertEquals(70000, session.getDuration());
        assertTrue(session.getAdBreaks(AdBreak.BreakType.LINEAR).isEmpty());

        // the pause URL is polled from PAUSE until RESUME
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.PAUSE, 1000);
        waitFor("pause poll", () -> server.hits("/pause/D1") >= 1);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.RESUME, 1000);
        // Stops the session, including the pause polling started above.
        session.shutdown();
    }

    @Test
    public void dvrManifestWithoutPauseUrlGivesNoAnalytics() throws Exception {
        SessionDVRLive session = create(server.serveHlsMaster("D2", false));
        // A master playlist without a pause URL leaves the session in NO_ANALYTICS, with the
        // NO_DVRLIVE result code.
        assertEquals(Session.SessionState.NO_ANALYTICS, session.getSessionState());
        assertEquals(Session.NO_DVRLIVE, session.getResultCode());
    }
}
