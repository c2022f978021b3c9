/*
 * Runs the custom player UI against real playback through a PlayerUiRig, which serves files,
 * builds the player view and records view events and player states. Each test starts the rig with
 * source properties and an optional source builder. It waits with rig.runUntil or advances time
 * with rig.idle, then clicks views, dispatches raw touches, or reads private time bar fields by
 * reflection. Cases cover play/pause and double-tap seek, the error overlay with copy and retry
 * through the host callback, and the live time bar. The rest cover the default accent colour, the
 * audio-only thumbnail, side and bottom overlays in landscape, and taps on the ad layer. The rig
 * is stopped after each test.
 */
package com.alletec.doris.custom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.ui.DefaultTimeBar;

import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBar;
import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.SourceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Controls, gestures and time bar against a playing player; error overlay and retry. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUiPlaybackTest {

    private PlayerUiRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PlayerUiRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void playPauseAndDoubleTapSeekReachThePlayerAndTheTimeBarShowsPositionBufferAndDuration() throws Exception {
        String path = rig.serveVod("vod", 60);
        rig.start(rig.properties(path).build(), new SourceBuilder());
        rig.runUntil("playback", () -> rig.player.getCurrentPosition() > 2_000);
        // Gives the UI just over a second to catch up with the position before the time bar's
        // fields are read.
        rig.idle(1_100);

        DorisTimeBar bar = rig.playerView.findViewById(R.id.time_bar);
        long position = longField(bar, "position");
        long buffered = longField(bar, "bufferedPosition");
        // This 60-segment stream reports 120 s; the bar's position only has to be within 1.5 s of
        // the player's, since the bar updates behind it.
        assertEquals(120_000, longField(bar, "duration"), 100);
        assertEquals(rig.player.getCurrentPosition(), position, 1_500);
        assertTrue(buffered + " after " + position, buffered > position && buffered < 120_000);
        TextView remaining = rig.playerView.findViewById(R.id.text_view_duration);
        // The duration text counts down as a negative remaining time, so a few seconds into 120 s
        // it reads "-01:5…".
        assertTrue(remaining.getText().toString(), remaining.getText().toString().startsWith("-01:5"));

        // One button toggles between pause and play, so the same view is clicked twice.
        View play = rig.playerView.components.controls.getView().findViewById(R.id.button_play);
        play.performClick();
        rig.runUntil("pause", () -> !rig.player.getExoPlayer().getPlayWhenReady());
        assertTrue(rig.sawViewEvent(DorisViewEvent.Event.pauseButtonTap));
        rig.runUntil("paused state", () -> rig.sawState(DorisPlayerEvent.State.PAUSED));
        play.performClick();
        rig.runUntil("play", () -> rig.player.getExoPlayer().getPlayWhenReady());

        long before = rig.player.getCurrentPosition();
        // Two taps 120 ms apart on the right side, in the upper quarter, form a double tap that
        // seeks forward 10 s; 9 s is accepted as the minimum gain.
        float x = rig.root.getWidth() * 0.8f;
        float y = rig.root.getHeight() * 0.25f;
        tap(x, y, 0);
        tap(x, y, 120);
        rig.runUntil("double-tap seek", () -> rig.player.getCurrentPosition() >= before + 9_000);
        assertEquals(10_000, rig.lastViewEvent(DorisViewEvent.Event.seekTap).details.seekBy);
    }

    @Test
    public void playbackErrorShowsTheErrorOverlayAndRetryReloads() throws Exception {
        // Set before start: on a retry tap it serves a real stream under the same path and reloads
        // with the id carried by the event.
        rig.host = event -> {
            if (event.event == DorisViewEvent.Event.retryButtonTap) {
                rig.serveVod("late", 5);
                rig.doris.load(new SourceBuilder().setId(event.details.id).setUrl(rig.url("/late.m3u8"))
                        .setMimeType("application/x-mpegURL").build());
            }
        };
        // Unparsable content at the playlist path makes the first load fail.
        rig.files.put("/late.m3u8", "not a playlist".getBytes());
        rig.start(rig.properties("/late.m3u8").build(), new SourceBuilder());
        View error = rig.playerView.components.error.getView();
        rig.runUntil("error overlay", () -> PlayerUiRig.isShown(error));
        assertEquals("Playback error", ((TextView) error.findViewById(R.id.text_error_title)).getText().toString());
        assertEquals(ViewStateManager.State.error, rig.playerView.plugins.viewStateManager.getCurrentState());

        // A long press on the title copies an error report beginning with "code:".
        error.findViewById(R.id.text_error_title).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) rig.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull("the error report is copied", clipboard.getPrimaryClip());
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("code:"));

        error.findViewById(R.id.button_retry).performClick();
        DorisViewEvent retry = rig.lastViewEvent(DorisViewEvent.Event.retryButtonTap);
        // The retry event carries the source id and the type "VOD".
        assertEquals("content-1", retry.details.id);
        assertEquals("VOD", retry.details.type);
        rig.runUntil("reloaded playback", () -> rig.player.getCurrentPosition() > 500);
        assertFalse(PlayerUiRig.isShown(error));
        // Segment requests of the newly served stream show that the retry really reloaded.
        assertTrue(rig.hits("/late0.aac") > 0);
    }

    @Test
    public void liveStreamSwitchesTheTimeBarToLive() throws Exception {
        // Fifteen 2 s segments with no end tag, so the playlist is treated as live.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        byte[] segment = PlayerUiRig.adts(86);
        for (int i = 0; i < 15; i++) {
            rig.files.put("/live" + i + ".aac", segment);
            playlist.append("#EXTINF:2.0,\nlive").append(i).append(".aac\n");
        }
        rig.files.put("/live.m3u8", playlist.toString().getBytes());
        // a slow speed kept from before: at the DVR start the settings dialog resets it, even never shown
        SourceProperties props = rig.properties("/live.m3u8").setIsLive(true).build();
        rig.start(props, new SourceBuilder());
        rig.viewModel.settingsViewModel.setPlaybackSpeed(0.5f);
        rig.runUntil("live playback", () -> rig.player.getCurrentPosition() > 1_000
                && rig.viewModel.visibilityViewModel.videoType.isLive());
        rig.idle(1_100);

        // Shows the controls; live mode shows the LIVE label instead of the remaining duration.
        rig.playerView.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
        rig.idle(300);
        assertEquals(View.VISIBLE, rig.playerView.findViewById(R.id.text_live).getVisibility());
        assertEquals(View.GONE, rig.playerView.findViewById(R.id.text_view_duration).getVisibility());
    }

    @Test
    public void withoutThemeThePlayedBarTakesTheAccentResource() throws Exception {
        rig.start(rig.properties("/none.m3u8").build(), null);
        rig.idle(100);
        // Without a source builder no theme is applied, and the played part of the bar takes this
        // colour; it is read from DefaultTimeBar's private paint.
        int accent = rig.activity.getResources().getColor(R.color.color_main_accent);
        Field played = DefaultTimeBar.class.getDeclaredField("playedPaint");
        played.setAccessible(true);
        assertEquals(accent, ((Paint) played.get(rig.playerView.findViewById(R.id.time_bar))).getColor());
    }

    @Test
    public void audioOnlyThumbnailStaysWhenTheUiHides() throws Exception {
        rig.start(rig.properties("/none.m3u8").setIsAudioOnly(true).build(), null);
        ViewStateManager states = rig.playerView.plugins.viewStateManager;
        // Shows the UI, then ends the interaction and waits for it to hide; the thumbnail must
        // remain while the time bar goes.
        states.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
        rig.idle(300);
        states.mutate(ViewStateManager.StateChangingEvent.userInteractionEnd);
        rig.idle(600);
        assertTrue(PlayerUiRig.isShown(rig.playerView.components.thumbnail.getView()));
        assertFalse(PlayerUiRig.isShown(rig.playerView.components.timeBar.getView()));
    }

    private void tap(float x, float y, long offsetMs) {
        // The offset moves the second tap 120 ms later in event time; each tap lasts 40 ms, and
        // both events are recycled afterwards.
        long down = SystemClock.uptimeMillis() + offsetMs;
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent release = MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y, 0);
        rig.root.dispatchTouchEvent(press);
        rig.root.dispatchTouchEvent(release);
        press.recycle();
        release.recycle();
    }

    private static long longField(Object target, String name) throws Exception {
        // getDeclaredField only finds fields declared on DorisTimeBar itself, not on
        // DefaultTimeBar.
        Field field = DorisTimeBar.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getLong(target);
    }

    @Test
    @Config(qualifiers = "land")
    public void sideAndBottomOverlaysTakeTheirThirdOfThePlayerAndTheirTaps() throws Exception {
        FrameLayout side = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout bottom = new FrameLayout(RuntimeEnvironment.getApplication());
        List<View> taps = new ArrayList<>();
        // Only the side overlay takes clicks; a tap 5 px from the top-right corner must land on
        // it.
        side.setOnClickListener(taps::add);
        rig.overlays = new OverlayViewFactory() {
            @Override
            public IOverlayContentView getSideView() {
                return content(side);
            }

            @Override
            public IOverlayContentView getBottomView() {
                return content(bottom);
            }
        };
        rig.start(rig.properties(rig.serveVod("vod", 3)).build(), null);
        // The external stats button opens the side and bottom overlays.
        rig.playerView.components.topBar.getView().findViewById(R.id.button_external_stats).performClick();
        rig.idle(1_000);
        View player = rig.playerView;
        // The side overlay takes a third of the width at full height and the bottom overlay a
        // third of the height; 1 px tolerance covers integer division.
        assertEquals(player.getWidth() / 3, side.getWidth(), 1);
        assertEquals(player.getHeight(), side.getHeight());
        assertEquals(player.getHeight() / 3, bottom.getHeight(), 1);
        tap(player.getWidth() - 5, 5, 0);
        rig.idle(100);
        assertEquals(List.of(side), taps);
    }

    @Test
    public void aTapOnTheAdOverlayReachesItAndNotTheCloseButtonUnderIt() throws Exception {
        rig.start(rig.properties("/none.m3u8").build(), null);
        List<View> taps = new ArrayList<>();
        View ad = new View(rig.activity);
        ad.setOnClickListener(taps::add);
        // A clickable view in the ad layer; the tap aimed at the centre of the close button must
        // reach only this view.
        rig.playerView.getAdViewGroup().addView(ad);
        rig.idle(300);
        View close = rig.playerView.components.close.getView();
        int[] at = new int[2];
        close.getLocationInWindow(at);
        tap(at[0] + close.getWidth() / 2f, at[1] + close.getHeight() / 2f, 0);
        rig.idle(100);
        assertEquals(List.of(ad), taps);
    }

    /**
     * Wraps a plain view as overlay content with show and hide doing nothing.
     */
    private static IOverlayContentView content(View view) {
        return new IOverlayContentView() {
            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
            }

            @Override
            public View getAsView() {
                return view;
            }
        };
    }
}
