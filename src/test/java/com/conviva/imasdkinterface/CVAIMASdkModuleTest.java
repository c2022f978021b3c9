/*
 * Checks that Conviva's IMA module, once the Conviva plugin is given an IMA AdsLoader, hooks into
 * that loader and turns a sequence of IMA ad events into an ad session. The IMA interfaces are
 * replaced by ExtTestSupport fakes whose method handlers record each listener registered on them
 * in a list. The test then calls those listeners directly to walk through one ad from pause to
 * resume. Success is judged from log output captured by ShadowLog.
 */
package com.conviva.imasdkinterface;

import static com.alletec.doris.ext.ExtTestSupport.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import com.alletec.doris.analytics.conviva.ConvivaData;
import com.alletec.doris.analytics.conviva.ConvivaPlugin;
import com.alletec.doris.ext.ExtTestSupport;
import com.alletec.doris.ext.ExtTestSupport.MediaServer;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Conviva's IMA module, handed an IMA ads loader by the Conviva plugin, reports the IMA ads. */
@RunWith(RobolectricTestRunner.class)
public class CVAIMASdkModuleTest {

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Each list collects the listeners that the module registers on a fake, so the test can later
   * call back into the module as IMA would.
   */
  private final List<AdsLoader.AdsLoadedListener> loadedListeners = new ArrayList<>();
  private final List<AdErrorEvent.AdErrorListener> loaderErrorListeners = new ArrayList<>();
  private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
  private MediaServer gateway;
  private ExoPlayer exoPlayer;
  private ConvivaPlugin plugin;

  @Before
  public void setUp() throws Exception {
    gateway = new MediaServer();
    exoPlayer = new ExoPlayer.Builder(context).build();
    // The ConvivaData ends with gateway.url(""), so the plugin talks to the local MediaServer that
    // tearDown closes.
    plugin = new ConvivaPlugin(context, exoPlayer, new ConvivaData("http://127.0.0.1/stream.m3u8", "key",
        "Asset", "id-1", "1.0", "Doris", "viewer", false, true, gateway.url("")));
  }

  @After
  public void tearDown() {
    // Release order is plugin, then player, then server, so the plugin stops before the player and
    // server it uses go away.
    plugin.release();
    exoPlayer.release();
    gateway.close();
  }

  @Test
  public void theModuleReportsTheImaAdsOfTheLoaderItIsHanded() {
    plugin.setImaAdsLoader(fake(AdsLoader.class, Map.of(
        "addAdsLoadedListener", add(loadedListeners),
        "addAdErrorListener", add(loaderErrorListeners))));
    // Registration is polled for up to 10 s, not asserted at once.
    assertTrue(ExtTestSupport.runUntil(() -> !loadedListeners.isEmpty(), 10_000));
    assertTrue(loadedListeners.get(0) instanceof CVAIMASdkModule);
    assertEquals(1, loaderErrorListeners.size());

    AdsManager adsManager = fake(AdsManager.class, Map.of("addAdEventListener", add(eventListeners)));
    // Handing over a fake manager makes the module register its ad event listener on that manager.
    loadedListeners.get(0).onAdsManagerLoaded(
        fake(AdsManagerLoadedEvent.class, Map.of("getAdsManager", adsManager)));
    assertEquals(1, eventListeners.size());

    Ad ad = fake(Ad.class, Map.of("getAdId", "ad-1", "getTitle", "First ad", "getDuration", 10.0,
        "getAdPodInfo", fake(AdPodInfo.class, Map.of("getPodIndex", 0, "getAdPosition", 1))));
    // The events run from content pause through load, start and completion to content resume, one
    // complete ad in pod 0 at position 1.
    for (AdEvent.AdEventType type : new AdEvent.AdEventType[] {AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED,
        AdEvent.AdEventType.LOADED, AdEvent.AdEventType.STARTED, AdEvent.AdEventType.COMPLETED,
        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED}) {
      eventListeners.get(0).onAdEvent(fake(AdEvent.class, Map.of("getType", type, "getAd", ad)));
    }

    // The ad session counts as created and cleaned up only once both markers appear in the
    // captured log.
    assertTrue(ExtTestSupport.runUntil(() -> logged("createAdSession::") && logged("cleanupAdSession::"), 10_000));
  }

  /**
   * Returns true when any captured log message contains the text, and skips entries with a null
   * message.
   */
  private static boolean logged(String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.msg != null && item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private static <T> Function<Object[], Object> add(List<T> listeners) {
    return args -> {
      listeners.add((T) args[0]);
      return null;
    };
  }
}
