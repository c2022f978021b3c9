package com.telrorix.video;

import static com.telrorix.video.PlayerViewRig.runUntil;
import static com.telrorix.video.PlayerViewRig.videoData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.telrorix.testhost.ReactTestApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The player view through its view manager: V1–V3, V11, V12, V14 and V9. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReactTestApplication.class)
public class RNDorisPlayerViewManagerTest {
    private PlayerViewRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PlayerViewRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void videoDataPlaysAndEventsReachJs() {
        String url = rig.vod("vod", 3);
        rig.prop("videoData", videoData(url, JavaOnlyMap.of("id", "7", "progressUpdateInterval", 1.0), new JavaOnlyMap()));

        assertTrue(runUntil(() -> rig.sent("onVideoEnded"), 20_000));
        assertTrue(rig.sent("onVideoStart"));
        List<ReadableMap> progress = rig.events("onVideoProgress");
        assertFalse(progress.isEmpty());
        ReadableMap last = progress.get(progress.size() - 1);
        assertEquals(6, last.getDouble("seekableDuration"), 0.1);
        assertTrue(rig.requests.contains("/vod2.aac"));
    }
}
