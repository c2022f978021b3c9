/*
 * Tests SessionVOD against a LocalAdServer that serves VMAP documents, ad tags and tracking
 * endpoints, and records the beacon paths it receives. Most tests build a VMAP with the server's
 * helpers and often edit its text to plant a fault. Each one creates a session through create,
 * which waits on the callback future, and then drives it with player events and playhead updates
 * stepped by play. Assertions cover the parsed breaks and adverts, the observer flow kept by
 * Recorder, the ordered beacon list, and the result codes and parsing errors for failed or
 * unusable responses.
 */
package com.velnodex.admanagement;

import static com.velnodex.admanagement.Recorder.get;
import static com.velnodex.admanagement.Recorder.into;
import static com.velnodex.admanagement.Recorder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnodex.server.LocalAdServer;
import com.velnodex.server.LocalAdServer.Ad;
import com.velnodex.server.LocalAdServer.Break;

import java.net.ServerSocket;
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
public class SessionVODTest {

    private LocalAdServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalAdServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Session create(String url) throws Exception {
        Session.SessionProperties properties = new Session.SessionProperties();
        properties.setRequestTimeout(1000);
        CompletableFuture<Session> created = new CompletableFuture<>();
        SessionVOD.create(url, properties, into(created));
        return get(created);
    }

    private String serveVmap(String path, String vmap) {
        return server.serve(path, 200, LocalAdServer.VMAP, vmap);
    }

    /**
     * Both ends are inclusive in steps of 250 ms, so play(session, 250, 1500) sends six updates.
     * The next call therefore starts at 1750 to avoid repeating 1500.
     */
    private void play(Session session, long from, long to) {
        for (long playhead = from; playhead <= to; playhead += 250) {
            session.onPlayheadUpdate(playhead);
        }
    }

