/*
 * Decides how the player reacts to playback, DRM and load errors. onPlayerError and
 * onDrmSessionManagerError return one of the ACTION_TYPE codes to the caller, after a possible
 * one-time switch of the global Widevine security level to L3. Behind-live-window errors are
 * recovered in place, and other player errors go to the registered analytics plugins. onLoadError
 * and onLoadCompleted keep a sliding count of manifest 404 responses per key from getTrackId and
 * stop the player when a counter trips. setContentType must be called before loads are reported,
 * since it picks both the key scheme and the 404 limit.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.common.endeavor.SlidingCounter;
import androidx.media3.common.util.Log;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisConfig;
import com.alletec.doris.analytics.AnalyticsPlugin;
import com.alletec.doris.util.DorisExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackErrorHandler {

  public static final int ACTION_TYPE_DISPATCH = 1;
  public static final int ACTION_TYPE_DROP = 2;
  public static final int ACTION_TYPE_RELOAD_WITH_DRM_L3 = 3;

  private static final String TAG = "====DEBUG====";
  private static final String SECURITY_LEVEL_3 = "L3";

  private final ExoDoris dorisPlayer;
  private final List<AnalyticsPlugin> analyticsPlugins;
  private final Map<String, SlidingCounter> manifest404Counters;
  private int contentType;

  public PlaybackErrorHandler(ExoDoris dorisPlayer) {
    this.dorisPlayer = dorisPlayer;
    manifest404Counters = new HashMap<>();
    analyticsPlugins = new ArrayList<>();
  }

  public void setContentType(int contentType) {
    this.contentType = contentType;
  }

  public void addAnalyticsPlugin(AnalyticsPlugin plugin) {
    analyticsPlugins.add(plugin);
  }

  public void releaseAnalyticsPlugin(AnalyticsPlugin plugin) {
    analyticsPlugins.remove(plugin);
  }

  public int onPlayerError(PlaybackException e) {
    // The L3 check runs first, so the global security level can change even when the error then
    // proves to be behind-live-window and the result is overwritten with DROP.
    int actionType = mayForceWidevineL3Workaround(e);

    if (DorisExceptionUtil.isBehindLiveWindow(e)) {
      // Jumping to the default position and re-preparing recovers in place, so the error is
      // neither dispatched nor sent to the plugins.
      dorisPlayer.seekToDefaultPosition();
      dorisPlayer.prepare();
      actionType = ACTION_TYPE_DROP;
    } else {
      for (AnalyticsPlugin plugin : analyticsPlugins) {
        plugin.onError(e);
      }
    }

    return actionType;
  }

  public void onLoadCompleted(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    if (mediaLoadData != null && mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
      String trackId = getTrackId(loadEventInfo);
      SlidingCounter counter = manifest404Counters.get(trackId);
      // A successful manifest load clears this key's count, so only 404s with no success in
      // between add up.
      if (counter != null) {
        counter.reset();
      }
    }
  }

  public void onLoadError(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error) {
    if (mediaLoadData != null && mediaLoadData.dataType == C.DATA_TYPE_MANIFEST
      && error instanceof HttpDataSource.InvalidResponseCodeException
      && ((HttpDataSource.InvalidResponseCodeException) error).responseCode == 404) {
      String trackId = getTrackId(loadEventInfo);
      SlidingCounter counter = manifest404Counters.get(trackId);
      if (counter == null) {
        // The limit is read only when a key's counter is first created, so a later change of
        // content type or config does not affect existing counters.
        int maxManifest404Count = contentType == C.TYPE_HLS
          ?
          ExoDorisConfig.getInstance().getMaxHlsManifest404Count()
          :
          ExoDorisConfig.getInstance().getMaxDashManifest404Count();
        counter = new SlidingCounter(maxManifest404Count);
        manifest404Counters.put(trackId, counter);
      }

      // When add returns true for this timestamp, the player is stopped and every counter is
      // cleared, so a restarted session counts from zero.
      if (counter.add(System.currentTimeMillis())) {
        Log.w(TAG, "Playback stopped, manifest response 404 many " +
          "times in a short period.");
        dorisPlayer.stop();
        for (SlidingCounter counterToClear : manifest404Counters.values()) {
          counterToClear.reset();
        }
      }
    }
  }

  public int onDrmSessionManagerError(Exception error) {
    int actionType = ACTION_TYPE_DISPATCH;
    if (!(error instanceof PlaybackException)) {
      // media3 hands on the DRM session's own exception, then fails the player with it: that player error is handled.
      return ACTION_TYPE_DROP;
    }
    if (error instanceof PlaybackException) {
      actionType = mayForceWidevineL3Workaround((PlaybackException) error);
    }
    return actionType;
  }

  private int mayForceWidevineL3Workaround(PlaybackException e) {
    int actionType = ACTION_TYPE_DISPATCH;

    // The level is switched only when it is not already L3, so a second security-level error after
    // the reload is dispatched rather than asking for another reload.
    if (DorisExceptionUtil.isSecurityLevelException(e)
      && !SECURITY_LEVEL_3.equalsIgnoreCase(
      ExoConfig.getInstance().getWidevineSecurityLevel())) {
      ExoConfig.getInstance()
        .setWidevineSecurityLevel(SECURITY_LEVEL_3);
      actionType = ACTION_TYPE_RELOAD_WITH_DRM_L3;
      Log.w(TAG, "Set Widevine security level L3, " +
        e.getErrorCodeName());
    }

    return actionType;
  }

  private String getTrackId(LoadEventInfo loadEventInfo) {
    // HLS keys by URI authority plus path, so each playlist gets its own counter: authority "host"
    // and path "/v/a.m3u8" give "host/v/a.m3u8". Without a dataSpec, HLS falls back to the default
    // key; DASH shares one key, as does any other type.
    String trackId = KEY_TYPE_DEFAULT;
    if (contentType == C.TYPE_HLS) {
      if (loadEventInfo.dataSpec != null) {
        trackId = loadEventInfo.dataSpec.uri.getAuthority() +
          loadEventInfo.dataSpec.uri.getPath();
      }
    } else if (contentType == C.TYPE_DASH) {
      trackId = KEY_TYPE_DASH;
    }
    return trackId;
  }

  private static final String KEY_TYPE_DEFAULT = "DEFAULT";
  private static final String KEY_TYPE_DASH = "DASH";
}
