/*
 * Builds a Robolectric Activity that holds the custom player UI, a real ExoDoris player and a
 * loopback HTTP server, and gives tests helpers to drive and inspect them. The server answers from
 * the files map and counts requests per path. serveVod fills that map with a generated HLS
 * playlist and ADTS segments, and a test passes the playlist path to properties and then to start.
 * start creates the view, the controller and the player, wires them through a DorisGlue whose
 * output records every view and player event, and loads a source when one is given. Tests then
 * advance the main looper and real time with runUntil or idle, query the recorded events, and call
 * stop to destroy the player and close the server.
 */
package com.alletec.doris.custom.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewBuilder;
import com.alletec.doris.custom.ui.view.DorisViewController;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.DorisCoordinatorLayout;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.MetadataViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.OverlayViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.RelatedVideosViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.SettingsViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiVisibilityViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test rig: an Activity holding the custom player UI built by {@link DorisViewBuilder}, joined by {@link DorisGlue}
 * to a real {@link ExoDoris} that plays media served from 127.0.0.1, the way the React Native host joins them.
 */
class PlayerUiRig {

    final HttpServer server;
    /**
     * Response bodies keyed by request path. They are concurrent maps because the server's handler
     * runs on the server's own thread while tests read and write from the test thread.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Request counts per path. The handler bumps them even for paths it answers with 404.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Every view event the glue emitted, in order. lastViewEvent and sawViewEvent scan it.
     */
    final List<DorisViewEvent> viewEvents = new ArrayList<>();
    /**
     * Every player event, in order. sawState reads it, and so does the runUntil timeout message.
     */
    final List<DorisPlayerEvent> playerEvents = new ArrayList<>();

    Activity activity;
    DorisCoordinatorLayout root;
    PlayerView playerView;
    MainViewModel viewModel;
    SourceProperties props;
    DorisViewController controller;
    DorisGlue glue;
    ExoDoris player;
    Doris doris;
    /**
     * Passed to DorisViewBuilder.build as it stands, so it is null unless a test assigns it before
     * start.
     */
    OverlayViewFactory overlays;
    /** What the host does with a view event, after recording it. */
    DorisOutput host = new DorisOutput() {
        // The default ignores the event. A test can reassign host before events arrive in order to
        // react to them.
        @Override
        public void onViewEvent(DorisViewEvent event) {
        }
    };

