/*
 * Drives the player view only through its view manager, using PlayerViewRig. The videoData prop
 * loads a source, while other props and numbered commands act on the running player. The tests
 * read back the events recorded for JS, or read the state of the player and the UI view models
 * through reflection. Before each test the TrackPreferenceStorage singleton is cleared so that no
 * remembered language carries over, and each test gets a fresh rig. Besides plain playback, it
 * covers retry after an error, UI clicks that become JS events, live timestamp seeks, a saved
 * subtitle choice across a simulated restart, a recording TvxManager swapped into the view, React
 * overlays and playback inside a bound AudioService.
 */
package com.telrorix.video;

import static com.telrorix.video.PlayerViewRig.runUntil;
import static com.telrorix.video.PlayerViewRig.videoData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.custom.ui.Doris;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.alletec.doris.entity.Track;
import com.alletec.doris.ext.audioonly.AudioService;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.telrorix.testhost.ReactTestApplication;
import com.telrorix.tvxray.TvxManager;
import com.telrorix.tvxray.common.ITvxManager;
import com.telrorix.video.dorisui.overlay.ReactOverlayView;
import com.telrorix.video.dorisui.overlay.tvxray.TvxOverlayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The player view through its view manager: source, props and commands; the React side of its controls, previews and
 * end screen; React overlays, progress to JS, remembered languages, the TV x-ray and audio-only playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReactTestApplication.class)
public class RNDorisPlayerViewManagerTest {
    /**
     * The program date-time of the live playlist in the live seeking test; that test's timestamps
     * are read against it.
     */
    private static final String LIVE_START = "2026-01-01T00:00:00.000Z";
    private PlayerViewRig rig;