    @Test
    public void vodSessionRunsItsBreaksAndFiresBeaconsAsThePlayheadPasses() throws Exception {
        // A 60000 ms asset with a preroll of two 4000 ms adverts and a single-advert midroll at
        // 30000 ms.
        String url = serveVmap("/vod/s1/init", server.vodVmap("s1", 60000,
                new Break("b1", 0, "preroll", new Ad("m1", 4000), new Ad("m2", 4000)),
                new Break("b2", 30000, "midroll", new Ad("m3", 4000))));

        Session session = create(url);
        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        assertEquals(0, session.getResultCode());
        assertEquals(server.url("/vod/s1/main.m3u8?yo.p.si=s1"), session.getPlaybackUrl());
        assertEquals("s1", session.getIdentifier());
        assertEquals("3.8.1", server.lastRequestHeaders("/vod/s1/init").get("Sdk-Version").get(0));
        assertEquals(60000, ((SessionVOD) session).getDuration());
        List<AdBreak> breaks = session.getAdBreaks(AdBreak.BreakType.LINEAR);
        assertEquals(2, breaks.size());
        // The break lasts 4000 + 4000 = 8000 ms, and m2 starts at 4000, right after m1.
        assertEquals(8000, breaks.get(0).getDuration());
        assertEquals(4000, breaks.get(0).getAdverts().get(1).getStart());
        assertEquals("creative-m1", breaks.get(0).getAdverts().get(0).getLinearCreative().getCreativeIdentifier());
        assertEquals("UAID-m1", breaks.get(0).getAdverts().get(0).getLinearCreative().getUniversalAdIds().get(0).getValue());

        Recorder recorder = new Recorder();
        session.addAnalyticObserver(recorder);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        // By 1500 the playhead has passed m1's first quartile at 1000 but not its midpoint at
        // 2000. The pause and resume at 1500 therefore fall between those two beacons in the
        // expected list.
        play(session, 250, 1500);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.PAUSE, 1500);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.RESUME, 1500);
        // Playing on to 9000 passes the end of the break at 8000, so no break is current
        // afterwards.
        play(session, 1750, 9000);
        assertNull(session.getCurrentAdBreak());

        assertEquals(Arrays.asList("breakStart:b1", "advertStart:m1", "advertEnd", "advertStart:m2", "advertEnd",
                "breakEnd"), recorder.flow());
        assertTrue(recorder.has("tracking:thirdQuartile"));
        List<String> expected = Arrays.asList("s1/b1/breakStart", "s1/m1/impression", "s1/m1/loaded",
                "s1/m1/start", "s1/m1/firstQuartile", "s1/m1/pause", "s1/m1/resume", "s1/m1/midpoint",
                "s1/m1/thirdQuartile", "s1/m1/complete", "s1/m2/impression", "s1/m2/loaded", "s1/m2/start",
                "s1/m2/firstQuartile", "s1/m2/midpoint", "s1/m2/thirdQuartile", "s1/m2/complete", "s1/b1/breakEnd");
        // Beacons can reach the server after the playhead calls return, so the count is waited for
        // before the exact order is compared.
        waitFor("beacons", () -> server.beacons().size() >= expected.size());
        assertEquals(expected, server.beacons());

        // playing on into the midroll starts it
        play(session, 29500, 30500);
        // Flow entries 0 to 5 belong to b1 and entry 6 is b2's breakStart, so index 7 is the first
        // advert of the midroll at 30000.
        assertEquals("advertStart:m3", recorder.flow().get(7));
        session.shutdown();
        assertEquals(Session.SessionState.SHUTDOWN, session.getSessionState());
    }

    @Test
    public void placeholderBreakIsResolvedFromItsAdTagOnStart() throws Exception {
        // The ad tag holds adverts of 4000 and 2000 ms, which together match the placeholder's
        // 6000 ms.
        String adTag = serveVmap("/adtag/s2", server.vmap("s2", null,
                new Break("b1", 0, "preroll", new Ad("m1", 4000), new Ad("m2", 2000))));
        Session session = create(serveVmap("/vod/s2/init", server.vodVmap("s2", 60000,
                new Break("b1", 0, "preroll").placeholder(adTag, 6000))));
        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        // A session with an unresolved placeholder break is still INITIALISED, but its result code
        // is PARTIAL_VMAP.
        assertEquals(Session.PARTIAL_VMAP, session.getResultCode());
        AdBreak placeholder = session.getAdBreaks(AdBreak.BreakType.LINEAR).get(0);
        assertTrue(placeholder.isPlaceholder());

        Recorder recorder = new Recorder();
        session.addAnalyticObserver(recorder);
        // START triggers the ad tag request for the preroll. The break is only filled once the
        // analyticUpdate event arrives, so the test waits for it.
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        waitFor("analytic update", () -> recorder.has("analyticUpdate"));
        assertFalse(placeholder.isPlaceholder());
        assertEquals(2, placeholder.getAdverts().size());
        assertEquals(4000, placeholder.getAdverts().get(1).getStart());
        // seeking into the middle of an advert of the break entered while it was unresolved skips its beacons
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.SEEK, 3000);
        session.onPlayheadUpdate(3000);
        assertFalse(placeholder.getAdverts().get(0).isActive());
        assertTrue(recorder.has("advertStart:m1"));

        // an ad tag that fails leaves the break unresolved
        Session failing = create(serveVmap("/vod/s3/init", server.vodVmap("s3", 60000,
                new Break("b1", 0, "preroll").placeholder(server.url("/adtag/missing"), 6000))));
        Recorder failures = new Recorder();
        failing.addAnalyticObserver(failures);
        failing.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        waitFor("unresolved break", () -> failures.has("sessionError:UNRESOLVED_BREAK"));
        session.shutdown();
        failing.shutdown();
    }

    @Test
    public void failedRequestsGiveAFailedSessionWithTheirCode() throws Exception {
        Session notFound = create(server.url("/vod/none/init"));
        assertEquals(Session.SessionState.FAILED, notFound.getSessionState());
        assertEquals(404, notFound.getResultCode());

        Session timedOut = create(server.stall("/vod/slow/init", 3000));
        assertEquals(Session.SessionState.FAILED, timedOut.getSessionState());
        assertEquals(Session.CONNECTION_TIMEOUT, timedOut.getResultCode());

        // Binding port 0 takes a free ephemeral port, and closing the socket leaves nothing
        // listening there, so the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(Session.CONNECTION_ERROR, create("http://127.0.0.1:" + closedPort + "/init").getResultCode());
        assertEquals(Session.MALFORMED_URL, create("not a url").getResultCode());

        // A JSON body with a url field gives NO_ANALYTICS and plays that URL. The "{}" body has no
        // url, so the same FALLBACK_URL code comes with a FAILED state.
        Session fallback = create(server.serve("/vod/json/init", 200, "application/json; charset=utf-8",
                "{\"url\":\"http://127.0.0.1/content.m3u8\"}"));
        assertEquals(Session.SessionState.NO_ANALYTICS, fallback.getSessionState());
        assertEquals(Session.FALLBACK_URL, fallback.getResultCode());
        assertEquals("http://127.0.0.1/content.m3u8", fallback.getPlaybackUrl());
        Session badFallback = create(server.serve("/vod/badjson/init", 200, "application/json", "{}"));
        assertEquals(Session.SessionState.FAILED, badFallback.getSessionState());
        assertEquals(Session.FALLBACK_URL, badFallback.getResultCode());
    }

    @Test
    public void unusableDocumentsGiveNoAnalyticsAndParsingErrors() throws Exception {
        // The parsing error is already recorded at creation. The flow shows it delivered to an
        // observer added afterwards, before any player event.
        Session notVmap = create(serveVmap("/vod/html/init", "<html><body/></html>"));
        assertEquals(Session.SessionState.NO_ANALYTICS, notVmap.getSessionState());
        assertEquals(Session.UNKNOWN_FORMAT, notVmap.getResultCode());
        assertEquals("Document is not VMAP", notVmap.getParsingErrors().get(0).getType());
        Recorder recorder = new Recorder();
        notVmap.addAnalyticObserver(recorder);
        assertEquals(Arrays.asList("sessionError:PARSING_ERROR"), recorder.flow());

        String vmap = server.vodVmap("s4", 60000, new Break("b1", 0, "preroll", new Ad("m1", 4000)));
        // Only the VAST version attribute changes, from 4.2 to 3.0.
        Session oldVast = create(serveVmap("/vod/vast3/init", vmap.replace("VAST version=\"4.2\"", "VAST version=\"3.0\"")));
        assertEquals(Session.UNKNOWN_FORMAT, oldVast.getResultCode());
        assertEquals("Incorrect VAST version", oldVast.getParsingErrors().get(0).getType());

        // Removing every urlDomain attribute gives a session without analytics but with result
        // code 0, not an error code.
        Session noHost = create(serveVmap("/vod/nohost/init", vmap.replaceAll("urlDomain=\"[^\"]*\"", "")));
        assertEquals(Session.SessionState.NO_ANALYTICS, noHost.getSessionState());
        assertEquals(0, noHost.getResultCode());

        // The document is cut off mid-element.
        Session broken = create(serveVmap("/vod/broken/init", "<vmap:VMAP><vmap:AdBreak"));
        assertEquals(Session.UNKNOWN_FORMAT, broken.getResultCode());
        assertEquals("XML is not well-formed", broken.getParsingErrors().get(0).getType());
    }

    @Test
    public void advertDetailsAreReadAndFaultyOnesReported() throws Exception {
        // The edits change the following. The first Duration becomes 4.5 s, so m1 lasts 4500 and
        // m2 starts at 4500. m2's midpoint tracking URL becomes invalid. m3's identifier text is
        // altered, so its media id is not found and only two adverts remain. The first closeLinear
        // Tracking tag loses its event attribute. An extension and two companions are added to the
        // first advert.
        String vmap = server.vodVmap("s5", 60000, new Break("b1", 0, "preroll",
                new Ad("m1", 4000).skipOffset("00:00:01.5"), new Ad("m2", 4000), new Ad("m3", 4000)))
                .replaceFirst("<Duration>00:00:04.000", "<Duration>00:00:04.5")
                .replace(server.trackingUrl("s5", "m2", "midpoint"), "not a url")
                .replace("ad3_YO_m3", "ad3")
                .replaceFirst("<Tracking event=\"closeLinear\">", "<Tracking>")
                .replaceFirst("<Creatives>", "<Extensions><Extension type=\"IconClickFallbackImages\">"
                        + "<IconClickFallbackImages program=\"GoogleWhyThisAd\"><AltText>why</AltText>"
                        + "</IconClickFallbackImages></Extension></Extensions><Creatives>")
                .replaceFirst("</Linear></Creative>", "</Linear></Creative><Creative><CompanionAds>"
                        + companion("c1") + companion("c2") + "</CompanionAds></Creative>");
        Session session = create(serveVmap("/vod/s5/init", vmap));
        assertEquals(Session.SessionState.INITIALISED, session.getSessionState());
        List<Advert> adverts = session.getAdBreaks(AdBreak.BreakType.LINEAR).get(0).getAdverts();
        assertEquals(2, adverts.size());
        assertEquals(4500, adverts.get(0).getDuration());
        assertEquals(4500, adverts.get(1).getStart());
        // The skip offset "00:00:01.5" is read as 1500 ms.
        assertEquals(1500, adverts.get(0).getSkipOffset());
        assertEquals("m1", adverts.get(0).getProperty("AdTitle").getValue());
        assertEquals(server.url("/click/m1"), adverts.get(0).getLinearCreative().getClickThroughUrl());
        XmlNode extension = adverts.get(0).getExtensions().getChildren().get(0);
        assertEquals("IconClickFallbackImages", extension.getAttribute("type"));
        assertEquals("why", extension.getChildren().get(0).getChildren().get(0).getInnerText());
        List<CompanionCreative> companions = adverts.get(0).getCompanionAds(Resource.ResourceType.STATIC);
        assertEquals(2, companions.size());
        // Each companion keeps its own CreativeExtensions: c2's single extension has a Name child
        // whose text is "c2".
        XmlNode ownExtensions = companions.get(1).getExtensions();
        assertEquals(1, ownExtensions.getChildren().size());
        assertEquals("c2", ownExtensions.getChildren().get(0).getChildren().get(0).getInnerText());
        List<String> errors = Arrays.asList(session.getParsingErrors().get(0).getType(),
                session.getParsingErrors().get(1).getType());
        assertEquals(Arrays.asList("Invalid tracking URL", "Velnodex media Id not found"), errors);

        // skip is allowed once the skip offset has passed
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);
        // canSkip gives 2 at playhead 0 and 0 at 1750, once the 1500 ms skip offset has passed.
        assertEquals(2, session.canSkip());
        session.onPlayheadUpdate(1750);
        assertEquals(0, session.canSkip());
        session.shutdown();
    }

    /**
     * Builds a 300x250 static image companion carrying a brand CreativeExtension named after it.
     */
    private String companion(String name) {
        return "<Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">"
                + server.url("/img/" + name + ".png") + "</StaticResource><CreativeExtensions>"
                + "<CreativeExtension type=\"brand\"><Name>" + name + "</Name></CreativeExtension>"
                + "</CreativeExtensions></Companion>";
    }

    @Test
    public void beaconsSubstituteMacrosAndReportFailuresWithTheUrlAsGiven() throws Exception {
        // The impression URL holds a known macro and an unknown one, and its endpoint answers 500.
        String template = server.url("/track/s6/m1/impression") + "?ph=[CONTENTPLAYHEAD]&x=[UNKNOWN]";
        server.serve("/track/s6/m1/impression", 500, "text/plain", "");
        // CDATA lets the raw "&" and the brackets of the template sit inside the XML text.
        String vmap = server.vodVmap("s6", 60000, new Break("b1", 0, "preroll", new Ad("m1", 4000)))
                .replace("<Impression>" + server.trackingUrl("s6", "m1", "impression"),
                        "<Impression><![CDATA[" + template + "]]>");
        Session session = create(serveVmap("/vod/s6/init", vmap));
        Recorder recorder = new Recorder();
        session.addAnalyticObserver(recorder);
        session.onPlayerEvent(PlaybackEventHandler.PlayerEvent.START, 0);

        waitFor("tracking error", () -> !recorder.trackingErrors.isEmpty());
        TrackingErrors.Error error = recorder.trackingErrors.get(0);
        // The reported URL is the template before substitution, while the server saw the expanded
        // form. There, [CONTENTPLAYHEAD] at playhead 0 became 00%3A00%3A00.000 and [UNKNOWN]
        // became -1.
        assertEquals(template, error.getUrl());
        assertEquals(500, error.getErrorCode());
        assertEquals("m1", error.getMediaIdentifier());
        assertTrue(server.beacons().contains("s6/m1/impression?ph=00%3A00%3A00.000&x=-1"));
        session.shutdown();
    }
}
