/*
 * Tests the IMA DAI wrapper through IMA's interfaces. setUp serves a fixed live playlist of thirty
 * 2-second segments, builds the DAI player with a recording output and makes a wrapper for it. It
 * swaps the wrapper's private ads loader for a proxy that keeps each StreamRequest and answers
 * "request-1", then installs that wrapper as the player's imaDaiWrapper. One test checks how a
 * source becomes a stream request. One drives the wrapper with a fake stream manager and IMA ad
 * events and compares the Doris ad events. One uses ImaDaiServer under ShadowImaSdkFactory to
 * check that seeks outside the ad tag validity window ask for new parameters.
 */
package com.alletec.doris.ext.imadai;

import static com.alletec.doris.ext.ExtTestSupport.fake;
import static com.alletec.doris.ext.ExtTestSupport.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.ImaDaiPropertiesBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.ExtTestSupport;
import com.alletec.doris.ext.ExtTestSupport.MediaServer;
import com.alletec.doris.ext.ExtTestSupport.RecordingOutput;
import com.alletec.doris.ext.imadai.entity.ImaLanguage;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.telrorix.testhost.ImaDaiServer;
import com.telrorix.testhost.ShadowImaSdkFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * IMA DAI. IMA's servers cannot be reached: for the stream request and for ads, its ads loader and stream
 * manager are handed in through their interfaces where the SDK would make them; a stream with no ads comes from
 * the DAI service stand-in (ShadowImaSdkFactory).
 */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisImaDaiWrapperTest {

  /**
   * Built once for the class; every test serves the same text.
   */
  private static final String LIVE_PLAYLIST = liveMediaPlaylist();

  private final Context context = RuntimeEnvironment.getApplication();
  private final RecordingOutput output = new RecordingOutput();
  /**
   * Filled by the fake loader in call order, so index 0 belongs to the first requestAndPlayAds.
   */
  private final List<StreamRequest> requests = new ArrayList<>();
  private MediaServer server;
  private ExoDorisImaDaiPlayer player;
  private ExoDorisImaDaiWrapper wrapper;

  @Before
  public void setUp() throws Exception {
    server = new MediaServer().put("/live.m3u8", LIVE_PLAYLIST);
    for (int i = 0; i < 30; i++) {
      server.put("/seg" + i + ".aac", ExtTestSupport.adts(2));
    }
    FrameLayout adContainer = new FrameLayout(context);
    player = new ExoDorisImaDaiBuilder(context).setAdViewProvider(() -> adContainer).build();
    player.setDorisListener(output);
    wrapper = new ExoDorisImaDaiWrapper(context, player, adContainer, ImaLanguage.ENGLISH);
    // The loader is replaced after the wrapper's constructor has run, so requestStream reaches the
    // recording proxy rather than the SDK's loader.
    ExtTestSupport.setField(wrapper, "adsLoader", fake(AdsLoader.class, Map.of(
        "requestStream", (Function<Object[], Object>) args -> {
          requests.add((StreamRequest) args[0]);
          return "request-1";
        })));
    // the wrapper the player would make for a DAI source, with the ads loader handed in
    ExtTestSupport.setField(player, "imaDaiWrapper", wrapper);
  }

  @After
  public void tearDown() {
    player.release();
    server.close();
  }

  @Test
  public void buildsTheStreamRequestFromTheSource() {
    // false gives a VOD source keyed by content source id and video id, with validity bounds of 0
    // and 0.
    wrapper.requestAndPlayAds(daiSource(false, 0, 0), true);

    assertEquals(1, requests.size());
    StreamRequest request = requests.get(0);
    assertEquals("cms-1", request.getContentSourceId());
    assertEquals("video-1", request.getVideoId());
    assertEquals("api-key", request.getApiKey());
    assertEquals("token", request.getAuthToken());
    assertEquals(StreamRequest.StreamFormat.HLS, request.getFormat());
    // iu, cust_params and npa come from adTagParameters as "/1234/video", "section=news" and "1",
    // and the map holds no ppid key.
    assertEquals("/1234/video", request.getAdTagParameters().get("iu"));
    assertEquals("section=news", request.getAdTagParameters().get("cust_params"));
    assertEquals("1", request.getAdTagParameters().get("npa"));
    assertFalse(request.getAdTagParameters().containsKey("ppid"));

    // A live source uses the asset key instead, checked on the second recorded request.
    wrapper.requestAndPlayAds(daiSource(true, 0, 0), true);
    assertEquals("asset-1", requests.get(1).getAssetKey());
  }

  @Test
  public void streamManagerAdEventsBecomeDorisAdEvents() {
    wrapper.requestAndPlayAds(daiSource(true, 0, 0), true);
    // One unplayed cue point from 10 s to 25 s; its start becomes the first ad group time checked
    // below.
    loadStream(Collections.singletonList(cuePoint(10_000, 25_000, false)));
    assertTrue(ExtTestSupport.runUntil(() -> output.reached(DorisPlayerEvent.State.PLAYING), 10_000));

    Ad ad = fake(Ad.class, Map.of("getAdId", "dai-ad", "getDuration", 15.0,
        "getAdPodInfo", fake(AdPodInfo.class, Map.of("getAdPosition", 1, "getTotalAds", 1))));
    // CUEPOINTS_CHANGED has no Ad, so imaEvent leaves getAd out and the fake answers it with null.
    wrapper.onAdEvent(imaEvent(AdEvent.AdEventType.CUEPOINTS_CHANGED, null));
    wrapper.onAdEvent(imaEvent(AdEvent.AdEventType.AD_BREAK_STARTED, ad));
    wrapper.onAdEvent(imaEvent(AdEvent.AdEventType.STARTED, ad));
    // With an ad under way, pause and play are expected to surface as AD_PAUSED and AD_RESUMED
    // between AD_STARTED and AD_ENDED.
    player.pause();
    player.play();
    wrapper.onAdEvent(imaEvent(AdEvent.AdEventType.COMPLETED, ad));
    wrapper.onAdEvent(imaEvent(AdEvent.AdEventType.AD_BREAK_ENDED, ad));

    List<DorisAdEvent.Event> events = new ArrayList<>();
    for (DorisAdEvent event : output.adEvents) {
      events.add(event.event);
      assertEquals(DorisAdEvent.AdType.IMA_DAI, event.details.adType);
      // streamId comes from the fake stream manager's getStreamId.
      assertEquals("stream-1", event.details.streamId);
    }
    assertArrayEquals(new DorisAdEvent.Event[] {
        DorisAdEvent.Event.AD_MARKERS_CHANGED,
        DorisAdEvent.Event.AD_BREAK_STARTED,
        DorisAdEvent.Event.AD_STARTED,
        DorisAdEvent.Event.AD_PAUSED,
        DorisAdEvent.Event.AD_RESUMED,
        DorisAdEvent.Event.AD_ENDED,
        DorisAdEvent.Event.AD_BREAK_ENDED}, events.toArray());
    // Event 0 is AD_MARKERS_CHANGED, whose first group time is the cue point's 10 000 ms start.
    DorisAdEvent.AdMarkers markers = output.adEvents.get(0).details.adMarkers;
    assertEquals(10_000L, markers.adGroupTimesMs[0]);
    // Index 3 is AD_PAUSED, which still carries the ad's id; index 2, AD_STARTED, carries 15.0 s
    // as 15 000 ms.
    assertEquals("dai-ad", output.adEvents.get(3).details.adId);
    assertEquals(15_000L, output.adEvents.get(2).details.durationMs);
  }

  @Test
  @Config(shadows = ShadowImaSdkFactory.class)
  public void seeksOutsideTheValidityWindowInEpochSecondsRequireNewAdTagParameters() throws Exception {
    try (ImaDaiServer dai = new ImaDaiServer()) {
      // the DAI service's live stream: the minute up to now
      long streamStartS = System.currentTimeMillis() / 1000 - 60;
      player.load(daiSource(true, streamStartS, streamStartS + 20), true);
      assertTrue(ExtTestSupport.runUntil(() -> output.reached(DorisPlayerEvent.State.PLAYING), 10_000));

      // A seek to 10 s stays inside the 20 s window, so no new parameters are asked for.
      player.seekTo(10_000);
      assertFalse(output.has(DorisAdEvent.Event.REQUIRE_AD_TAG_PARAMETERS));

      // 40 s is past the 20 s end of the window, so REQUIRE_AD_TAG_PARAMETERS is expected, while
      // the server holds no parameters yet.
      player.seekTo(40_000);
      assertTrue(output.has(DorisAdEvent.Event.REQUIRE_AD_TAG_PARAMETERS));
      assertNull(dai.adTagParameters());

      // New parameters valid from 20 s to 120 s after stream start cover the 40 s position; the
      // server then sees their iu, and the player stays within 1 s of 40 s.
      player.replaceAdTagParameters(adTagParameters("/1234/late"), streamStartS + 20, streamStartS + 120);
      assertEquals("/1234/late", dai.adTagParameters().get("iu"));
      assertTrue(Math.abs(player.getExoPlayer().getCurrentPosition() - 40_000) < 1_000);
    }
  }

  /**
   * Hands the wrapper a stream manager proxy that reports stream-1 and the given cue points, then
   * loads the served playlist through the video stream player of the wrapper's display container.
   */
  private void loadStream(List<CuePoint> cuePoints) {
    StreamManager streamManager = fake(StreamManager.class, Map.of(
        "getStreamId", "stream-1",
        "getCuePoints", cuePoints));
    wrapper.onAdsManagerLoaded(fake(AdsManagerLoadedEvent.class, Map.of("getStreamManager", streamManager)));
    StreamDisplayContainer container = field(wrapper, "displayContainer");
    container.getVideoStreamPlayer().loadUrl(server.url("/live.m3u8"), Collections.emptyList());
  }

  private static AdEvent imaEvent(AdEvent.AdEventType type, Ad ad) {
    return ad == null
        ? fake(AdEvent.class, Map.of("getType", type))
        : fake(AdEvent.class, Map.of("getType", type, "getAd", ad));
  }

  /**
   * Times are in milliseconds, as the CuePoint getters return them.
   */
  private static CuePoint cuePoint(long startMs, long endMs, boolean played) {
    return fake(CuePoint.class, Map.of("getStartTimeMs", startMs, "getEndTimeMs", endMs, "isPlayed", played));
  }

  /**
   * Sets the given iu, "section=news" and npa "1"; every other one of the twenty-four arguments is
   * null or empty.
   */
  private static AdTagParameters adTagParameters(String iu) {
    return new AdTagParameters(iu, "section=news", null, null, null, "", null, null, null, null, null, "1",
        null, null, null, null, null, null, null, null, null, null, null, null);
  }

  /**
   * live picks an asset key, otherwise a content source id and video id; validFrom and validUntil
   * become the validity bounds of the ad tag parameters.
   */
  private static Source daiSource(boolean live, long validFrom, long validUntil) {
    ImaDaiPropertiesBuilder builder = new ImaDaiPropertiesBuilder()
        .setApiKey("api-key")
        .setAuthToken("token")
        .setLanguage("en")
        .setAdTagParameters(adTagParameters("/1234/video"))
        .setAdTagParametersValidFrom(validFrom)
        .setAdTagParametersValidUntil(validUntil);
    if (live) {
      builder.setAssetKey("asset-1");
    } else {
      builder.setContentSourceId("cms-1").setVideoId("video-1");
    }
    return new SourceBuilder().setImaDaiProperties(builder.build()).build();
  }

  private static String liveMediaPlaylist() {
    // A single program date time at offset 0 maps positions straight onto time since the first
    // segment: 30 segments of 2 s give 60 s.
    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-START:TIME-OFFSET=0\n"
        + "#EXT-X-PROGRAM-DATE-TIME:2026-01-01T00:00:00.000Z\n");
    for (int i = 0; i < 30; i++) {
      playlist.append("#EXTINF:2.0,\nseg").append(i).append(".aac\n");
    }
    return playlist.toString();
  }
}
