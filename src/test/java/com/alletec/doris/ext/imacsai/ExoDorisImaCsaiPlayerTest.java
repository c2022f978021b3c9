/*
 * Exercises the IMA client-side ad player in two ways: playing a VOD source whose ad tag points at
 * a path the server never serves, and feeding IMA ad events straight into the player's own IMA
 * listener. setUp serves two seconds of AAC, builds the player with a FrameLayout as ad container
 * and attaches a recording output; tearDown releases the player before it stops the server. The
 * first test waits for ENDED. The second drives the listener with proxy fakes of IMA's Ad,
 * AdEvent, AdPodInfo and UniversalAdId, then compares the recorded Doris ad events in order.
 */
package com.alletec.doris.ext.imacsai;

import static com.alletec.doris.ext.ExtTestSupport.fake;
import static com.alletec.doris.ext.ExtTestSupport.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;


import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.ExtTestSupport;
import com.alletec.doris.ext.ExtTestSupport.MediaServer;
import com.alletec.doris.ext.ExtTestSupport.RecordingOutput;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** IMA client-side ads on a VOD source. */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisImaCsaiPlayerTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final RecordingOutput output = new RecordingOutput();
  private MediaServer server;
  private ExoDorisImaCsaiPlayer player;

  @Before
  public void setUp() throws Exception {
    server = new MediaServer().put("/content.aac", ExtTestSupport.adts(2));
    FrameLayout adContainer = new FrameLayout(context);
    // The ad view provider hands back the same container on every call.
    player = new ExoDorisImaCsaiBuilder(context).setAdViewProvider(() -> adContainer).build();
    player.setDorisListener(output);
  }

  @After
  public void tearDown() {
    player.release();
    server.close();
  }

  @Test
  public void playsTheContentOfAPreRollSourceThroughTheImaAdsLoader() {
    // /vast.xml is never put on the server, so the ad request gets a 404, yet the content is still
    // expected to play through to ENDED.
    player.load(new SourceBuilder()
        .setUrl(server.url("/content.aac"))
        .setImaCsaiProperties(ImaCsaiProperties.from(server.url("/vast.xml")))
        .build());

    assertTrue(ExtTestSupport.runUntil(() -> output.reached(DorisPlayerEvent.State.ENDED), 10_000));
    // A non-null adsConfiguration shows the media item was built for an ads loader even though no
    // ad came back.
    assertNotNull(player.getExoPlayer().getCurrentMediaItem().localConfiguration.adsConfiguration);
    // The clip is two seconds long, so the duration is checked against 1.9 s, leaving 100 ms of
    // slack.
    assertTrue(player.getExoPlayer().getDuration() >= 1_900L);
  }

  @Test
  public void imaEventsBecomeDorisAdEventsOfAPreRollBreak() {
    // field reads the listener the player registered, so the events below take the same path as
    // events coming from IMA.
    ExoDorisImaCsaiListener listener = field(player, "listener");
    // getDuration of 15.0 seconds is expected back as 15 000 ms, and the pod index of 0 goes with
    // the PREROLL position checked at the end.
    Ad ad = fake(Ad.class, Map.of(
        "getAdId", "ad-1",
        "getTitle", "First ad",
        "getDuration", 15.0,
        "getUniversalAdIds", new UniversalAdId[] {
            fake(UniversalAdId.class, Map.of("getAdIdValue", "UAI-1", "getAdIdRegistry", "ad-id.org"))},
        "getAdPodInfo", fake(AdPodInfo.class, Map.of("getAdPosition", 1, "getTotalAds", 2, "getPodIndex", 0))));

    // Seven IMA events go in but only six Doris events come back for them: AD_PROGRESS has no
    // entry in the expected list, so it must produce no Doris event.
    for (AdEvent.AdEventType type : new AdEvent.AdEventType[] {
        AdEvent.AdEventType.LOADED, AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, AdEvent.AdEventType.STARTED,
        AdEvent.AdEventType.AD_PROGRESS, AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.COMPLETED,
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED}) {
      listener.onAdEvent(fake(AdEvent.class, Map.of("getType", type, "getAd", ad)));
    }
    // The fetch error carries no Ad, only ad data with adBreakTime "30", and the ERROR event's
    // message is checked to mention "30 seconds".
    listener.onAdEvent(fake(AdEvent.class, Map.of(
        "getType", AdEvent.AdEventType.AD_BREAK_FETCH_ERROR, "getAdData", Map.of("adBreakTime", "30"))));

    List<DorisAdEvent.Event> events = new ArrayList<>();
    for (DorisAdEvent event : output.adEvents) {
      events.add(event.event);
      // Every recorded event, the error included, must be tagged as client-side IMA from the IMA
      // provider.
      assertEquals(DorisAdEvent.AdType.IMA_CSAI, event.details.adType);
      assertEquals(DorisAdEvent.AdProvider.IMA, event.details.adProvider);
    }
    assertArrayEquals(new DorisAdEvent.Event[] {
        DorisAdEvent.Event.AD_LOADED,
        DorisAdEvent.Event.AD_BREAK_STARTED,
        DorisAdEvent.Event.AD_STARTED,
        DorisAdEvent.Event.AD_MIDPOINT,
        DorisAdEvent.Event.AD_ENDED,
        DorisAdEvent.Event.AD_BREAK_ENDED,
        DorisAdEvent.Event.ERROR}, events.toArray());
    // Index 2 is AD_STARTED in the order above; it carries the id, universal id and registry taken
    // from the fake ad.
    DorisAdEvent started = output.adEvents.get(2);
    assertEquals("ad-1", started.details.adId);
    assertEquals("UAI-1", started.details.adUniversalId);
    assertEquals("ad-id.org", started.details.adUniversalIdRegistry);
    // 15.0 seconds × 1000 = 15 000 ms.
    assertEquals(15_000L, started.details.durationMs);
    assertEquals(DorisAdEvent.AdPosition.PREROLL, started.details.podPosition);
    // Index 6 is the ERROR event from the failed break fetch.
    assertTrue(output.adEvents.get(6).details.error.getMessage().contains("30 seconds"));
  }
}
