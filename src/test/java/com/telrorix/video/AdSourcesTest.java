/*
 * Checks that the ads in the source of a videoData prop pick which ExoDoris player subclass the
 * view builds, and that playback with each kind of ad sends the expected events to JS. Each test
 * gets a fresh PlayerViewRig in setUp, which tearDown closes, so every test starts with a new
 * view, React context and media server. The client-side pre-roll and live mid-roll units point at
 * a VAST path on the rig's server. The SSAI test serves its own playlist and VMAP from a
 * LocalAdServer. The IMA DAI test shadows the IMA SDK factory, runs an ImaDaiServer and answers
 * the view's request for ad parameters with a command.
 */
package com.telrorix.video;

import static com.telrorix.video.PlayerViewRig.runUntil;
import static com.telrorix.video.PlayerViewRig.videoData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiPlayer;
import com.alletec.doris.ext.imacsailive.ExoDorisImaCsaiLivePlayer;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiPlayer;
import com.alletec.doris.ext.yossai.ExoDorisYoSsaiPlayer;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.telrorix.testhost.ImaDaiServer;
import com.telrorix.testhost.ReactTestApplication;
import com.telrorix.testhost.ShadowImaSdkFactory;
import com.velnodex.server.LocalAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The React side of the ad players: the ads of {@code videoData} choose the player, its events reach JS. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReactTestApplication.class)
public class AdSourcesTest {
    private PlayerViewRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PlayerViewRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Wraps the units in the shape the ads key expects, a map whose adUnits key holds an array.
     * The Object[] cast spreads the units into JavaOnlyArray.of instead of passing the whole array
     * as one element.
     */
    private static JavaOnlyMap ads(JavaOnlyMap... units) {
        return JavaOnlyMap.of("adUnits", JavaOnlyArray.of((Object[]) units));
    }

    @Test
    public void aCsaiPreRollSourcePlaysWithTheImaPlayer() {
        JavaOnlyMap unit = JavaOnlyMap.of("insertionType", "CSAI", "adFormat", "PREROLL",
                "adTagUrl", rig.url("/vast.xml"));
        // Setting videoData is what makes the view choose and build its player, so the instanceof
        // check can follow at once without running the looper.
        rig.prop("videoData", videoData(rig.vod("vod", 3), JavaOnlyMap.of("ads", ads(unit)), new JavaOnlyMap()));

        assertTrue(rig.player() instanceof ExoDorisImaCsaiPlayer);
        // runUntil advances the looper in 50 ms steps, so 20_000 allows up to 400 checks before it
        // gives up.
        assertTrue(runUntil(() -> rig.sent("onVideoEnded"), 20_000));
    }

    @Test
    public void aCsaiMidRollLiveSourcePlaysWithTheLiveImaPlayer() {
        JavaOnlyMap unit = JavaOnlyMap.of("insertionType", "CSAI", "adFormat", "MIDROLL",
                "adTagUrl", rig.url("/vast.xml"));
        // A source of type LIVE together with a MIDROLL unit selects the live IMA player. The live
        // playlist never ends, so the test waits only for the start.
        rig.prop("videoData", videoData(rig.live("live", "2026-01-01T00:00:00.000Z"),
                JavaOnlyMap.of("type", "LIVE", "ads", ads(unit)), new JavaOnlyMap()));

        assertTrue(rig.player() instanceof ExoDorisImaCsaiLivePlayer);
        assertTrue(runUntil(() -> rig.sent("onVideoStart"), 10_000));
    }

