/*
 * Test-only stand-in for Google's IMA DAI service as the app reaches it (interactivemedia 3.40.0): a Robolectric
 * shadow of ImaSdkFactory.createAdsLoader(Context, ImaSdkSettings, StreamDisplayContainer). The real ads loader asks
 * Google's DAI servers for a stream through the SDK's WebView runtime, neither of which can be had here. This one
 * asks ImaDaiServer on 127.0.0.1: requestStream(StreamRequest) answers the loaded listeners on the main thread with
 * an AdsManagerLoadedEvent whose StreamManager, on init(), loads the server's live stream (a request with an asset
 * key) or VOD stream through the display container's VideoStreamPlayer.loadUrl, as the SDK does. No ads: no cue
 * points, no ad events. It prints each stream request's ad tag parameters; replaceAdTagParameters hands its
 * parameters to the server, which keeps and prints them. Only the members the app's DAI wrapper calls are there;
 * any other throws.
 * Enable with @Config(shadows = ShadowImaSdkFactory.class).
 */
package com.telrorix.testhost;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = ImaSdkFactory.class, isInAndroidSdk = false)
public class ShadowImaSdkFactory {

  private static int streams;

  /**
   * The context and settings are ignored here, unlike the real factory, which builds its loader
   * from them.
   */
  @Implementation
  protected AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, StreamDisplayContainer container) {
    return as(AdsLoader.class, new Loader(container));
  }

  /** The interface, answered by the target's public method of the same name and parameters. */
  private static <T> T as(Class<T> type, Object target) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
        target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args)));
  }

  public static final class Loader {
    private final StreamDisplayContainer container;
    private final List<AdsLoader.AdsLoadedListener> listeners = new CopyOnWriteArrayList<>();

    Loader(StreamDisplayContainer container) {
      this.container = container;
    }

    public void addAdsLoadedListener(AdsLoader.AdsLoadedListener listener) {
      listeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
      // the stand-in has no errors to tell
    }

    public String requestStream(StreamRequest request) {
      ImaDaiServer server = ImaDaiServer.running;
      Stream stream = new Stream(server, "stream-" + ++streams,
          server.url() + (request.getAssetKey() != null ? "/live.m3u8" : "/vod.m3u8"), container);
      Map<String, String> parameters = request.getAdTagParameters();
      System.out.println("IMA DAI stand-in: " + stream.id + " requestStream "
          + (parameters == null ? "{}" : new TreeMap<>(parameters)));
      AdsManagerLoadedEvent loaded = as(AdsManagerLoadedEvent.class, stream);
      new Handler(Looper.getMainLooper()).post(() -> {
        for (AdsLoader.AdsLoadedListener listener : listeners) {
          listener.onAdsManagerLoaded(loaded);
        }
      });
      return stream.id;
    }

    public void release() {
      listeners.clear();
    }
  }

  /** The stream the service made for a request: its stream manager, and the loaded event that hands it over. */
  public static final class Stream {
    private final ImaDaiServer server;
    private final String id;
    private final String url;
    private final StreamDisplayContainer container;

    Stream(ImaDaiServer server, String id, String url, StreamDisplayContainer container) {
      this.server = server;
      this.id = id;
      this.url = url;
      this.container = container;
    }

    public StreamManager getStreamManager() {
      return as(StreamManager.class, this);
    }

    public String getStreamId() {
      return id;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
      // no ads: no ad events
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
      // the stand-in has no errors to tell
    }

    public void init() {
      container.getVideoStreamPlayer().loadUrl(url, Collections.emptyList());
    }

    public CuePoint getPreviousCuePointForStreamTimeMs(long streamTimeMs) {
      return null; // no ads: no cue points
    }

    public void replaceAdTagParameters(Map<String, String> parameters) {
      server.replaceAdTagParameters(id, parameters);
    }

    public void destroy() {
      // nothing runs for a stream here
    }
  }
}
