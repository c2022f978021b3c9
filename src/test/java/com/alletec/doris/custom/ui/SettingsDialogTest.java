/*
 * Drives the settings dialog of a playing rig through taps and clicks, and checks that each choice
 * reaches the player, the settings view model, the summary rows and the recorded view events.
 * openSettings taps the top bar's settings button and returns the dialog Robolectric saw last.
 * indexOf finds rows in a track list, and selected inspects ExoPlayer's current tracks. The third
 * test unlocks the developer section with five quick taps on the dialog title, then checks that
 * nerd-stats requests stop once the player is destroyed. Each test builds a fresh rig, and
 * tearDown stops it.
 */
package com.alletec.doris.custom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;

import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/** The settings dialog changes speed, audio, subtitles (Off included) and quality of the playing player. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    private PlayerUiRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new PlayerUiRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    private Dialog openSettings() {
        rig.playerView.components.topBar.getView().findViewById(R.id.button_settings).performClick();
        rig.idle(100);
        // The idle runs any main-looper work the click scheduled before the dialog is looked up.
        // ShadowDialog then returns the dialog shown most recently.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void speedAndQualityReachThePlayer() throws Exception {
        String path = rig.serveVod("vod", 10);
        // Quality starts at HIGH so that the later switch to LOW is a real change.
        rig.start(rig.properties(path).setPlaybackQuality(PlaybackQuality.HIGH).build(), new SourceBuilder());
        rig.runUntil("playback", () -> rig.player.getCurrentPosition() > 500);

        Dialog dialog = openSettings();
        RadioGroup speeds = dialog.findViewById(R.id.radio_group_playback_speed);
        // Child 2 of the speed group is the choice the player must then report as 1.5.
        speeds.getChildAt(2).performClick();
        rig.runUntil("speed", () -> rig.player.getExoPlayer().getPlaybackParameters().speed == 1.5f);

        dialog.findViewById(R.id.setting_playback_quality).performClick();
        rig.idle(500);
        dialog.findViewById(R.id.setting_quality_low_container).performClick();
        // The view event and the settings model are read right after the click, with no idling in
        // between.
        assertEquals(PlaybackQuality.LOW, rig.lastViewEvent(DorisViewEvent.Event.playbackQualitySettingChanged)
                .details.playbackQuality);
        assertEquals(PlaybackQuality.LOW, rig.viewModel.settingsViewModel.getPlaybackQuality());

        dialog.findViewById(R.id.button_back).performClick();
        rig.idle(500);
        // The summary row is read again after going back to the main page.
        assertEquals("Low", ((TextView) dialog.findViewById(R.id.text_playback_quality_value)).getText().toString());
    }

    @Test
    public void audioAndSubtitleListsSelectTracksAndOffTurnsSubtitlesOff() throws Exception {
        rig.serveVod("en", 10);
        rig.serveVod("de", 10);
        // Two audio renditions share one group, with English as the default, and each points at
        // its own generated VOD. The single variant streams en.m3u8.
        rig.files.put("/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"de\",NAME=\"Deutsch\",AUTOSELECT=YES,URI=\"de.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100000,CODECS=\"mp4a.40.2\",AUDIO=\"aud\"\nen.m3u8\n").getBytes());
        // A side-loaded WebVTT cue covers the first 30 s, so the French track has text while the
        // test runs.
        rig.files.put("/subs_fr.vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:30.000\nBonjour\n".getBytes());
        rig.start(rig.properties("/master.m3u8").build(), new SourceBuilder().setTextTracks(new TextTrack[] {
                new TextTrack(Uri.parse(rig.url("/subs_fr.vtt")), "Francais", "fr")}));
        // The dialog is opened only after playback has begun and both the subtitle and audio lists
        // report tracks available.
        rig.runUntil("tracks", () -> rig.player.getCurrentPosition() > 500
                && rig.viewModel.settingsViewModel.areSubtitlesAvailable()
                && rig.viewModel.settingsViewModel.areAudioTracksAvailable());

        Dialog dialog = openSettings();
        dialog.findViewById(R.id.setting_commentary).performClick();
        rig.idle(500);
        ListView list = dialog.findViewById(R.id.list_tracks);
        int german = indexOf(list, track -> "de".equals(track.getLanguage()));
        // The row reads German even though the playlist's NAME is Deutsch, so the label does not
        // come from NAME.
        assertEquals("German", ((TextView) list.getChildAt(german)).getText().toString());
        // Position and id are both the adapter index. getChildAt uses the same index, which
        // matches the adapter only while the first row is at the top.
        list.performItemClick(list.getChildAt(german), german, german);
        // no audio decoder here, so the choice shows in the selector's parameters
        rig.runUntil("German audio", () -> rig.player.getTrackSelector().getParameters()
                .preferredAudioLanguages.contains("de"));
        dialog.findViewById(R.id.button_back).performClick();
        rig.idle(500);

        dialog.findViewById(R.id.setting_subtitle).performClick();
        rig.idle(500);
        list = dialog.findViewById(R.id.list_tracks);
        int french = indexOf(list, track -> "fr".equals(track.getLanguage()));
        list.performItemClick(list.getChildAt(french), french, french);
        rig.runUntil("French subtitles", () -> selected(C.TRACK_TYPE_TEXT, "fr"));
        // Off is found through Track.isOff rather than by a fixed position.
        int off = indexOf(list, Track::isOff);
        assertEquals("Off", ((TextView) list.getChildAt(off)).getText().toString());
        list.performItemClick(list.getChildAt(off), off, off);
        // Done when no selected text group has French as the language of its first format.
        rig.runUntil("subtitles off", () -> !selected(C.TRACK_TYPE_TEXT, "fr"));
        assertTrue(rig.lastViewEvent(DorisViewEvent.Event.subtitleSelected).details.selectedTrack.isOff());
        dialog.findViewById(R.id.button_back).performClick();
        rig.idle(500);
        assertEquals("Off", ((TextView) dialog.findViewById(R.id.text_subtitle_value)).getText().toString());
    }

    private static int indexOf(ListView list, Predicate<Track> which) {
        // Items that are not Track objects are skipped. A missing track fails the test instead of
        // returning -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Track && which.test((Track) item)) {
                return i;
            }
        }
        throw new AssertionError("no such track in the list");
    }

    private boolean selected(int type, String language) {
        // Only the first format of each group is checked for its language.
        for (Tracks.Group group : rig.player.getExoPlayer().getCurrentTracks().getGroups()) {
            if (group.getType() == type && group.isSelected()
                    && language.equals(group.getMediaTrackGroup().getFormat(0).language)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fiveQuickTapsOnTheTitleUnlockNerdStatsWhichPollUntilDestroy() throws Exception {
        String path = rig.serveVod("vod", 10);
        rig.start(rig.properties(path).build(), new SourceBuilder());
        rig.runUntil("playback", () -> rig.player.getCurrentPosition() > 500);
        View nerdStats = rig.playerView.components.nerdStats.getView();
        assertEquals(View.GONE, nerdStats.getVisibility()); // no empty band until turned on
        Dialog dialog = openSettings();
        View dev = dialog.findViewById(R.id.container_dev);
        assertEquals(View.GONE, dev.getVisibility());

        View title = dialog.findViewById(R.id.text_title);
        // The five downs are stamped 200 ms apart, from time to time + 800 ms.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            MotionEvent down = MotionEvent.obtain(time, time + i * 200L, MotionEvent.ACTION_DOWN, 5, 5, 0);
            title.dispatchTouchEvent(down);
            down.recycle();
        }
        assertEquals(View.VISIBLE, dev.getVisibility());

        // Turning nerd stats on and then idling 2.1 s of looper time lets the band show its first
        // text.
        dialog.findViewById(R.id.container_nerd_stats).performClick();
        rig.idle(2_100);
        assertEquals(View.VISIBLE, nerdStats.getVisibility());
        TextView stats = rig.playerView.components.nerdStats.getView().findViewById(R.id.text_view_stats);
        assertTrue(stats.getText().toString(), stats.getText().toString().startsWith("Uri: "));

        // The count taken right after destroy must stay the same over 3 s of looper time, which
        // shows the requests stopped.
        rig.doris.onDestroy();
        int requests = count(DorisViewEvent.Event.requestNerdStats);
        rig.idle(3_000);
        assertEquals(requests, count(DorisViewEvent.Event.requestNerdStats));
    }

    private int count(DorisViewEvent.Event kind) {
        // Counts every recorded event of that kind, whereas lastViewEvent returns only the latest.
        int count = 0;
        for (DorisViewEvent event : rig.viewEvents) {
            if (event.event == kind) {
                count++;
            }
        }
        return count;
    }
}