    @Test
    public void aVelnodexSsaiSourceSendsItsAdvertsToJs() throws Exception {
        // try-with-resources closes the ad server even when an assertion fails.
        try (LocalAdServer adServer = new LocalAdServer()) {
            StringBuilder playlist = new StringBuilder(
                    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            // Six 2 s segments make 12 s of content, which matches the 12_000 ms given to vodVmap.
            // The segment URLs are absolute on the rig's server because the playlist itself comes
            // from the ad server.
            for (int i = 0; i < 6; i++) {
                rig.files.put("/seg" + i + ".aac", PlayerViewRig.adts(2));
                playlist.append("#EXTINF:2.0,\n").append(rig.url("/seg" + i + ".aac")).append('\n');
            }
            adServer.serve("/vod/V1/main.m3u8", 200, LocalAdServer.HLS, playlist.append("#EXT-X-ENDLIST\n").toString());
            // The VMAP holds one pre-roll break at 0 with a single 4 s ad. Its returned URL
            // becomes the source URI, so the player starts from the ad server's init path rather
            // than from the playlist.
            String initUrl = adServer.serve("/vod/V1/init", 200, LocalAdServer.VMAP, adServer.vodVmap("V1", 12_000,
                    new LocalAdServer.Break("pre", 0, "preroll", new LocalAdServer.Ad("m1", 4_000))));
            JavaOnlyMap unit = JavaOnlyMap.of("insertionType", "SSAI", "adProvider", "VELNODEX");
            rig.prop("videoData", videoData(initUrl, JavaOnlyMap.of("ads", ads(unit)), new JavaOnlyMap()));

            assertTrue(rig.player() instanceof ExoDorisYoSsaiPlayer);
            assertTrue(runUntil(() -> rig.sent("onAdEnded"), 20_000));
            // This is checked only after the ad has ended, because its start must have come first,
            // so no separate wait is needed.
            assertTrue(rig.sent("onAdStarted"));
            assertTrue(runUntil(() -> rig.sent("onVideoEnded"), 20_000));
        }
    }

    @Test
    @Config(shadows = ShadowImaSdkFactory.class)
    public void anImaDaiLiveStreamAsksJsForAdTagParametersAndTakesTheAnswer() throws Exception {
        try (ImaDaiServer dai = new ImaDaiServer()) {
            // Seconds since the epoch as a double, the unit of startDate, endDate and the date in
            // the request.
            double now = System.currentTimeMillis() / 1000d;
            // (nested maps as React Native's toHashMap() gives them: plain maps)
            JavaOnlyMap ima = JavaOnlyMap.of("assetKey", "asset-1", "authToken", "token",
                    "adTagParameters", Map.of("iu", "/1234/live", "cust_params", "section=sport"),
                    // valid from an hour on
                    "startDate", now + 3600, "endDate", now + 7200);
            // With the ima key on a LIVE source, the view builds the DAI player. The test's own
            // comment below has the DAI service's live stream playing, not this URI.
            rig.prop("videoData", videoData(rig.url("/dai-placeholder.m3u8"), JavaOnlyMap.of("type", "LIVE", "ima", ima),
                    new JavaOnlyMap()));
            assertTrue(rig.player() instanceof ExoDorisImaDaiPlayer);

            // the DAI service's live stream plays and is out of the parameters' dates
            assertTrue(runUntil(() -> rig.sent("onRequireAdParameters"), 10_000));
            ReadableMap request = rig.events("onRequireAdParameters").get(0);
            // The parameters are valid only from an hour ahead, so the request does not block and
            // playback goes on while JS answers.
            assertFalse(request.getBoolean("isBlocking"));
            double date = request.getDouble("date");
            // The reported date must be the current time, from two minutes before now to one
            // minute after it.
            assertTrue("date " + date, date > now - 120 && date < now + 60);

            // Command 4 is replaceAdTagParameters. Its window runs from an hour ago to an hour
            // ahead, so now falls inside it.
            rig.command(4, JavaOnlyMap.of("adTagParameters", Map.of("iu", "/1234/now"),
                    "startDate", now - 3600, "endDate", now + 3600));
            assertEquals("/1234/now", dai.adTagParameters().get("iu"));
            // The cust_params sent to DAI carry the 640 by 360 size the rig laid the view out at.
            assertTrue(dai.adTagParameters().get("cust_params").contains("&pw=640&ph=360"));
            // Events are cleared so that only requests made after the answer count. Two seconds of
            // looper time must then bring no new request, because the answer's dates cover now.
            rig.host.clearEvents();
            runUntil(() -> false, 2_000);
            assertFalse(rig.sent("onRequireAdParameters"));
        }
    }
}
