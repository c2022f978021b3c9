/*
 * Stand-in for the callback AnalyticsListener.onDrmKeyStatusChange that the vendor fork of media3
 * added (stock media3 1.8.0 reports no DRM key status). Written from its implementer
 * com.alletec.doris.DorisPlayerOutputPlugin; DrmKeyStatusMediaDrmProvider calls it.
 */
package androidx.media3.exoplayer.drm;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.List;
import java.util.UUID;

public interface DrmKeyStatusListener {

  /**
   * Called when the key statuses of a DRM session change.
   *
   * @param eventTime always null here (the media drm has no player event time).
   * @param selectedDrmScheme the scheme of the session, e.g. "widevine".
   * @param drmContentId the DRM session id in hex.
   * @param keyIds the keys now usable.
   * @param removedKeyIds the keys of the session that are not usable.
   */
  void onDrmKeyStatusChange(@Nullable AnalyticsListener.EventTime eventTime, String selectedDrmScheme,
      String drmContentId, List<UUID> keyIds, List<UUID> removedKeyIds);
}