    @Before
    public void setUp() throws Exception {
        // a new app process: nothing remembered from another test's
        ReflectionHelpers.setStaticField(TrackPreferenceStorage.class, "instance", null);
        rig = new PlayerViewRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private static JavaOnlyMap source(Object... keysAndValues) {
        return JavaOnlyMap.of(keysAndValues);
    }

    private PlayerView playerView() {
        // Reads the private playerView field of the view's Doris UI wrapper. The tests reach its
        // components, overlays and settings button through it.
        return ReflectionHelpers.getField(rig.view.getPlayerView(), "playerView");
    }

    private List<IOverlayContentView> overlayContent() {
        return playerView().getOverlayView().getContentViews();
    }

    /**
     * True once onVideoStart has been sent; used as the runUntil condition for playback having
     * begun.
     */
    private boolean started() {
        return rig.sent("onVideoStart");
    }

    @Test
    public void videoDataPlaysAndProgressAboutToEndAndEndReachJs() {
        // Seven 2 s segments make 14 s, which the last progress event reports as seekableDuration.
        String url = rig.vod("vod", 7);
        // A progressUpdateInterval of 1.0 gives progress events about once a second, so the 14 s
        // of playback yields at least five.
        rig.prop("videoData", videoData(url, source("id", "7", "progressUpdateInterval", 1.0), new JavaOnlyMap()));

        assertTrue(runUntil(() -> rig.sent("onVideoEnded"), 30_000));
        assertTrue(started());
        List<ReadableMap> progress = rig.events("onVideoProgress");
        assertTrue(progress.size() >= 5);
        ReadableMap last = progress.get(progress.size() - 1);
        assertEquals(14, last.getDouble("seekableDuration"), 0.1);
        assertTrue(last.getDouble("currentTime") > progress.get(1).getDouble("currentTime"));
        assertFalse(last.getMap("viewType").getBoolean("isPIPActive"));
        // VOD: about to end only within the last 10 s
        List<ReadableMap> aboutToEnd = rig.events("onVideoAboutToEnd");
        assertFalse(aboutToEnd.get(1).getBoolean("isAboutToEnd"));
        assertTrue(aboutToEnd.get(aboutToEnd.size() - 1).getBoolean("isAboutToEnd"));
        // The last segment, index 6, was fetched, so playback ran to the end of the playlist.
        assertTrue(rig.requests.contains("/vod6.aac"));
    }

    @Test
    public void anErrorReachesJsAndRetryLoadsTheSameUrlAgain() {
        // A body that is not a playlist makes the load fail and sends an error to JS. The same
        // path gets a real playlist later.
        rig.files.put("/late.m3u8", "not a playlist".getBytes());
        String url = rig.url("/late.m3u8");
        rig.prop("videoData", videoData(url, source("id", "7"), new JavaOnlyMap()));
        assertTrue(runUntil(() -> rig.sent("onVideoError"), 10_000));
        Doris first = rig.doris();
        rig.prop("videoData", videoData(url, source("id", "7"), new JavaOnlyMap()));
        assertSame(first, rig.doris()); // the same source again is no new load

        // the error overlay's retry: the player is torn down and JS is asked for the source again
        View error = playerView().components.error.getView();
        // The error view can appear after the error event, so its visibility is polled.
        assertTrue(runUntil(() -> error.getVisibility() == View.VISIBLE, 2_000));
        error.findViewById(R.id.button_retry).performClick();
        // The click releases the Doris instance at once, before any new source arrives.
        assertNull(rig.doris());
        ReadableMap request = rig.events("onRequestPlayNextSource").get(0);
        assertEquals("retryButton", request.getString("requestSourceEventType"));
        assertEquals("7", request.getString("id"));

        // Replaces /late.m3u8 in the file map with a real three-segment playlist, so the same URL
        // now plays.
        rig.vod("late", 3);
        rig.prop("videoData", videoData(url, source("id", "7"), new JavaOnlyMap()));
        // The URL and id match the earlier source, yet this is a new Doris: after a retry the
        // source is loaded afresh.
        assertNotSame(first, rig.doris());
        assertTrue(runUntil(this::started, 10_000));
    }

    @Test
    public void playerUiActionsReachJs() {
        // A two-item playlist with head index 0, so item 12 follows the item now playing.
        JavaOnlyMap config = JavaOnlyMap.of("playlist", JavaOnlyMap.of("headIndex", 0.0, "items", JavaOnlyArray.of(
                JavaOnlyMap.of("id", 11.0, "title", "This", "type", "VOD"),
                JavaOnlyMap.of("id", 12.0, "title", "Next", "type", "VOD"))));
        // thumbnailsPreview names a path that serves no file; the test checks only that it was
        // requested.
        rig.prop("videoData", videoData(rig.vod("vod", 3), source("thumbnailsPreview", rig.url("/preview.bif")), config));
        assertTrue(runUntil(this::started, 10_000));

        // The controls' play/pause button
        View play = playerView().components.controls.getView().findViewById(R.id.button_play);
        play.performClick();
        // Each click toggles: the first event reports paused, the second playing.
        assertTrue(rig.events("onVideoPaused").get(0).getBoolean("isPaused"));
        play.performClick();
        assertFalse(rig.events("onVideoPaused").get(1).getBoolean("isPaused"));

        // The settings dialog's data saver
        playerView().components.topBar.getView().findViewById(R.id.button_settings).performClick();
        // Runs the main looper for 100 ms so that the dialog exists before it is taken as the
        // latest one.
        runUntil(() -> false, 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.setting_playback_quality).performClick();
        // Gives the quality submenu half a second to open before its low option is clicked.
        runUntil(() -> false, 500);
        dialog.findViewById(R.id.setting_quality_low_container).performClick();
        assertEquals("low", rig.events("onPlaybackQualityChanged").get(0).getString("playbackQuality"));
        dialog.dismiss();

        // At the end the playlist's next item plays by itself: JS is asked for it
        assertTrue(runUntil(() -> rig.sent("onRequestPlayNextSource"), 30_000));
        ReadableMap next = rig.events("onRequestPlayNextSource").get(0);
        assertEquals("12", next.getString("id"));
        assertEquals("playlistAutoplayNext", next.getString("requestSourceEventType"));
        // The seek previews were fetched
        assertTrue(rig.requests.contains("/preview.bif"));
    }

    @Test
    public void propsReachThePlayerAndItsUi() {
        String url = rig.vod("vod", 10);
        rig.prop("videoData", videoData(url, source("progressUpdateInterval", 1.0), new JavaOnlyMap()));
        assertTrue(runUntil(this::started, 10_000));
        // Kept to show at the end that none of the prop changes replaced the player.
        DorisPlayer player = rig.player();

        rig.prop("isPaused", true);
        assertFalse(rig.player().getExoPlayer().getPlayWhenReady());
        rig.prop("isPaused", false);
        assertTrue(rig.player().getExoPlayer().getPlayWhenReady());

        rig.prop("isMuted", true);
        // Muting sets the ExoPlayer volume to 0, and unmuting sets it back to 1.
        assertEquals(0f, rig.player().getExoPlayer().getVolume(), 0f);
        rig.prop("isMuted", false);
        assertEquals(1f, rig.player().getExoPlayer().getVolume(), 0f);

        rig.prop("controls", false);
        assertFalse(rig.doris().viewController.viewModel.visibilityViewModel.hasControls);

        rig.prop("nowPlaying", JavaOnlyMap.of("title", "Match of the day", "startDate", 1000.0,
                "endDate", 2000.0, "channelLogoUrl", "logo"));
        assertEquals("Match of the day", rig.doris().viewController.viewModel.metadataViewModel.title);
        // The endDate of 2000.0 from JS becomes the long 2000 in the metadata model.
        assertEquals(2000L, rig.doris().viewController.viewModel.metadataViewModel.endDate);

        // picture-in-picture: the UI state, and JS learns it with the next progress
        rig.prop("isMinimised", true);
        assertTrue(rig.doris().viewController.viewModel.visibilityViewModel.isInPictureInPictureMode);
        // Cleared so that the next progress event seen is one sent after the change.
        rig.host.clearEvents();
        assertTrue(runUntil(() -> rig.sent("onVideoProgress"), 3_000));
        assertTrue(rig.events("onVideoProgress").get(0).getMap("viewType").getBoolean("isPIPActive"));
        assertSame(player, rig.player());
    }

    @Test
    public void aPausedReadyPlayerShowsPlayAndNoSpinner() {
        rig.prop("videoData", videoData(rig.vod("vod", 3), source(), new JavaOnlyMap()));
        // isPaused is set right after the source, before the player is ready.
        rig.prop("isPaused", true);
        assertTrue(runUntil(() -> rig.player().getPlaybackState() == Player.STATE_READY, 10_000));
        // Once ready while paused, the loading spinner is gone and the controls' private isPlaying
        // flag is false, so they offer play.
        assertEquals(View.GONE, playerView().components.loading.getView().getVisibility());
        assertFalse(ReflectionHelpers.<Boolean>getField(playerView().components.controls.getView(), "isPlaying"));
    }

    @Test
    public void commandsSeekAndLimitTheRange() {
        String url = rig.vod("vod", 10);
        rig.prop("videoData", videoData(url, source(), new JavaOnlyMap()));
        assertTrue(runUntil(this::started, 10_000));

        rig.command(3, 12.0); // seekToPosition, seconds
        // 12 s is 12_000 ms in player time, the position the poll waits for.
        assertTrue(runUntil(() -> rig.player().getCurrentPosition() >= 12_000, 2_000));

        rig.command(5, JavaOnlyMap.of("start", 2000.0, "end", 8000.0)); // limitSeekableRange
        // start and end are taken in milliseconds and kept exactly as 2000 and 8000.
        assertEquals(2000, rig.player().getLimitedSeekRange().getStartTimeMs());
        assertEquals(8000, rig.player().getLimitedSeekRange().getEndTimeMs());

        // replaceAdTagParameters on a stream without IMA DAI: nothing to replace
        rig.command(4, JavaOnlyMap.of("startDate", 1.0, "endDate", 2.0));
        // The command must not tear down the player, so Doris is still there.
        assertNotNull(rig.doris());
    }

    @Test
    public void anIsoTimestampSeeksInsideTheLiveWindowAndSeekToNowReturnsToTheEdge() {
        String url = rig.live("live", LIVE_START);
        rig.prop("videoData", videoData(url, source("type", "LIVE"), new JavaOnlyMap()));
        assertTrue(runUntil(this::started, 10_000));
        // Twenty 2 s segments make a 40 s window, and the live start puts the position past 25 s.
        assertTrue(rig.player().getCurrentPosition() > 25_000);

        // A timestamp 10 s after the program date-time maps to position 10_000 ms in the window.
        rig.command(2, "2026-01-01T00:00:10.000Z"); // seekToTimestamp
        // Idling runs the seek posted to the main looper before the position is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long position = rig.player().getCurrentPosition();
        assertTrue("position " + position, position >= 10_000 && position < 12_000);

        rig.command(2, "2025-12-31T23:00:00.000Z"); // before the window: ignored
        rig.command(2, "not a date");
        // Neither ignored command moves the position from where the timestamp seek put it, under
        // 12 s.
        assertTrue(rig.player().getCurrentPosition() < 12_000);

        rig.command(1); // seekToNow
        // seekToNow goes back past 25 s, near the live edge.
        assertTrue(runUntil(() -> rig.player().getCurrentPosition() > 25_000, 2_000));
    }

    @Test
    public void aChosenSubtitleLanguageIsAppliedToTheNextLoad() {
        // With shouldSaveSubtitleSelection, a track chosen in the UI is stored and later overrides
        // selectedSubtitleTrack.
        JavaOnlyMap config = JavaOnlyMap.of("shouldSaveSubtitleSelection", true);
        rig.prop("videoData", videoData(rig.vod("first", 3), source("selectedSubtitleTrack", "de"), config));
        assertTrue(runUntil(this::started, 10_000));

        // Simulates a pick of the fr text track in the player UI; the view reports its language to
        // JS.
        DorisViewEvent chosen = DorisViewEvent.of(DorisViewEvent.Event.subtitleSelected);
        chosen.details.selectedTrack = new Track(C.TRACK_TYPE_TEXT, "Français", "fr", true);
        rig.view.getPlayerView().onViewEvent(chosen);
        assertEquals("fr", rig.events("onSubtitleTrackChanged").get(0).getString("language"));

        // the app starts again: the first load already takes the remembered language
        ReflectionHelpers.setStaticField(TrackPreferenceStorage.class, "instance", null);
        rig.prop("videoData", videoData(rig.vod("second", 3), source("selectedSubtitleTrack", "de"),
                JavaOnlyMap.of("shouldSaveSubtitleSelection", true)));
        SourceProperties props = ReflectionHelpers.getField(rig.view.getPlayerView(), "props");
        // The stored fr wins over the source's de, both in the source properties and in
        // ExoPlayer's preferred text languages.
        assertEquals("fr", props.source.initialSubtitleTrack);
        assertEquals("fr", rig.player().getExoPlayer().getTrackSelectionParameters().preferredTextLanguages.get(0));

        // without the setting the source's own choice counts
        rig.prop("videoData", videoData(rig.vod("third", 3), source("selectedSubtitleTrack", "de"), new JavaOnlyMap()));
        props = ReflectionHelpers.getField(rig.view.getPlayerView(), "props");
        // The stored fr is still there, but without the config flag the source's de is used.
        assertEquals("de", props.source.initialSubtitleTrack);
    }

    /** The TvX SDK's side: what the player view asks of it, and its callback. */
    static final class RecordingTvx extends TvxManager {
        /**
         * An ordered log of orientation and highlight calls, compared as a whole by the test.
         */
        final List<String> calls = new ArrayList<>();
        Bundle config;
        ITvxManager.Callback callback;
        View attachedView;

        @Override
        public void init(android.content.Context context, Bundle additionalParameters) {
            config = additionalParameters;
        }

        @Override
        public void setCallback(Callback callback) {
            // A null callback never replaces a captured one, so the test can still invoke it.
            if (callback != null) this.callback = callback;
        }

        @Override
        public void setOrientation(boolean isLandscape) {
            calls.add("orientation:" + isLandscape);
        }

        @Override
        public void attachPlayer(Activity currentActivity, View playerView, DorisPlayer player) {
            attachedView = playerView;
        }

        @Override
        public void switchToHighlight(String slug) {
            calls.add("highlight:" + slug);
        }
    }

    @Test
    public void tvxOverlayGetsThePlayerAndAHighlightUrlFromJs() {
        RecordingTvx tvx = new RecordingTvx();
        // Swapped in before videoData so that the overlay setup talks to this recorder.
        ReflectionHelpers.setField(rig.view.getPlayerView(), "tvxManager", tvx);
        JavaOnlyMap overlay = JavaOnlyMap.of("type", "full", "components", JavaOnlyArray.of(
                JavaOnlyMap.of("name", "tvxray", "type", "full", "initialProps", JavaOnlyMap.of("channelId", "c1"))));
        rig.prop("videoData", videoData(rig.vod("vod", 5), source("id", "3"), JavaOnlyMap.of("overlayConfig", overlay)));
        // The tvxray component's initialProps reach init as a Bundle, already when videoData is
        // set and before playback starts.
        assertEquals("c1", tvx.config.getString("channelId"));
        assertTrue(runUntil(this::started, 10_000));

        TvxOverlayView overlayView = null;
        for (IOverlayContentView v : overlayContent()) {
            if (v instanceof TvxOverlayView) overlayView = (TvxOverlayView) v;
        }
        // The overlay's TvX view is the one attached to the player.
        assertSame(overlayView.getTvxView(), tvx.attachedView);
        overlayView.onShow();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        rig.prop("isFullScreen", true);
        tvx.callback.onTvxRequestHighlight("c1");
        ReadableMap request = rig.events("onRequestHighlightUrl").get(0);
        assertEquals("c1", request.getString("id"));
        // The URL from JS answers the pending request and is passed to switchToHighlight.
        rig.prop("highlightUrl", "https://example.invalid/h.m3u8");

        tvx.callback.onTvxRequestHighlight("c2"); // JS never answers: no highlight after 8 s
        // The 9 s budget covers the 8 s wait after which a null highlight is sent.
        assertTrue(runUntil(() -> tvx.calls.contains("highlight:null"), 9_000));
        assertEquals(List.of("orientation:true", "highlight:https://example.invalid/h.m3u8", "highlight:null"), tvx.calls);

        tvx.callback.onTvxRequestMatch("p9");
        // A match request becomes onRequestPlayNextSource with the event type tvxray.
        assertEquals("tvxray", rig.events("onRequestPlayNextSource").get(0).getString("requestSourceEventType"));
    }

    @Test
    public void aReactOverlayComponentIsPlacedInThePlayer() {
        // A side overlay whose button icon and component name come from JS; its initialProps
        // become the React root's app properties.
        JavaOnlyMap overlay = JavaOnlyMap.of("type", "side", "buttonIconUrl", "ic_schedule", "components",
                JavaOnlyArray.of(JavaOnlyMap.of("name", "ScheduleOverlay", "type", "side",
                        "initialProps", JavaOnlyMap.of("componentId", "s1"))));
        rig.prop("videoData", videoData(rig.vod("vod", 3), source(), JavaOnlyMap.of("overlayConfig", overlay)));

        ReactOverlayView side = null;
        for (IOverlayContentView v : overlayContent()) {
            if (v instanceof ReactOverlayView) side = (ReactOverlayView) v;
        }
        assertNotNull(side);
        // The app properties are read only after onShow.
        side.onShow();
        assertEquals("s1", side.getAppProperties().getString("componentId"));
        assertEquals("ic_schedule", rig.doris().viewController.viewModel.overlayViewModel.buttonIconUrl);
    }

    @Test
    public void audioOnlyPlaysInTheServiceWithTheViewsPlugins() {
        // The shadow binds this service to the app, so the view's bindService gets this instance's
        // binder.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        // isAudioOnly makes the view play through the service, while progress and about-to-end
        // events still reach JS.
        rig.prop("videoData", videoData(rig.vod("audio", 3), source("isAudioOnly", true, "progressUpdateInterval", 1.0),
                new JavaOnlyMap()));

        assertTrue(runUntil(() -> rig.sent("onVideoEnded"), 20_000));
        // The view's player is the service's own instance.
        assertSame(service.getPlayerInstance(), rig.player());
        assertFalse(rig.events("onVideoProgress").isEmpty());
        assertFalse(rig.events("onVideoAboutToEnd").isEmpty());
        // Destroyed here because the rig's close only drops the view, idles the looper and stops
        // the media server.
        service.onDestroy();
    }
}
