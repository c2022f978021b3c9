/*
 * Stand-in for two parts of the vendor fork of media3 that stock media3 1.8.0 lacks: reporting DRM
 * key status changes (the fork's AnalyticsListener.onDrmKeyStatusChange) and forcing the Widevine
 * security level kept in ExoConfig. An ExoMediaDrm.Provider for DefaultDrmSessionManager.Builder
 * .setUuidAndExoMediaDrmProvider in place of FrameworkMediaDrm.DEFAULT_PROVIDER.
 */
package androidx.media3.exoplayer.drm;

import android.media.MediaDrm;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class DrmKeyStatusMediaDrmProvider implements ExoMediaDrm.Provider {

  private static final String TAG = "DrmKeyStatusProvider";
  private static final String PROPERTY_SECURITY_LEVEL = "securityLevel";

  private final DrmKeyStatusListener listener;
  private final Handler handler;

  /**
   * @param listener receives key status changes.
   * @param applicationLooper the looper the listener is called on (the player's).
   */
  public DrmKeyStatusMediaDrmProvider(DrmKeyStatusListener listener, Looper applicationLooper) {
    this.listener = listener;
    this.handler = new Handler(applicationLooper);
  }

  @Override
  public ExoMediaDrm acquireExoMediaDrm(UUID uuid) {
    FrameworkMediaDrm mediaDrm;
    try {
      mediaDrm = FrameworkMediaDrm.newInstance(uuid);
    } catch (UnsupportedDrmException e) {
      Log.e(TAG, "Failed to instantiate a FrameworkMediaDrm for uuid: " + uuid + ".");
      return new DummyExoMediaDrm();
    }
    String securityLevel = ExoConfig.getInstance().getWidevineSecurityLevel();
    if (securityLevel != null && C.WIDEVINE_UUID.equals(uuid)) {
      mediaDrm.setPropertyString(PROPERTY_SECURITY_LEVEL, securityLevel);
    }
    String scheme = schemeName(uuid);
    mediaDrm.setOnKeyStatusChangeListener((drm, sessionId, keyInformation, hasNewUsableKey) -> {
      List<UUID> usable = new ArrayList<>();
      List<UUID> removed = new ArrayList<>();
      for (ExoMediaDrm.KeyStatus keyStatus : keyInformation) {
        UUID keyId = toUuid(keyStatus.getKeyId());
        if (keyId == null) {
          continue;
        }
        if (keyStatus.getStatusCode() == MediaDrm.KeyStatus.STATUS_USABLE) {
          usable.add(keyId);
        } else {
          removed.add(keyId);
        }
      }
      String contentId = Util.toHexString(sessionId);
      // Listeners get a null event time from this stub, whereas media3 hands every
      // AnalyticsListener callback a non-null EventTime. The call is posted to the application
      // looper's handler, so it runs after the MediaDrm callback has returned.
      handler.post(() -> listener.onDrmKeyStatusChange(null, scheme, contentId, usable, removed));
    });
    return mediaDrm;
  }

  private static String schemeName(UUID uuid) {
    if (C.WIDEVINE_UUID.equals(uuid)) {
      return "widevine";
    } else if (C.PLAYREADY_UUID.equals(uuid)) {
      return "playready";
    } else if (C.CLEARKEY_UUID.equals(uuid)) {
      return "clearkey";
    }
    return uuid.toString();
  }

  private static UUID toUuid(byte[] keyId) {
    if (keyId == null || keyId.length != 16) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(keyId);
    return new UUID(buffer.getLong(), buffer.getLong());
  }
}
