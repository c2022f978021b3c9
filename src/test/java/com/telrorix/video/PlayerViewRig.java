package com.telrorix.video;

import com.alletec.doris.ext.ExtTestSupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.custom.ui.Doris;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.telrorix.testhost.ReactTestApplication;
import com.telrorix.testhost.ReactTestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The player view as React Native runs it: the package's view manager makes the view in an Activity, props and
 * commands go through the manager, events are recorded by the bridge stand-in; media is served from 127.0.0.1.
 */
final class PlayerViewRig implements AutoCloseable {
    static final int VIEW_TAG = 41;

    final ReactTestHost host = new ReactTestHost();
    private final ExtTestSupport.MediaServer server = new ExtTestSupport.MediaServer();
    final Map<String, byte[]> files = server.files;
    final List<String> requests = server.requests;
    final ReactApplicationContext reactContext;
    final Activity activity;
    final RNDorisPlayerViewManager manager;
    final RNDorisPlayerView view;

    PlayerViewRig() throws IOException {
        // frames at the pace of a display, not at once (the view lays itself out again on every frame)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ReactTestApplication application = (ReactTestApplication) RuntimeEnvironment.getApplication();
        reactContext = host.createContext(application);
        application.setCurrentReactContext(reactContext);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat); // the host app's theme
        reactContext.onHostResume(activity);
        manager = (RNDorisPlayerViewManager) new RNDorisPlayerPackage().createViewManagers(reactContext).get(0);
        view = manager.createView(VIEW_TAG, new ThemedReactContext(reactContext, activity), null, null, null);
        activity.setContentView(view, new FrameLayout.LayoutParams(640, 360));
        view.measure(ViewGroup.MeasureSpec.makeMeasureSpec(640, ViewGroup.MeasureSpec.EXACTLY),
                ViewGroup.MeasureSpec.makeMeasureSpec(360, ViewGroup.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 360);
    }

    String url(String path) {
        return server.url(path);
    }

    /** Serves an HLS VOD playlist of {@code segments} ADTS segments of two seconds; returns its URL. */
    String vod(String name, int segments) {
        StringBuilder playlist = new StringBuilder(
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < segments; i++) {
            files.put("/" + name + i + ".aac", adts(2));
            playlist.append("#EXTINF:2.0,\n").append(name).append(i).append(".aac\n");
        }
        files.put("/" + name + ".m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        return url("/" + name + ".m3u8");
    }

    /** Serves a live HLS playlist (no end) of twenty 2 s segments from {@code programDateTime}; returns its URL. */
    String live(String name, String programDateTime) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PROGRAM-DATE-TIME:" + programDateTime + "\n");
        for (int i = 0; i < 20; i++) {
            files.put("/" + name + i + ".aac", adts(2));
            playlist.append("#EXTINF:2.0,\n").append(name).append(i).append(".aac\n");
        }
        files.put("/" + name + ".m3u8", playlist.toString().getBytes(StandardCharsets.UTF_8));
        return url("/" + name + ".m3u8");
    }

    static byte[] adts(double seconds) {
        return ExtTestSupport.adts(seconds);
    }

    /** A {@code videoData} prop: {@code source} with the given URI and keys, and {@code config}. */
    static JavaOnlyMap videoData(String uri, JavaOnlyMap source, JavaOnlyMap config) {
        source.putString("uri", uri);
        return JavaOnlyMap.of("source", source, "config", config);
    }

    /** Sets one prop through the view manager, as React Native's UI manager does. */
    void prop(String name, Object value) {
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(name, value)));
    }

    void command(int id, Object... args) {
        manager.receiveCommand(view, id, JavaOnlyArray.of(args));
    }

    /** The data of the events of this name the view sent to JS. */
    List<ReadableMap> events(String name) {
        List<ReadableMap> list = new ArrayList<>();
        for (ReactTestHost.Event event : host.getEvents(name)) {
            if (event.viewTag != VIEW_TAG) throw new AssertionError("event for view " + event.viewTag);
            list.add((ReadableMap) event.data);
        }
        return list;
    }

    boolean sent(String name) {
        return !host.getEvents(name).isEmpty();
    }

    Doris doris() {
        return ReflectionHelpers.getField(view.getPlayerView(), "doris");
    }

    ExoDoris player() {
        Doris doris = doris();
        return doris == null ? null : (ExoDoris) doris.player;
    }

    /** Runs the main looper (giving the playback thread time) until the condition holds or the time is up. */
    static boolean runUntil(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs; t += 50) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    @Override
    public void close() {
        manager.onDropViewInstance(view);
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }
}
