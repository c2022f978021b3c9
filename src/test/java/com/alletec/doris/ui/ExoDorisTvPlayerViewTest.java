/*
 * Runs ExoDorisTvPlayerView in a Robolectric television activity, with a real ExoDoris player
 * playing a silent WAV from a loopback HTTP server that also serves a WebVTT subtitle and a BIF
 * thumbnail file. Each test configures the view, then calls play() to build the player, attach it
 * and wait until it plays. It then drives the view with key events, clicks and listener calls and
 * checks views, popups, focus and player position. The player renders through SAMPLE_SINK, so
 * audio needs no device and text still has a renderer. Its threads run in real time while idle and
 * waitUntil advance the main looper.
 */
package com.alletec.doris.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.text.TextRenderer;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.common.ad.sdk.Advert;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.ui.entity.LabelsBuilder;
import com.alletec.doris.ui.entity.VideoTile;
import com.alletec.doris.ui.skipmarker.SkipMarker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The TV player view as a host uses it: in an Activity, driven by a playing {@link ExoDoris}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "television")
public class ExoDorisTvPlayerViewTest {

    /**
     * 30 s of content covers the skip to 20 s and the seeks made below.
     */
    private static final int WAV_SECONDS = 30;

    private HttpServer server;
    private Activity activity;
    private ExoDorisTvPlayerView playerView;
    private ExoDoris exoDoris;
    private Player player;

