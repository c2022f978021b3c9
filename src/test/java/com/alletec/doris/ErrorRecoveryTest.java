/*
 * Runs the player against a loopback server and checks how playback errors are handled: a live
 * window that jumps ahead, manifest reload 404s, a missing or malformed manifest, Widevine licence
 * refusals, and the rules that classify exceptions. Each test builds a fresh player with the
 * codec-free renderers and records its events through a Recorder, while an analytics listener
 * collects every PlaybackException the player raises, including those it then recovers from.
 * Comparing the two lists shows which errors reach the host as ERROR events. The Widevine security
 * level lives in a shared configuration singleton, so it is cleared before and after each test.
 */
package com.alletec.doris;

import static com.alletec.doris.CoreTestSupport.putSegments;
import static com.alletec.doris.CoreTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.extractor.mp4.PsshAtomUtil;
import org.robolectric.RuntimeEnvironment;

import com.alletec.doris.CoreTestSupport.MediaServer;
import com.alletec.doris.CoreTestSupport.Recorder;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.internal.PlaybackErrorHandler;
import com.alletec.doris.util.DorisExceptionUtil;
import com.telrorix.shield.testserver.ShadowWidevineMediaDrm;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Behind-live-window recovery, repeated manifest 404s, the Widevine L3 retry. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ErrorRecoveryTest {

  /**
   * Served by a live supplier rather than a fixed body, so each reload gets a window that has
   * moved on with the clock.
   */
  private static final String PLAYLIST = "/live/index.m3u8";

  private MediaServer server;
  private Recorder recorder;
  private ExoDoris doris;
  /**
   * Shared with the live playlist supplier, which reads it on every request; tests set it to shift
   * the window.
   */
  private final long[] jump = new long[1];
  /**
   * Every error the player reports to analytics listeners, whether or not it is later dispatched
   * as an ERROR event.
   */
  private final List<PlaybackException> playerErrors = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    // The level persists in the singleton across tests, so a test that switched to L3 would
    // otherwise change the ones after it.
    ExoConfig.getInstance().setWidevineSecurityLevel(null);
    server = new MediaServer();
    // Four 1 s segments under /live/, matching the 1 s segments the live playlist lists.
    putSegments(server, "/live/", 1);
    server.live.put(PLAYLIST, CoreTestSupport.livePlaylist(jump));
    recorder = new Recorder();
    doris = new ExoDorisBuilder(RuntimeEnvironment.getApplication()).setRenderersFactory(CoreTestSupport.renderers()).build();
    doris.setDorisListener(recorder);
    doris.addAnalyticsListener(new AnalyticsListener() {
      @Override
      public void onPlayerError(EventTime eventTime, PlaybackException error) {
        playerErrors.add(error);
      }
    });
  }

  @After
  public void tearDown() {
    doris.release();
    server.close();
    ExoConfig.getInstance().setWidevineSecurityLevel(null);
  }

  private void playLive() {
    doris.load(Source.fromUri(server.url(PLAYLIST)));
    // Waits for the PLAYING state in the recorder log, then confirms that the live playlist made
    // the source live.
    assertTrue(runUntil(() -> recorder.has("PLAYING"), 30_000));
    assertTrue(doris.getCurrentVideoType().isLive());
  }

  @Test
  public void behindLiveWindowGoesBackToTheLiveEdge() {
    playLive();
    // The next playlist reload lists segments 100 ahead of the player, leaving its position
    // outside the window.
    jump[0] = 100;

    assertTrue(runUntil(() -> !playerErrors.isEmpty(), 20_000));
    // The error reaches analytics listeners first; playback then resumes, with no error kept on
    // the player and none dispatched.
    assertEquals(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, playerErrors.get(0).errorCode);
    assertTrue(runUntil(() -> doris.getExoPlayer().isPlaying(), 30_000));
    assertNull(doris.getExoPlayer().getPlayerError());
    assertTrue(recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty());
  }

  @Test
  public void repeatedManifest404sStopThePlayer() {
    playLive();
    // 404s of live playlist reloads, reported as the player reports them while it plays on from its buffer.
    DataSpec playlist = new DataSpec(Uri.parse(server.url(PLAYLIST)));
    // Built as the HTTP data source would build it for a 404 of the playlist, with an empty body.
    IOException notFound = new HttpDataSource.InvalidResponseCodeException(
        404, null, null, Collections.emptyMap(), playlist, new byte[0]);
    // The configured threshold; the loop reports exactly that many failures.
    int max = ExoDorisConfig.getInstance().getMaxHlsManifest404Count();
    for (int i = 1; i <= max; i++) {
      // Checked before each report, so the player must still be running after max - 1 failures and
      // may stop only at the last one.
      assertTrue(doris.getExoPlayer().getPlaybackState() != Player.STATE_IDLE);
      // Fed straight into the analytics collector as manifest load errors with distinct load task
      // ids, not canceled, without touching the server.
      doris.getExoPlayer().getAnalyticsCollector().onLoadError(0, null,
          new LoadEventInfo(i, playlist, SystemClock.elapsedRealtime()),
          new MediaLoadData(C.DATA_TYPE_MANIFEST), notFound, false);
    }

    // The player ends in IDLE with no player error and no ERROR event.
    assertEquals(Player.STATE_IDLE, doris.getExoPlayer().getPlaybackState());
    assertTrue(playerErrors.isEmpty());
    assertTrue(recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty());
  }

  @Test
  public void manifestAnswering404IsReportedAsAnError() {
    // Nothing is served at this path, so the first manifest load is answered 404.
    doris.load(Source.fromUri(server.url("/missing.m3u8")));

    assertTrue(runUntil(() -> !recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty(), 20_000));
    // The player reports the 404 as a bad HTTP status, and it is dispatched as an ERROR event.
    assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, playerErrors.get(0).errorCode);
  }

  @Test
  public void unplayableSourceIsReportedAsAnError() {
    // A 200 answer whose body is not a playlist.
    server.put("/broken.m3u8", "not a playlist");
    doris.load(Source.fromUri(server.url("/broken.m3u8")));

    assertTrue(runUntil(() -> !recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty(), 20_000));
    // The ERROR event carries the same exception the player reported.
    assertEquals(playerErrors.get(0), recorder.of(DorisPlayerEvent.Event.ERROR).get(0).details.error);
  }

  @Test
  public void securityErrorAsksOnceForAReloadWithWidevineL3() {
    // No stream is loaded; the error handler is called directly, as the player would call it.
    PlaybackException drmError = new PlaybackException("drm", null, PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR);

    // The first DRM system error switches the configured level to L3 and asks for a reload.
    assertEquals(PlaybackErrorHandler.ACTION_TYPE_RELOAD_WITH_DRM_L3, doris.errorHandler.onPlayerError(drmError));
    assertEquals("L3", ExoConfig.getInstance().getWidevineSecurityLevel());
    // The same error a second time is dispatched, so the L3 retry happens at most once.
    assertEquals(PlaybackErrorHandler.ACTION_TYPE_DISPATCH, doris.errorHandler.onPlayerError(drmError));
  }

  /** A Widevine CDM whose device is revoked on L1: the licence is refused there and taken on L3. */
  @Implements(MediaDrm.class)
  public static class ShadowL1RevokedMediaDrm extends ShadowWidevineMediaDrm {
    /**
     * The shadow stays on L1 until the player sets the "securityLevel" property.
     */
    private String securityLevel = "L1";

    @Implementation
    protected void setPropertyString(String name, String value) {
      // Any other property leaves the recorded level unchanged.
      securityLevel = "securityLevel".equals(name) ? value : securityLevel;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
      // On any level but L3, L1 included, the licence is refused with DeniedByServerException.
      if (!"L3".equals(securityLevel)) {
        throw new DeniedByServerException("revoked on " + securityLevel);
      }
      return null;
    }
  }

  /** Loads a Widevine-protected stream of {@code seconds} whose licence server is {@code /licence}. */
  private void loadWidevineStream(int seconds) {
    // A Widevine PSSH box with one byte of data, base64-encoded for a data URI.
    String pssh = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, new byte[] {1}), Base64.NO_WRAP);
    // String.replace puts the EXT-X-KEY line before every EXTINF, so each segment is listed as
    // protected with the same key data.
    server.put("/drm/index.m3u8", CoreTestSupport.hlsPlaylist(0, seconds, 1, true).replace("#EXTINF",
        "#EXT-X-KEY:METHOD=SAMPLE-AES,KEYFORMAT=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\",URI=\"data:text/plain;base64,"
            + pssh + "\"\n#EXTINF"));
    // 1 s segments; the playlist lists seconds of them, named seg0..seg3 in turn.
    putSegments(server, "/drm/", 1);
    // The licence URI points at the loopback server, so licence requests are answered and counted
    // there.
    doris.load(new SourceBuilder().setMediaItemBuilder(new MediaItem.Builder().setUri(server.url("/drm/index.m3u8"))
        .setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
            .setLicenseUri(server.url("/licence")).build())).build());
  }

  @Test
  @Config(shadows = ShadowL1RevokedMediaDrm.class)
  public void revokedLicenceOnL1PlaysOnL3WithoutAnError() {
    // A 200 answer of any body lets the shadow CDM take the licence once the level is L3.
    server.put("/licence", "licence");
    // The host answers the reload as DorisPlayerView does.
    doris.setDorisListener(new DorisPlayerOutput() {
      @Override
      public void onPlayerEvent(DorisPlayerEvent event) {
        recorder.onPlayerEvent(event);
        if (event.event == DorisPlayerEvent.Event.RELOAD_WITH_DRM_L3) {
          doris.getExoPlayer().prepare();
        }
      }
    });
    loadWidevineStream(4);

    // Playback reaches the end only if the licence was taken on L3.
    assertTrue(runUntil(() -> recorder.has("ENDED"), 30_000));
    assertEquals("L3", ExoConfig.getInstance().getWidevineSecurityLevel());
    assertEquals(1, recorder.of(DorisPlayerEvent.Event.RELOAD_WITH_DRM_L3).size());
    assertTrue(recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty());
    // Two licence requests: the one refused on L1 and the one taken on L3.
    assertEquals(2, server.count("/licence"));
  }

  @Test
  @Config(shadows = ShadowWidevineMediaDrm.class)
  public void licenceServerFailureIsReportedOnceAsAnError() {
    // Refused licence requests are retried for some seconds: the stream lasts longer.
    loadWidevineStream(30);

    // /licence is not served, so each licence request is answered 404.
    assertTrue(runUntil(() -> !playerErrors.isEmpty(), 30_000));
    // The failure is dispatched exactly once, and no L3 reload is asked for, since it is not a
    // security level error.
    assertEquals(1, recorder.of(DorisPlayerEvent.Event.ERROR).size());
    assertEquals(PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED, playerErrors.get(0).errorCode);
    assertTrue(recorder.of(DorisPlayerEvent.Event.RELOAD_WITH_DRM_L3).isEmpty());
  }

  @Test
  public void exceptionRules() {
    // The BehindLiveWindowException is found as the cause of an IOException inside the source
    // error.
    ExoPlaybackException wrapped = ExoPlaybackException.createForSource(
        new java.io.IOException(new BehindLiveWindowException()), PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
    assertTrue(DorisExceptionUtil.isBehindLiveWindow(wrapped));
    assertFalse(DorisExceptionUtil.isBehindLiveWindow(
        new PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)));

    Format video = new Format.Builder().setSampleMimeType("video/avc").build();
    // The two decoder errors differ only in the flag for a required secure decoder, which alone
    // decides the result.
    PlaybackException secureDecoder = new PlaybackException("decoder",
        new MediaCodecRenderer.DecoderInitializationException(video, null, true, 0),
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
    PlaybackException plainDecoder = new PlaybackException("decoder",
        new MediaCodecRenderer.DecoderInitializationException(video, null, false, 0),
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
    assertTrue(DorisExceptionUtil.isSecurityLevelException(secureDecoder));
    assertFalse(DorisExceptionUtil.isSecurityLevelException(plainDecoder));
    // A crypto error for insufficient output protection also counts as a security level error.
    assertTrue(DorisExceptionUtil.isSecurityLevelException(new PlaybackException("crypto",
        new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION, "hdcp"),
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED)));
  }
}
