/*
 * Stand-in for androidx.media3.common.endeavor.ExoConfig of the vendor fork of media3
 * (not served). Written from its callers in com.alletec.doris.internal (PlaybackErrorHandler,
 * DorisAdHandler): process-wide player settings.
 */
package androidx.media3.common.endeavor;

import androidx.annotation.Nullable;

public final class ExoConfig {

  private static final ExoConfig INSTANCE = new ExoConfig();

  @Nullable private volatile String widevineSecurityLevel;
  private volatile boolean hideMarkerForWatchedAd;

  private ExoConfig() {}

  public static ExoConfig getInstance() {
    return INSTANCE;
  }

  /**
   * The Widevine security level forced on new DRM sessions ("L1", "L3"), or null for the
   * device's own level. Applied by {@link androidx.media3.exoplayer.drm.DrmKeyStatusMediaDrmProvider}.
   */
  @Nullable
  public String getWidevineSecurityLevel() {
    return widevineSecurityLevel;
  }

  public void setWidevineSecurityLevel(@Nullable String widevineSecurityLevel) {
    this.widevineSecurityLevel = widevineSecurityLevel;
  }

  /** Whether ad markers of ad groups already played are left off the seek bar (default false). */
  public boolean isHideMarkerForWatchedAd() {
    return hideMarkerForWatchedAd;
  }
}
