/*
 * Builds the UI widgets in a bare Robolectric activity, lays them out at 1920x1080, and drives
 * focus, keys and clicks to check what they show and report. A shared FrameLayout root holds each
 * widget under test. The playlist test drives focus changes and a click, and records the selection
 * callbacks in order. The top-icons test checks which D-pad keys the row consumes at its ends. The
 * other tests check tile visibility, focus colours on the icon button and which controller layout
 * the phone player view inflates.
 */
package com.alletec.doris.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ui.entity.VideoTile;
import com.alletec.doris.ui.playlist.OnSelectionListener;
import com.alletec.doris.ui.playlist.PlaylistView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistAndWidgetsTest {

    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() moves the activity through create, start and resume, so views added to it can
        // take focus.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Runs pending main-looper work before and after a fixed 1920x1080 measure and layout pass.
     * RecyclerView children and focusability depend on real sizes, so tests call this before
     * querying children or requesting focus.
     */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The image URL, subtitle and related-video map are all built from the title, so a tile can be
     * traced back through the listener by its "id" entry.
     */
    private static VideoTile tile(String title, long durationS) {
        return new VideoTile("http://127.0.0.1:1/" + title + ".jpg", title, "sub " + title, durationS,
                Collections.singletonMap("id", title));
    }

    @Test
    public void playlistRowShowsTilesAndReportsFocusAndSelection() {
        PlaylistView playlistView = new PlaylistView(activity);
        root.addView(playlistView);
        View outside = focusable();
        root.addView(outside);
        List<String> events = new ArrayList<>();
        playlistView.setOnSelectionListener(new OnSelectionListener() {
            @Override
            public void onFocusChanged(boolean gainFocus) {
                events.add("focus " + gainFocus);
            }

            @Override
            public void onSelected(VideoTile tile) {
                events.add("selected " + tile.getRelatedVideo().get("id"));
            }
        });
        // Durations are in seconds: 65 s shows as "01:05", and 3725 s is 1 h 2 min 5 s, shown as
        // "1:02:05", so the hour field appears only when needed.
        List<VideoTile> tiles = List.of(tile("a", 65), tile("b", 3725), tile("c", 5));
        playlistView.setVideoTiles(tiles);
        layout();

        RecyclerView recyclerView = playlistView.findViewById(R.id.recyclerView);
        assertEquals(3, recyclerView.getChildCount());
        View second = recyclerView.getChildAt(1);
        assertEquals("b", ((TextView) second.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("1:02:05", ((TextView) second.findViewById(R.id.durationTextView)).getText().toString());
        assertEquals("01:05", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.durationTextView)).getText().toString());
        View playIcon = second.findViewById(R.id.playIcon);
        // The play icon is shown only while its tile has focus.
        assertEquals(View.GONE, playIcon.getVisibility());

        assertTrue(second.requestFocus());
        assertEquals(View.VISIBLE, playIcon.getVisibility());
        assertTrue(second.performClick());
        // Moving focus to the third tile inside the row hides the second tile's icon but raises no
        // focus event, because the row as a whole keeps focus.
        assertTrue(recyclerView.getChildAt(2).requestFocus());
        assertEquals(View.GONE, playIcon.getVisibility());
        assertTrue(outside.requestFocus());
        // Only entering and leaving the row report focus changes, and the click between them
        // reports the clicked tile's id.
        assertEquals(List.of("focus true", "selected b", "focus false"), events);
    }

    @Test
    public void topIconsStopDpadAtTheOuterVisibleIcons() {
        // Icons are laid out right to left: child 0 is the right-most
        TopIconsView topIcons = new TopIconsView(activity);
        // The child at index 1 is GONE, so "middle" is the second visible icon and the row's outer
        // visible icons are "right" and "left".
        View right = focusable();
        View hidden = focusable();
        hidden.setVisibility(View.GONE);
        View middle = focusable();
        View left = focusable();
        topIcons.addView(right);
        topIcons.addView(hidden);
        topIcons.addView(middle);
        topIcons.addView(left);
        root.addView(topIcons);
        layout();

        left.requestFocus();
        // A left press on the left-most icon is consumed (true) and focus stays put, so D-pad
        // focus cannot leave the row on that side.
        assertTrue(topIcons.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(left.isFocused());
        right.requestFocus();
        assertTrue(topIcons.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(right.isFocused());
        // An inner icon lets the key through
        middle.requestFocus();
        // Up is not consumed from an inner icon, so the parent may move focus.
        assertFalse(topIcons.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
    }

    /**
     * The 50 px minimum size keeps the plain View laid out with a non-zero size, so requestFocus
     * can succeed on it.
     */
    private View focusable() {
        View view = new View(activity);
        view.setFocusable(true);
        view.setMinimumWidth(50);
        view.setMinimumHeight(50);
        return view;
    }

    @Test
    public void moreVideosViewShowsOneTileViewPerTileUpToThree() {
        MoreVideosView moreVideosView = new MoreVideosView(activity);
        root.addView(moreVideosView);
        // With two tiles, slots 1 and 2 are filled and slot 3 is hidden.
        moreVideosView.setVideoTiles(new VideoTile[]{tile("a", 1), tile("b", 2)});
        moreVideosView.setMoreVideosButtonLabel("Watch more");
        assertEquals(View.VISIBLE, moreVideosView.getVideoTile1().getVisibility());
        assertEquals(View.VISIBLE, moreVideosView.getVideoTile2().getVisibility());
        assertEquals(View.GONE, moreVideosView.getVideoTile3().getVisibility());
        assertEquals("b", moreVideosView.getVideoTile2().getVideoTile().getTitle());
        assertEquals("sub b", ((TextView) moreVideosView.getVideoTile2().findViewById(R.id.subtitleTextView)).getText().toString());
        assertEquals("Watch more", ((TextView) moreVideosView.findViewById(R.id.moreVideosTextView)).getText().toString());

        // An empty array hides every slot, down to the first.
        moreVideosView.setVideoTiles(new VideoTile[0]);
        assertEquals(View.GONE, moreVideosView.getVideoTile1().getVisibility());
    }

    @Test
    public void iconButtonSwitchesIconAndLabelColourOnFocus() {
        IconButton button = new IconButton(activity);
        button.setLabel("Info");
        button.setIcon(activity.getDrawable(R.drawable.ui_ic_info));
        button.setFocusedIcon(activity.getDrawable(R.drawable.play));
        root.addView(button);
        layout();
        TextView label = button.findViewById(R.id.labelTextView);
        android.widget.ImageView icon = button.findViewById(R.id.iconImageView);
        assertEquals("Info", label.getText().toString());
        assertEquals(activity.getColor(R.color.white), label.getCurrentTextColor());
        // The drawable is kept here so that after focus the test can compare references and show
        // the image view now holds a different drawable.
        android.graphics.drawable.Drawable unfocusedIcon = icon.getDrawable();

        assertTrue(button.requestFocus());
        assertEquals(activity.getColor(R.color.black), label.getCurrentTextColor());
        assertFalse(unfocusedIcon == icon.getDrawable());
    }

    @Test
    public void phonePlayerViewUsesTheDorisControlView() {
        ExoDorisPlayerView phoneView = new ExoDorisPlayerView(activity);
        root.addView(phoneView);
        View controller = phoneView.findViewById(R.id.exo_controller);
        assertTrue(controller instanceof ExoDorisPlayerControlView);
        assertFalse(controller instanceof ExoDorisPlayerTvControlView);
        // The phone controller has no skip-mark view, so the lookup gives null.
        assertEquals(null, phoneView.findViewById(R.id.skipMarkTextView));
    }
}