    PlayerUiRig() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is counted before the lookup, so hits also reflects requests for missing
            // files.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Uses the port the server actually bound, since the server was created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        AtomicInteger count = hits.get(path);
        // A path that was never requested has no counter and reports 0.
        return count == null ? 0 : count.get();
    }

    /** Serves an HLS VOD playlist of ADTS AAC segments of two seconds each. */
    String serveVod(String name, int segments) {
        StringBuilder playlist = new StringBuilder(
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        // The same array is stored under every segment path. 86 frames of 1024 samples at 44.1 kHz
        // last about 1.997 s, close to the 2.0 s that each EXTINF declares.
        byte[] segment = adts(86);
        for (int i = 0; i < segments; i++) {
            files.put("/" + name + i + ".aac", segment);
            // Segment URIs are relative, so the player resolves them against the playlist URL to
            // the same paths stored above. With 10 segments the playlist lasts 20 s.
            playlist.append("#EXTINF:2.0,\n").append(name).append(i).append(".aac\n");
        }
        // ENDLIST marks the playlist complete, so the content is finite and playback can reach the
        // ended state.
        playlist.append("#EXT-X-ENDLIST\n");
        files.put("/" + name + ".m3u8", playlist.toString().getBytes());
        return "/" + name + ".m3u8";
    }

    /** ADTS frames (AAC LC, 44.1 kHz, stereo) with a small payload: the extractor needs no encoder. */
    static byte[] adts(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame is the 7-byte header plus a 4-byte payload, 11 bytes in all.
        int length = 7 + 4;
        for (int i = 0; i < frames; i++) {
            out.write(0xFF);
            out.write(0xF1);
            out.write(0x50);
            // The frame length is split over three bytes: its top 2 bits go here, bits 3 to 10 go
            // into the next byte, and the low 3 bits go into the top of the byte after that. For
            // 11: 11 >> 11 is 0, 11 >> 3 is 1, and (11 & 7) << 5 is 0x60, which becomes 0x7F once
            // the low bits are set.
            out.write(0x80 | ((length >> 11) & 0x03));
            out.write((length >> 3) & 0xFF);
            out.write(((length & 0x07) << 5) | 0x1F);
            out.write(0xFC);
            out.write(new byte[4], 0, 4);
        }
        return out.toByteArray();
    }

    SourceProperties.Builder properties(String path) {
        // The id content-1 is the one the end-screen test places at playlist index 1 as the item
        // playing now. Seek intervals are 10 000 ms each way. Tests chain more setters on the
        // returned builder before calling build.
        return new SourceProperties.Builder()
                .setId("content-1")
                .setUrl(url(path))
                .setMimeType("application/x-mpegURL")
                .setTrackPlayerError(true)
                .setSeekBackwardInterval(10_000)
                .setSeekForwardInterval(10_000)
                .setTheme(null);
    }

    /** Builds the view model the way the host's factory does. */
    static MainViewModel viewModel(SourceProperties props, boolean landscape) {
        // Each sub-model is filled from the matching section of props. landscape comes from the
        // caller, and start takes it from the Activity's screen.
        UiViewModel ui = new UiViewModel(
                new UiViewModel.UiTranslationViewModel(props.translation.map, props.source.appLanguageIso),
                new UiViewModel.UiThemeViewModel(props.theme.accentColor, props.theme.backgroundColor),
                false, props.source.loadingViewSize);
        UiVisibilityViewModel visibility = new UiVisibilityViewModel.Builder()
                .setHasSettings(true)
                .setHasFullScreen(true)
                .setIsAudioOnly(props.source.isAudioOnly)
                .setHasControls(props.source.hasControls)
                .setIsLandscape(landscape)
                .build();
        MetadataViewModel metadata = new MetadataViewModel.Builder()
                .setTitle(props.metadata.title)
                .setThumbnailUrl(props.metadata.thumbnailUrl)
                .setAnnotations(props.metadata.annotations)
                .setSkipMarkers(props.metadata.skipMarkers)
                .build();
        SettingsViewModel settings = new SettingsViewModel(props.source.playbackQuality, ui.translation,
                props.source.isPlaybackQualityChangeAllowed, props.source.isTrackPlayerError,
                props.source.seekBackwardIntervalMs, props.source.seekForwardIntervalMs);
        // The overlay model takes nothing from props. Related videos come from the metadata
        // playlist.
        return new MainViewModel(ui, settings, visibility, new OverlayViewModel(),
                new RelatedVideosViewModel(props.metadata.playlist, props.source.isAutoPlayNextEnabled), metadata);
    }

    /** Builds the UI in an Activity and joins it to a new player, as the host's factory does; loads the source if any. */
    PlayerUiRig start(SourceProperties props, SourceBuilder source) {
        this.props = props;
        // setup drives the Activity through create, start and resume before the UI is attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme wrapper gives the player views the DorisPlayerTheme attributes without
        // changing the Activity's own theme.
        root = new DorisCoordinatorLayout(new ContextThemeWrapper(activity, R.style.DorisPlayerTheme));
        activity.setContentView(root);
        viewModel = viewModel(props, ScreenUtils.isLandscape(activity));
        playerView = DorisViewBuilder.build(root, overlays, null, viewModel);

        // glue must exist before createController runs, because the controller takes it, and so
        // may an overriding subclass.
        glue = new DorisGlue();
        controller = createController();
        // Playback starts on its own unless the properties ask to resume. The player renders to
        // the surface of the view just built and uses the same seek increments and quality as the
        // settings model.
        player = new ExoDorisBuilder(activity)
                .setPlayWhenReady(!props.hasToResume())
                .setSurfaceView(playerView.getSurfaceView())
                .setForwardIncrementMs(props.source.seekForwardIntervalMs)
                .setRewindIncrementMs(props.source.seekBackwardIntervalMs)
                .setPlaybackQuality(props.source.playbackQuality)
                .build();
        player.setDorisListener(glue);
        // Player events are only recorded. View events are recorded first and then passed to host,
        // so a host reacting to an event already finds it in viewEvents.
        glue.setOutput(new DorisOutput() {
            @Override
            public void onViewEvent(DorisViewEvent event) {
                viewEvents.add(event);
                host.onViewEvent(event);
            }

            @Override
            public void onPlayerEvent(DorisPlayerEvent event) {
                playerEvents.add(event);
            }
        });
        glue.setView(controller);
        glue.setPlayer(player);
        doris = new Doris(glue, controller, player, null);
        if (source != null) {
            // The test's builder supplies extras such as a BIF URL or text tracks. The id, URL and
            // MIME type are always overwritten from props.
            doris.load(source.setId(props.metadata.id).setUrl(props.source.url).setMimeType(props.source.mimeType).build());
        }
        return this;
    }

    DorisViewController createController() {
        // Overridable so that a test can substitute a controller subclass. start calls it only
        // after glue, playerView and viewModel are set.
        return new DorisViewController(activity, props, playerView, glue, viewModel);
    }

    /** Lets the main looper and the playback thread run until the condition holds. */
    void runUntil(String what, BooleanSupplier condition) {
        // Up to 1200 rounds of 50 ms give the condition 60 s of looper time, with at least 3 ms of
        // real time per round. The condition is checked before each round, so one that already
        // holds returns without idling.
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(50);
        }
        throw new AssertionError("timed out waiting for " + what + ", player events " + playerEvents);
    }

    void idle(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            // The short real sleep lets threads outside the looper, such as the playback thread
            // and the HTTP server thread, make progress.
            Thread.sleep(3);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    boolean sawViewEvent(DorisViewEvent.Event kind) {
        return lastViewEvent(kind) != null;
    }

    DorisViewEvent lastViewEvent(DorisViewEvent.Event kind) {
        // Scans from the end so the most recent matching event wins. Returns null when there is
        // none.
        for (int i = viewEvents.size() - 1; i >= 0; i--) {
            if (viewEvents.get(i).event == kind) {
                return viewEvents.get(i);
            }
        }
        return null;
    }

    boolean sawState(DorisPlayerEvent.State state) {
        for (DorisPlayerEvent event : playerEvents) {
            // Matches any state change ever recorded, not only the current state.
            if (event.event == DorisPlayerEvent.Event.STATE_CHANGED && event.details.state == state) {
                return true;
            }
        }
        return false;
    }

    static boolean isShown(View view) {
        // Null counts as hidden, and so does a visible view faded to alpha 0.
        return view != null && view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f;
    }

    void stop() {
        if (doris != null) {
            // doris is null when start was never called.
            doris.onDestroy();
        }
        // A delay of 0 closes the server at once.
        server.stop(0);
    }
}