    @Before
    public void setUp() throws IOException {
        byte[] wav = wav(WAV_SECONDS);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/content.wav", exchange -> {
            // Serves byte ranges: the player reopens the file at an offset
            String range = exchange.getRequestHeaders().getFirst("Range");
            // With no Range header the offset is 0; otherwise it is the first number of
            // "bytes=N-...". For the 480_044-byte file and "bytes=1000-", the reply is 206 with
            // "bytes 1000-480043/480044" and 479_044 bytes.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + start + "-" + (wav.length - 1) + "/" + wav.length);
            }
            // The length is whatever remains from the offset: the whole file with 200, the tail
            // with 206.
            exchange.sendResponseHeaders(range == null ? 200 : 206, wav.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav, start, wav.length - start);
            } catch (IOException e) {
                // the player closed the connection
            }
        });
        // A single cue from 0 to 5 s.
        byte[] vtt = "WEBVTT\n\n00:00.000 --> 00:05.000\nBonjour\n".getBytes();
        server.createContext("/fr.vtt", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/vtt");
            exchange.sendResponseHeaders(200, vtt.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(vtt);
            }
        });
        byte[] bif = bif();
        server.createContext("/thumbnails.bif", exchange -> {
            exchange.sendResponseHeaders(200, bif.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bif);
            }
        });
        // Handlers run on a pool, so a long WAV response does not hold up the subtitle or
        // thumbnail requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        playerView = new ExoDorisTvPlayerView(activity);
        // These labels are set before the view is attached; the first test also covers setting
        // them afterwards.
        playerView.setLabels(new LabelsBuilder()
                .setInfoLabel("Details")
                .setSkipIntroLabel("Skip the intro")
                .setAdsCloseButtonLabel("Close ad")
                .build());
        activity.setContentView(playerView);
    }

    @After
    public void tearDown() {
        // Only play() builds exoDoris, so a test that never plays leaves it null.
        if (exoDoris != null) {
            exoDoris.release();
        }
        server.stop(0);
    }

    private void play(TextTrack... textTracks) {
        // A new player for each test, built after the test has configured the view; SAMPLE_SINK
        // replaces the default renderers.
        exoDoris = new ExoDorisBuilder(activity).setPlayWhenReady(true).setRenderersFactory(SAMPLE_SINK).build();
        player = exoDoris.getExoPlayer();
        playerView.setPlayer(player);
        exoDoris.setDorisListener(playerView);
        exoDoris.load(new SourceBuilder()
                .setUrl(url("/content.wav"))
                .setTextTracks(textTracks)
                .build());
        // Returns only once playback is running, so each test starts from a playing player.
        waitUntil(() -> player.isPlaying());
    }

    @Test
    public void labelsAndSkipMarkerAreShownAndTheKeyPressSkips() {
        // An intro marker from 3 s to 20 s, set before play so it applies from the start.
        playerView.setSkipMarkList(Collections.singletonList(new SkipMarker(3_000, 20_000, SkipMarker.Type.INTRO)));
        play();

        TextView skip = playerView.findViewById(R.id.skipMarkTextView);
        assertEquals(View.GONE, skip.getVisibility());
        // Hidden at 0 s, and shown once playback has passed the marker's start.
        waitUntil(() -> skip.getVisibility() == View.VISIBLE);
        assertTrue(player.getCurrentPosition() >= 3_000);
        assertEquals("Skip the intro", skip.getText().toString());

        // The info icon's label appears under it on focus
        playerView.showController();
        View info = playerView.findViewById(R.id.infoIconView);
        // requestFocus must succeed; the label is then searched for among the visible text views.
        assertTrue(info.requestFocus());
        idle(100);
        assertNotNull(findVisibleText(playerView, "Details"));

        // With the controls hidden the skip button has the focus; CENTER seeks to the marker's end
        playerView.hideController();
        idle(100);
        // With the controller hidden, focus passes to the visible skip button.
        assertTrue(skip.isFocused());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        // The seek lands at the marker's end, 20 s, and the button is hidden after it.
        waitUntil(() -> player.getCurrentPosition() >= 20_000);
        assertEquals(View.GONE, skip.getVisibility());

        // Labels set on a view already on screen appear as well
        ExoDorisTvPlayerView shown = new ExoDorisTvPlayerView(activity);
        activity.setContentView(shown);
        shown.setLabels(new LabelsBuilder().setInfoLabel("About").build());
        shown.showController();
        assertTrue(shown.findViewById(R.id.infoIconView).requestFocus());
        idle(100);
        assertNotNull(findVisibleText(shown, "About"));
    }

    @Test
    public void keysOfTheVisibleControllerToggleAndSeekByTheStoredIncrementsAndBackHides() {
        play();
        ExoDorisPlayerTvControlView controller = playerView.findViewById(R.id.exo_controller);
        // Set after play() attached the player; the 7 s step below shows it still applies.
        playerView.setFastForwardIncrementMs(7_000);
        playerView.showController();
        idle(500);
        assertTrue(controller.getTimeBar().requestFocus());

        // DPAD_RIGHT on the time bar steps by the increment set after attaching
        player.pause();
        idle(100);
        long startMs = player.getCurrentPosition();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(1_500);
        // A 7 s step, with 500 ms of tolerance.
        assertEquals(startMs + 7_000, player.getCurrentPosition(), 500);

        // CENTER on the time bar plays the paused content, BACK hides the controls
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        // CENTER on the time bar is consumed and sets play-when-ready.
        assertTrue(player.getPlayWhenReady());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // One second of main-looper time lets the hide finish before the check.
        idle(1_000);
        assertFalse(playerView.isControllerFullyVisible());

        // Fast forward and rewind seek by the increments stored in the player view
        player.pause();
        long positionMs = player.getCurrentPosition();
        // Fast forward seeks at once by the 7 s increment; playback is paused, so the position
        // matches exactly.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(positionMs + 7_000, player.getCurrentPosition());
        playerView.findViewById(R.id.exo_rew).performClick();
        // Rewind steps back 30 s, an increment the test never sets, clamped at 0; from 10_000,
        // fast forward gives 17_000 and rewind gives max(0, -13_000) = 0.
        assertEquals(Math.max(0, positionMs + 7_000 - 30_000), player.getCurrentPosition());
    }

    @Test
    public void scrubbingTheTimeBarShowsTheBifThumbnail() {
        playerView.setThumbnailsPreviewUrl(url("/thumbnails.bif"));
        play();
        ExoDorisPlayerTvControlView controller = playerView.findViewById(R.id.exo_controller);
        View preview = playerView.findViewById(R.id.bifPreviewImageView);
        playerView.showController();
        idle(500);
        assertTrue(controller.getTimeBar().requestFocus());
        // The BIF file downloads in the background; each DPAD_RIGHT moves the scrubber
        waitUntil(() -> {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            return preview.getVisibility() == View.VISIBLE;
        });
        // Scrubbing stops a second after the last key
        idle(1_500);
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void tracksPopupListsTheSubtitleLanguagesAndReportsTheSelectedOne() {
        List<String> calls = new ArrayList<>();
        playerView.setExoDorisPlayerViewListener(recorder(calls));
        play(new TextTrack(Uri.parse(url("/fr.vtt")), "Français", "fr"));
        // Waits for track groups so the popup has a subtitle to list.
        waitUntil(() -> !player.getCurrentTracks().getGroups().isEmpty());
        playerView.showController();
        playerView.findViewById(R.id.tracksIconView).performClick();
        ExoDorisPlayerTvControlView controller = playerView.findViewById(R.id.exo_controller);
        // Clicking the tracks icon opens the popup synchronously.
        assertTrue(controller.isTracksPopupWindowVisible());
        idle(100);

        // The popup is reached through Robolectric's record of the latest popup window.
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView subtitles = popup.findViewById(R.id.recyclerViewSubtitle);
        assertEquals("the layout's 720dp", 720, popup.getWidth());
        // One subtitle row; the audio list is expected to be empty.
        assertEquals(1, subtitles.getChildCount());
        assertEquals("Français", ((TextView) subtitles.getChildAt(0).findViewById(R.id.trackLabel)).getText().toString());
        assertEquals(0, ((RecyclerView) popup.findViewById(R.id.recyclerViewAudio)).getChildCount());
        subtitles.getChildAt(0).performClick();
        // Selecting the row reports the track's language, fr, and closes the popup.
        assertEquals(List.of("onSubtitleSelected fr"), calls);
        assertFalse(controller.isTracksPopupWindowVisible());
    }

    @Test
    public void infoPopupShowsDescriptionAndTheNextKeyDismissesIt() {
        playerView.setTitle("Match of the day");
        playerView.setDescription("Highlights of the round");
        // An invalid time format falls back to HH:mm
        playerView.setProgramDateRange(0, 90 * 60_000, "not a format ''");
        play();
        ExoDorisPlayerTvControlView controller = playerView.findViewById(R.id.exo_controller);
        playerView.showController();
        // Uses the default locale and time zone, so the expected text follows the zone the test
        // runs in; in UTC it is "00:00 - 01:30".
        String expectedRange = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(0L)
                + " - " + new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(90 * 60_000L);
        assertEquals(expectedRange, ((TextView) playerView.findViewById(R.id.programDateRangeTextView)).getText().toString());
        playerView.findViewById(R.id.infoIconView).performClick();
        assertTrue(controller.isInfoPopupWindowVisible());
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        idle(100);
        assertEquals("the layout's 640dp", 640, popup.getWidth());
        assertEquals("Match of the day", ((TextView) popup.findViewById(R.id.infoTitleTextView)).getText().toString());
        assertEquals("Highlights of the round", ((TextView) popup.findViewById(R.id.infoDescriptionTextView)).getText().toString());

        // DPAD_DOWN is consumed and closes the info popup.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertFalse(controller.isInfoPopupWindowVisible());
    }

    @Test
    public void moreVideosButtonOpensTheRowAndASelectedTileReachesTheHost() {
        List<String> calls = new ArrayList<>();
        playerView.setExoDorisPlayerViewListener(recorder(calls));
        // The tile duration 1_500 is expected to show as 25:00, so the duration is in seconds.
        playerView.setMoreVideosTiles(List.of(new VideoTile("http://127.0.0.1:1/a.jpg", "Next episode", "", 1_500, null)));
        playerView.setShowMoreVideosButton(true);
        play();
        playerView.showController();
        View row = playerView.findViewById(R.id.playlistView);
        // The row stays hidden until the button is clicked.
        assertEquals(View.GONE, row.getVisibility());

        playerView.findViewById(R.id.moreVideosButton).performClick();
        assertEquals(View.VISIBLE, row.getVisibility());
        idle(100);
        RecyclerView tiles = row.findViewById(R.id.recyclerView);
        assertEquals("25:00", ((TextView) tiles.getChildAt(0).findViewById(R.id.durationTextView)).getText().toString());
        tiles.getChildAt(0).performClick();
        // Order matters: the button click reaches the host before the tile click, and the tile is
        // reported by its title.
        assertEquals(List.of("onMoreVideosButtonClicked", "onVideoTileClicked Next episode"), calls);
    }

    @Test
    public void adBreakHidesControlsAndAdPlayButtonGoesAwayWhenDisabled() {
        play();
        // The player is wrapped only after play() has returned.
        playAsAd();
        playerView.setAdPlayPauseEnabled(true);
        View controls = playerView.findViewById(R.id.playerControlsConstraintLayout);
        View adPlayButton = playerView.findViewById(R.id.ad_play_button);

        playerView.onAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_BREAK_STARTED));
        // An ad break start hides the controls and moves focus to the invisible focus view.
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertTrue(playerView.findViewById(R.id.ad_invisible_focus_view).isFocused());

        // CENTER on the focus trap shows the ad play/pause button; fast forward is swallowed
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(View.VISIBLE, adPlayButton.getVisibility());
        long positionMs = player.getCurrentPosition();
        // Swallowed: playback goes on, so the position may still move, but by less than 1 s rather
        // than a seek step.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        assertTrue(player.getCurrentPosition() < positionMs + 1_000);

        playerView.setAdPlayPauseEnabled(false);
        // Gives the main looper 50 ms for the change to take effect.
        idle(50);
        assertEquals(View.GONE, adPlayButton.getVisibility());

        playerView.onAdEvent(DorisAdEvent.of(DorisAdEvent.Event.AD_BREAK_ENDED));
        assertEquals(View.GONE, playerView.findViewById(R.id.ad_invisible_focus_view).getVisibility());
    }

    @Test
    public void adChoicesFallbackShowsAltTextPausesAndBackCloses() {
        play();
        playAsAd();
        // A fallback with no image, so only the alt text shows, the image view stays gone, and the
        // close button uses the label set in setUp.
        playerView.onClick(playerView, new Advert.ClickFallbackImage(300, 200, "Why this ad", null, null));

        View renderer = playerView.findViewById(R.id.ad_cus_ren);
        assertEquals(View.VISIBLE, renderer.getVisibility());
        assertEquals("Why this ad", ((TextView) playerView.findViewById(R.id.ad_cus_ren_alt)).getText().toString());
        assertEquals(View.GONE, playerView.findViewById(R.id.ad_cus_ren_image).getVisibility());
        assertEquals("Close ad", ((TextView) playerView.findViewById(R.id.ad_cus_ren_close)).getText().toString());
        // Opening the renderer pauses playback.
        assertFalse(player.getPlayWhenReady());

        // BACK closes the renderer and resumes playback.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, renderer.getVisibility());
        assertTrue(player.getPlayWhenReady());
    }

    /**
     * A host listener that records its calls
     */
    private static ExoDorisPlayerViewListener recorder(List<String> calls) {
        // Each call on the listener interface records the method name plus its first argument,
        // with a VideoTile recorded by its title; a null or missing argument adds nothing.
        // Returning null suits only methods without a primitive result.
        return (ExoDorisPlayerViewListener) java.lang.reflect.Proxy.newProxyInstance(
                ExoDorisPlayerViewListener.class.getClassLoader(), new Class<?>[]{ExoDorisPlayerViewListener.class},
                (proxy, method, args) -> {
                    Object arg = args == null ? null : args[0];
                    calls.add(method.getName() + (arg == null ? "" : " " + (arg instanceof VideoTile ? ((VideoTile) arg).getTitle() : arg)));
                    return null;
                });
    }

    private String url(String path) {
        // The port is known only after the server starts, so URLs are built when needed.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The content stands in for an ad: the key handling of an ad break only asks the player
     */
    private void playAsAd() {
        // Only isPlayingAd is overridden; every other call goes to the real player.
        playerView.setPlayer(new ForwardingPlayer(player) {
            @Override
            public boolean isPlayingAd() {
                return true;
            }
        });
    }

    /**
     * Depth-first search for a visible TextView with exactly this text; it checks only each view's
     * own visibility, not that of its parents.
     */
    private static TextView findVisibleText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findVisibleText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private static void waitUntil(BooleanSupplier condition) {
        // A real-time deadline of 20 s, since the player and the server run on their own threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // Each round gives the main looper 50 ms of its clock.
            idle(50);
            SystemClock.sleep(5);
            try {
                // A real sleep lets the player and server threads make progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of losing it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Audio without a device: the samples are taken in time, the player runs on its own (Robolectric's) clock
     */
    private static final RenderersFactory SAMPLE_SINK = (handler, video, audio, text, metadata) ->
            new Renderer[]{new TextRenderer(text, handler.getLooper()), new BaseRenderer(C.TRACK_TYPE_AUDIO) {
                // One buffer is reused for every sample; pending means it holds a sample whose
                // time has not come yet.
                private final DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
                private boolean pending;
                private boolean ended;

                @Override
                public String getName() {
                    return "SampleSink";
                }

                @Override
                public int supportsFormat(Format format) {
                    // Claims every audio format, so the WAV's track gets this renderer.
                    return RendererCapabilities.create(MimeTypes.isAudio(format.sampleMimeType)
                            ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE);
                }

                @Override
                protected void onPositionReset(long positionUs, boolean joining) {
                    // After a seek, any held sample and the end flag are stale.
                    pending = false;
                    ended = false;
                }

                @Override
                public void render(long positionUs, long elapsedRealtimeUs) {
                    // Drops samples whose time has been reached and keeps the first later one for
                    // the next call; at positionUs 1_000_000, a buffer at 1_050_000 stays pending,
                    // while an earlier one is dropped and the next is read.
                    while (!ended && (pending || readSample())) {
                        if (buffer.timeUs > positionUs) {
                            return;
                        }
                        pending = false;
                    }
                }

                private boolean readSample() {
                    buffer.clear();
                    int result = readSource(getFormatHolder(), buffer, 0);
                    // A format is not a sample, so reading continues.
                    if (result == C.RESULT_FORMAT_READ) {
                        return readSample();
                    }
                    // End of stream stops the loop for good, and any other buffer becomes pending;
                    // if nothing was read, both stay false until the next render.
                    ended = result == C.RESULT_BUFFER_READ && buffer.isEndOfStream();
                    pending = result == C.RESULT_BUFFER_READ && !ended;
                    return pending;
                }

                @Override
                public boolean isReady() {
                    // Ready when it holds a sample or the source has data.
                    return pending || isSourceReady();
                }

                @Override
                public boolean isEnded() {
                    return ended;
                }
            }};

    /**
     * A BIF file with one JPEG frame for the whole content
     */
    private static byte[] bif() throws IOException {
        // ImageIO from the desktop JDK encodes a blank 16x9 JPEG.
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Image data starts after the 64-byte header and two 8-byte index entries, at offset 80.
        int imageOffset = 64 + 2 * 8;
        ByteBuffer buffer = ByteBuffer.allocate(imageOffset + jpeg.size()).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a});
        // Absolute puts leave the position at 8, after the magic bytes, while filling the header
        // fields at 8, 12 and 16.
        buffer.putInt(8, 0).putInt(12, 1).putInt(16, 1000);
        buffer.position(64);
        // The first index entry points the only image at offset 80; the closing entry gives the
        // offset where the JPEG ends.
        buffer.putInt(0).putInt(imageOffset).putInt(0xffffffff).putInt(imageOffset + jpeg.size());
        buffer.put(jpeg.toByteArray());
        return buffer.array();
    }

    /**
     * A silent mono 16-bit PCM WAV file
     */
    private static byte[] wav(int seconds) {
        // 8000 two-byte samples per second: 30 s gives 480_000 data bytes and a 480_044-byte file.
        int sampleRate = 8000;
        int dataSize = sampleRate * 2 * seconds;
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the data.
        buffer.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes: PCM (1), mono (1), 8000 Hz, 16000 bytes per second, and
        // 2-byte frames of 16 bits.
        buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes()).putInt(dataSize);
        // allocate leaves the data bytes at zero, which is silence.
        return buffer.array();
    }
}
