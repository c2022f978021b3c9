package com.alletec.doris.custom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.SourceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** V5: the settings dialog changes speed, audio, subtitles (Off included) and quality of the playing player. */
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void speedAndQualityReachThePlayer() throws Exception {
        String path = rig.serveVod("vod", 10);
        rig.start(rig.properties(path).setPlaybackQuality(PlaybackQuality.HIGH).build(), new SourceBuilder());
        rig.runUntil("playback", () -> rig.player.getCurrentPosition() > 500);

        Dialog dialog = openSettings();
        RadioGroup speeds = dialog.findViewById(R.id.radio_group_playback_speed);
        speeds.getChildAt(2).performClick();
        rig.runUntil("speed", () -> rig.player.getExoPlayer().getPlaybackParameters().speed == 1.5f);

        dialog.findViewById(R.id.setting_playback_quality).performClick();
        dialog.findViewById(R.id.setting_quality_low_container).performClick();
        assertEquals(PlaybackQuality.LOW, rig.lastViewEvent(DorisViewEvent.Event.playbackQualitySettingChanged)
                .details.playbackQuality);
        assertEquals(PlaybackQuality.LOW, rig.viewModel.settingsViewModel.getPlaybackQuality());

        dialog.findViewById(R.id.button_back).performClick();
        assertEquals("Low", ((TextView) dialog.findViewById(R.id.text_playback_quality_value)).getText().toString());
    }

    @Test
    public void fiveQuickTapsOnTheTitleUnlockNerdStatsWhichPollUntilDestroy() throws Exception {
        String path = rig.serveVod("vod", 10);
        rig.start(rig.properties(path).build(), new SourceBuilder());
        rig.runUntil("playback", () -> rig.player.getCurrentPosition() > 500);
        Dialog dialog = openSettings();
        View dev = dialog.findViewById(R.id.container_dev);
        assertEquals(View.GONE, dev.getVisibility());

        View title = dialog.findViewById(R.id.text_title);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            MotionEvent down = MotionEvent.obtain(time, time + i * 200L, MotionEvent.ACTION_DOWN, 5, 5, 0);
            title.dispatchTouchEvent(down);
            down.recycle();
        }
        assertEquals(View.VISIBLE, dev.getVisibility());

        dialog.findViewById(R.id.container_nerd_stats).performClick();
        rig.idle(2_100);
        TextView stats = rig.playerView.components.nerdStats.getView().findViewById(R.id.text_view_stats);
        assertTrue(stats.getText().toString(), stats.getText().toString().startsWith("Uri: "));

        rig.doris.onDestroy();
        int requests = count(DorisViewEvent.Event.requestNerdStats);
        rig.idle(3_000);
        assertEquals(requests, count(DorisViewEvent.Event.requestNerdStats));
    }

    private int count(DorisViewEvent.Event kind) {
        int count = 0;
        for (DorisViewEvent event : rig.viewEvents) {
            if (event.event == kind) {
                count++;
            }
        }
        return count;
    }
}
