/*
 * Exercises the player UI under Robolectric through a PlayerUiRig fixture that serves content and
 * files by path, starts the player and polls until a condition holds. setUp subclasses the rig so
 * its controller records the last preview bitmap and position, while still running the real
 * preview code. The first test builds a BIF file with bif(), scrubs to 8 s and identifies the
 * chosen frame by its width, then checks that stopping the scrub seeks and hides the preview. The
 * second plays the middle item of a three-item playlist to its end and checks the next card, the
 * auto-next event, a manual click and the playlist sheet's selection events.
 */
package com.alletec.doris.custom.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.DorisViewController;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBarView;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.SourceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Seek preview thumbnails from a BIF file; the end screen's next card and the playlist sheet. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAndEndScreenTest {

    /**
     * Rebuilt for each test in setUp and stopped in tearDown.
     */
    private PlayerUiRig rig;
    private Bitmap preview;
    /**
     * Stays at -1 until the controller receives its first preview image.
     */
    private long previewPosition = -1;

    @Before
    public void setUp() throws Exception {
        rig = new PlayerUiRig() {
            @Override
            DorisViewController createController() {
                // The super call keeps the real view behaviour, so the preview view's visibility
                // assertions still hold after the values are recorded.
                return new DorisViewController(activity, props, playerView, glue, viewModel) {
                    @Override
                    public void showPreviewImage(Bitmap image, long previewMillis) {
                        preview = image;
                        previewPosition = previewMillis;
                        super.showPreviewImage(image, previewMillis);
                    }
                };
            }
        };
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void scrubbingShowsTheBifThumbnailOfThePosition() throws Exception {
        String path = rig.serveVod("vod", 10);
        // Multiplier 1000 ms, so the frames sit at 0, 4, 8, 12 and 16 s. Frame i is 16 + 8i pixels
        // wide, which makes the frame at 8 s, index 2, 32 pixels wide.
        rig.files.put("/preview.bif", bif(1000, 0, 4, 8, 12, 16));
        rig.start(rig.properties(path).build(), new SourceBuilder().setPreviewBIFUrl(rig.url("/preview.bif")));
        // Scrubbing starts only once playback is under way.
        rig.runUntil("playback", () -> rig.player.getCurrentPosition() > 500);

        DorisTimeBarView timeBar = (DorisTimeBarView) rig.playerView.components.timeBar.getView();
        timeBar.onScrubStart(8_000);
        // The move is repeated on every poll until a bitmap arrives, since the preview may only
        // become available after some polls.
        rig.runUntil("preview image", () -> {
            timeBar.onScrubMove(8_000);
            return preview != null;
        });
        assertEquals(8_000, previewPosition);
        // Width is the only trait that tells the generated frames apart: 16 + 8 * 2 = 32.
        assertEquals("the frame at 8 s", 16 + 8 * 2, preview.getWidth());
        assertEquals(View.VISIBLE, timeBar.findViewById(R.id.preview_image_view).getVisibility());
        assertTrue(rig.sawViewEvent(DorisViewEvent.Event.requestPreviewImage));

        // Ending the scrub must both seek to 8 s and hide the preview.
        timeBar.onScrubStop(8_000);
        rig.runUntil("seek", () -> rig.player.getCurrentPosition() >= 8_000);
        assertEquals(View.GONE, timeBar.findViewById(R.id.preview_image_view).getVisibility());

        // A null annotation must not bring the preview view back.
        rig.playerView.components.timeBar.showAnnotation(null);
        assertEquals(View.GONE, timeBar.findViewById(R.id.preview_image_view).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void endScreenOffersTheNextItemAndThePlaylistSheetSelectsOthers() throws Exception {
        // The 125 on the last item is shown on the next card as 02:05, that is 2 min 5 s.
        List<PlaylistItem> items = Arrays.asList(
                new PlaylistItem("content-0", "VOD", "Before", null, 0, 60),
                new PlaylistItem("content-1", "VOD", "Now", null, 0, 4),
                new PlaylistItem("content-2", "VOD", "Next one", null, 0, 125));
        String path = rig.serveVod("short", 2);
        // The first argument 1 marks "Now" as current, which makes "Next one" the card shown once
        // playback ends.
        rig.start(rig.properties(path).setPlaylist(new Playlist(1, items)).build(), new SourceBuilder());
        rig.runUntil("end of playback", () -> rig.sawState(DorisPlayerEvent.State.ENDED));

        View restart = rig.playerView.components.restartControls.getView();
        rig.runUntil("end screen", () -> PlayerUiRig.isShown(restart));
        View next = restart.findViewById(R.id.card_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("Next one", ((TextView) next.findViewById(R.id.text_playlist_item_title)).getText().toString());
        assertEquals("02:05", ((TextView) next.findViewById(R.id.text_playlist_item_time)).getText().toString());

        // Idles just past 5 s so the end screen's automatic advance fires without a click.
        rig.idle(5_300);
        DorisViewEvent autoNext = rig.lastViewEvent(DorisViewEvent.Event.relatedVideoSelectedAutoNext);
        assertEquals("content-2", autoNext.details.id);

        // A manual click on the same card emits a separate event type from the automatic one.
        next.performClick();
        DorisViewEvent chosen = rig.lastViewEvent(DorisViewEvent.Event.relatedVideoSelectedNext);
        assertEquals("content-2", chosen.details.id);
        assertEquals("VOD", chosen.details.type);

        RecyclerView list = rig.playerView.components.playlist.getView().findViewById(R.id.recycler_view_playlist);
        // Both rows must be bound before they can be inspected and clicked.
        rig.runUntil("playlist items", () -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(1) != null);
        View title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_playlist_item_title);
        // Under the landscape qualifier, the title must be laid out inside its card with a
        // non-zero height.
        assertTrue("title inside its card: " + title.getTop(), title.getTop() >= 0 && title.getHeight() > 0);
        // Row 1 is the current item, so clicking it must emit no selection event.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull("the item playing now is not requested again",
                rig.lastViewEvent(DorisViewEvent.Event.relatedVideoSelected));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("content-0", rig.lastViewEvent(DorisViewEvent.Event.relatedVideoSelected).details.id);
    }

    /** A Roku BIF file: header, index of (timestamp, offset) and one PNG per timestamp, widths 16, 24, 32, ... */
    private static byte[] bif(int multiplierMs, int... timestamps) throws Exception {
        List<byte[]> images = new ArrayList<>();
        for (int i = 0; i < timestamps.length; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Blank RGB images 9 pixels high; only their widths differ.
            ImageIO.write(new BufferedImage(16 + 8 * i, 9, BufferedImage.TYPE_INT_RGB), "png", png);
            images.add(png.toByteArray());
        }
        // One 8-byte (timestamp, offset) entry per frame plus a closing entry. For 5 frames that
        // is 48 bytes.
        int indexSize = (timestamps.length + 1) * 8;
        // The header takes 64 bytes, so with 5 frames the images begin at byte 112.
        int size = 64 + indexSize;
        for (byte[] image : images) {
            size += image.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[] {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a});
        // Version 0, frame count and multiplier follow the 8 magic bytes. The rest of the header
        // stays zero up to byte 64.
        buffer.putInt(0).putInt(timestamps.length).putInt(multiplierMs);
        buffer.position(64);
        // Offsets are absolute from the start of the file, and each one advances by the previous
        // image's length.
        int offset = 64 + indexSize;
        for (int i = 0; i < timestamps.length; i++) {
            buffer.putInt(timestamps[i]).putInt(offset);
            offset += images.get(i).length;
        }
        // The closing entry uses timestamp 0xFFFFFFFF and the end-of-file offset, so the last
        // image's length is this offset minus its own.
        buffer.putInt(0xFFFFFFFF).putInt(offset);
        for (byte[] image : images) {
            buffer.put(image);
        }
        return buffer.array();
    }
}
