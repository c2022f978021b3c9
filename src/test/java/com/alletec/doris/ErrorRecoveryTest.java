package com.alletec.doris;

import static com.alletec.doris.CoreTestSupport.putSegments;
import static com.alletec.doris.CoreTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import org.robolectric.RuntimeEnvironment;

import com.alletec.doris.CoreTestSupport.MediaServer;
import com.alletec.doris.CoreTestSupport.Recorder;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.internal.PlaybackErrorHandler;
import com.alletec.doris.util.DorisExceptionUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D4: behind-live-window recovery, repeated manifest 404s, the Widevine L3 retry. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ErrorRecoveryTest {

  private static final String PLAYLIST = "/live/index.m3u8";

  private MediaServer server;
  private Recorder recorder;
  private ExoDoris doris;
  private final long[] jump = new long[1];
  private final List<PlaybackException> playerErrors = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() throws Exception {
    ExoConfig.getInstance().setWidevineSecurityLevel(null);
    server = new MediaServer();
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
    assertTrue(runUntil(() -> recorder.has("PLAYING"), 30_000));
    assertTrue(doris.getCurrentVideoType().isLive());
  }

  @Test
  public void behindLiveWindowGoesBackToTheLiveEdge() {
    playLive();
    jump[0] = 100;

    assertTrue(runUntil(() -> !playerErrors.isEmpty(), 20_000));
    assertEquals(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, playerErrors.get(0).errorCode);
    assertTrue(runUntil(() -> doris.getExoPlayer().isPlaying(), 30_000));
    assertNull(doris.getExoPlayer().getPlayerError());
    assertTrue(recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty());
  }

  @Test
  public void repeatedManifest404sStopThePlayer() {
    playLive();
    int before = server.count(PLAYLIST);
    server.live.remove(PLAYLIST);

    assertTrue(runUntil(() -> doris.getExoPlayer().getPlaybackState() == Player.STATE_IDLE, 20_000));
    assertEquals(ExoDorisConfig.getInstance().getMaxHlsManifest404Count(), server.count(PLAYLIST) - before);
    assertTrue(playerErrors.isEmpty());
    assertTrue(recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty());
  }

  @Test
  public void unplayableSourceIsReportedAsAnError() {
    server.put("/broken.m3u8", "not a playlist");
    doris.load(Source.fromUri(server.url("/broken.m3u8")));

    assertTrue(runUntil(() -> !recorder.of(DorisPlayerEvent.Event.ERROR).isEmpty(), 20_000));
    assertEquals(playerErrors.get(0), recorder.of(DorisPlayerEvent.Event.ERROR).get(0).details.error);
  }

  @Test
  public void securityErrorAsksOnceForAReloadWithWidevineL3() {
    PlaybackException drmError = new PlaybackException("drm", null, PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR);

    assertEquals(PlaybackErrorHandler.ACTION_TYPE_RELOAD_WITH_DRM_L3, doris.errorHandler.onPlayerError(drmError));
    assertEquals("L3", ExoConfig.getInstance().getWidevineSecurityLevel());
    assertEquals(PlaybackErrorHandler.ACTION_TYPE_DISPATCH, doris.errorHandler.onPlayerError(drmError));
  }

  @Test
  public void exceptionRules() {
    ExoPlaybackException wrapped = ExoPlaybackException.createForSource(
        new java.io.IOException(new BehindLiveWindowException()), PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
    assertTrue(DorisExceptionUtil.isBehindLiveWindow(wrapped));
    assertFalse(DorisExceptionUtil.isBehindLiveWindow(
        new PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)));

    Format video = new Format.Builder().setSampleMimeType("video/avc").build();
    PlaybackException secureDecoder = new PlaybackException("decoder",
        new MediaCodecRenderer.DecoderInitializationException(video, null, true, 0),
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
    PlaybackException plainDecoder = new PlaybackException("decoder",
        new MediaCodecRenderer.DecoderInitializationException(video, null, false, 0),
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
    assertTrue(DorisExceptionUtil.isSecurityLevelException(secureDecoder));
    assertFalse(DorisExceptionUtil.isSecurityLevelException(plainDecoder));
    assertTrue(DorisExceptionUtil.isSecurityLevelException(new PlaybackException("crypto",
        new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION, "hdcp"),
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED)));
  }
}
