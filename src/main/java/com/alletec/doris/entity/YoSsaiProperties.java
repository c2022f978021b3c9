package com.alletec.doris.entity;

import static androidx.media3.common.util.Assertions.checkState;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties for velnodex SSAI.
 */
public class YoSsaiProperties implements Source.AdProperties {

  /**
   * One of
   * {@link #NONE},
   * {@link #LIVE},
   * {@link #DVRLIVE},
   * {@link #VOD}.
   */
  public enum YoVideoType {
    /** VelnodexVideoType none or not yet specified */
    NONE,
    /** A live stream without dvr */
    LIVE,
    /** A live stream with dvr enabled */
    DVRLIVE,
    /** A vod (video on demand) stream */
    VOD
  }

  private final Map<String, String> adManifestParams;
  private final YoVideoType yoVideoType;
  private final boolean useProxiedInitialisation;

  YoSsaiProperties(YoVideoType yoVideoType, boolean useProxiedInitialisation, Map<String, String> adManifestParams) {
    this.yoVideoType = yoVideoType;
    this.useProxiedInitialisation = useProxiedInitialisation;
    this.adManifestParams = adManifestParams;
  }

  /**
   * Returns VelnodexVideoType
   *
   * @return VelnodexVideoType
   */
  @NonNull
  public YoVideoType getYoVideoType() {
    return yoVideoType;
  }

  /**
   * Returns whether the playback session is initiated via proxying
   *
   * @return proxied or not
   */
  public boolean isUseProxiedInitialisation() {
    return useProxiedInitialisation;
  }

  /**
   * Appends ad manifest params (if any) to server url
   *
   * @param serverUrl ad server url
   * @return url to ad server with appended params
   */
  public String appendAdManifestParams(@NonNull String serverUrl) {
    if (adManifestParams != null && !adManifestParams.isEmpty()) {
      boolean addAmpersand = serverUrl.indexOf("?") > 0;
      StringBuilder urlBuilder = new StringBuilder(serverUrl);
      for (Map.Entry<String, String> entry : adManifestParams.entrySet()) {
        urlBuilder.append(addAmpersand ? '&' : '?');
        addAmpersand = true;
        urlBuilder.append(entry.getKey()).append('=').append(entry.getValue());
      }
      serverUrl = urlBuilder.toString();
    }
    return serverUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof YoSsaiProperties)) return false;

    YoSsaiProperties yoSsaiProperties = (YoSsaiProperties) o;
    return Util.areEqual(yoVideoType, yoSsaiProperties.yoVideoType)
      && useProxiedInitialisation == yoSsaiProperties.useProxiedInitialisation;
  }

  @Override
  public int hashCode() {
    int hash = yoVideoType != null ? yoVideoType.hashCode() : 0;
    hash = 31 * hash + (useProxiedInitialisation ? 1 : 0);
    return hash;
  }

  /** A builder for {@link YoSsaiProperties}. */
  public static class Builder {
    private final Map<String, String> adManifestParams;
    private YoVideoType yoVideoType;
    private boolean useProxiedInitialisation;
    private boolean buildCalled;

    public Builder() {
      adManifestParams = new HashMap<>();
    }

    @NonNull
    public Builder setYoVideoType(@NonNull YoVideoType yoVideoType) {
      checkState(!buildCalled);
      this.yoVideoType = yoVideoType;
      return this;
    }

    @NonNull
    public Builder setUseProxiedInitialisation(boolean useProxiedInitialisation) {
      checkState(!buildCalled);
      this.useProxiedInitialisation = useProxiedInitialisation;
      return this;
    }

    @NonNull
    public Builder addAdManifestParam(@Nullable String key, @Nullable String value) {
      checkState(!buildCalled);
      if (!TextUtils.isEmpty(key) && value != null) {
        adManifestParams.put(key, value);
      }
      return this;
    }

    @Nullable
    public YoSsaiProperties build() {
      checkState(!buildCalled);
      buildCalled = true;
      return yoVideoType != null && yoVideoType != YoVideoType.NONE ?
        new YoSsaiProperties(yoVideoType, useProxiedInitialisation, adManifestParams) : null;
    }
  }
}
