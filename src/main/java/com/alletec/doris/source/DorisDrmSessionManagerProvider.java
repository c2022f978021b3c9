/*
 * Supplies the player with a DRM session manager for each media item, building a
 * DefaultDrmSessionManager backed by an HTTP license callback and caching it until an item with a
 * different DRM configuration arrives. get compares the item's configuration with the cached one
 * under a lock and calls createManager only when they differ. createManager also stores its
 * callback so getDrmCallback can return it. The media DRM provider and offline license are read
 * only at build time, so they affect only managers created after they are set.
 */
package com.alletec.doris.source;

import static androidx.media3.common.util.Assertions.checkNotNull;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import com.google.common.primitives.Ints;

import java.util.Map;

@OptIn(markerClass = UnstableApi.class)
public class DorisDrmSessionManagerProvider implements DrmSessionManagerProvider {
  private DrmSessionManager sessionManager;
  private HttpMediaDrmCallback drmCallback;
  private MediaItem.DrmConfiguration drmConfiguration;
  /**
   * Guards the cached configuration, callback and manager, so that concurrent get calls build one
   * manager per configuration change.
   */
  private final Object lock = new Object();
  private String userAgent;
  private String offlineLicense;

  public DorisDrmSessionManagerProvider(Context context) {
    userAgent = Util.getUserAgent(context, "Dice Shield");
  }

  /**
   * Read only in createManager.
   */
  private ExoMediaDrm.Provider mediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;

  /** The media DRM provider, e.g. one that reports key status changes to the player. */
  public void setMediaDrmProvider(ExoMediaDrm.Provider mediaDrmProvider) {
    this.mediaDrmProvider = mediaDrmProvider;
  }

  /**
   * Base64 text of an offline key set; when non-null, managers built later use query mode with the
   * decoded bytes instead of playback mode.
   */
  public void setOfflineLicense(String offlineLicense) {
    this.offlineLicense = offlineLicense;
  }

  @Override
  public DrmSessionManager get(MediaItem mediaItem) {
    checkNotNull(mediaItem.localConfiguration);
    @Nullable MediaItem.DrmConfiguration localDrmConfiguration = mediaItem.localConfiguration.drmConfiguration;

    // Items without a DRM configuration, or devices below API 18, get the no-DRM manager and leave
    // the cache untouched.
    if (localDrmConfiguration == null || Util.SDK_INT < 18) {
      return DrmSessionManager.DRM_UNSUPPORTED;
    }

    synchronized (lock) {
      // The first call always builds, because a non-null configuration never equals the initial
      // null.
      if (!Util.areEqual(localDrmConfiguration, drmConfiguration)) {
        drmConfiguration = localDrmConfiguration;
        // Cleared first, so if createManager throws, the callback no longer refers to the old
        // configuration.
        drmCallback = null;
        sessionManager = createManager(drmConfiguration);
      }

      return checkNotNull(sessionManager);
    }
  }

  private DrmSessionManager createManager(MediaItem.DrmConfiguration drmConfiguration) {
    DefaultHttpDataSource.Factory defaultHttpDataSourceFactory =
            new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    HttpMediaDrmCallback mediaDrmCallback =
            new HttpMediaDrmCallback(
                    drmConfiguration.licenseUri == null ? null : drmConfiguration.licenseUri.toString(),
                    drmConfiguration.forceDefaultLicenseUri, defaultHttpDataSourceFactory);

    // Each configured header is added to every key request this callback sends.
    for (Map.Entry<String, String> entry : drmConfiguration.licenseRequestHeaders.entrySet()) {
      mediaDrmCallback.setKeyRequestProperty(entry.getKey(), entry.getValue());
    }

    drmCallback = mediaDrmCallback;

    DefaultDrmSessionManager drmSessionManager =
            new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(drmConfiguration.scheme, mediaDrmProvider)
                    .setMultiSession(drmConfiguration.multiSession)
                    .setPlayClearSamplesWithoutKeys(drmConfiguration.playClearContentWithoutKey)
                    .setUseDrmSessionsForClearContent(Ints.toArray(drmConfiguration.forcedSessionTrackTypes))
                    .build(mediaDrmCallback);

    if (offlineLicense != null) {
      // Query mode works with the stored key set instead of requesting new keys from the license
      // server.
      drmSessionManager.setMode(DefaultDrmSessionManager.MODE_QUERY, Base64.decode(offlineLicense, Base64.NO_WRAP));
    } else {
      // getKeySetId may be null, in which case keys are requested online.
      drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmConfiguration.getKeySetId());
    }
    return drmSessionManager;
  }

  /**
   * Returns null until get has built a manager.
   */
  public HttpMediaDrmCallback getDrmCallback() {
    return drmCallback;
  }
}
