package com.alletec.doris.entity;

import static androidx.media3.common.util.Assertions.checkState;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Util;

import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;
import com.alletec.doris.analytics.conviva.ConvivaData;
import com.alletec.doris.analytics.mux.MuxData;
import com.alletec.doris.datasaver.PlaybackQuality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A builder for {@link Source} instances.
 */
public final class SourceBuilder {

  public static final String SCHEME_DAI = "imadai:";

  public static final Uri CSAI_SILENCE_URI = Uri.parse("https://dummy.com/dummy/csai-silence.m3u8");

  private String id;
  private String extension;
  private MediaItem.Builder mediaItemBuilder;
  private ImaCsaiProperties imaCsaiProperties;
  private ImaDaiProperties imaDaiProperties;
  private YoSsaiProperties yoSsaiProperties;
  private AmtSsaiProperties amtSsaiProperties;
  private Source.MuxProperties muxProperties;
  private Source.ConvivaProperties convivaProperties;
  private boolean shouldPlayOffline;
  private String offlineLicense;
  private Uri previewBIFUri;
  private List<Uri> previewVttTrackUris;
  private Uri audioThumbnailUri;
  private String audioTitle;
  private int contentType;
  private boolean buildCalled;
  private long resumePosition;
  private LimitedSeekRange limitedSeekRange;

  public SourceBuilder() {
    contentType = -1;
    previewVttTrackUris = Collections.emptyList();
    resumePosition = -1L;
  }

  /** @param source to get a builder initialized with properties of provided {@link Source}. */
  public SourceBuilder(Source source) {
    id = source.getId();
    extension = source.getExtension();
    mediaItemBuilder = source.getMediaItem().buildUpon();
    if (source.getMediaItem().localConfiguration.uri.toString().equals(source.getMediaItem().mediaId)) {
      mediaItemBuilder.setMediaId(MediaItem.DEFAULT_MEDIA_ID);
    }
    imaCsaiProperties = source.getImaCsaiProperties();
    imaDaiProperties = source.getImaDaiProperties();
    yoSsaiProperties = source.getYoSsaiProperties();
    amtSsaiProperties = source.getAmtSsaiProperties();
    muxProperties = source.getMuxProperties();
    convivaProperties = source.getConvivaProperties();
    contentType = source.getContentType();
    shouldPlayOffline = source.shouldPlayOffline();
    offlineLicense = source.getOfflineLicense();
    previewBIFUri = source.getPreviewBIFUri();
    List<Uri> list = previewVttTrackUris = Collections.emptyList();
    if (!source.getPreviewVttTrackUris().isEmpty()) {
      list = new ArrayList<>(source.getPreviewVttTrackUris());
    }
    previewVttTrackUris = list;
    audioThumbnailUri = source.getAudioThumbnailUri();
    audioTitle = source.getAudioTitle();
    resumePosition = source.getResumePosition();
    limitedSeekRange = source.getLimitedSeekRange();
    buildCalled = false;
  }

  /**
   * Redefine the internal id of the {@link Source}
   *
   * @param id A unique identifier for the media/asset.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setId(@Nullable String id) {
    checkState(!buildCalled);
    this.id = id;
    return this;
  }

  /**
   * Redefine the based extension of current {@link Source}
   *
   * @param extension The extension of current {@link Source}
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setExtension(@Nullable String extension) {
    checkState(!buildCalled);
    this.extension = extension;
    if (extension != null) {
      if (extension.equalsIgnoreCase("m3u8")) {
        setContentType(C.CONTENT_TYPE_HLS);
      } else if (extension.equalsIgnoreCase("mpd")) {
        setContentType(C.CONTENT_TYPE_DASH);
      }
    }
    return this;
  }

  /**
   * Sets the url.
   *
   * <p>{@code null} can be passed if the builder should be reused to build an {@link Source}
   * with a different url. For DAI SSAI set a valid content source id and provide the ad asset
   * key in {@link ImaDaiProperties.Builder#setAssetKey(String)}. For DAI VOD leave the url
   * unset and use {@link ImaDaiProperties.Builder#setContentSourceId(String)} )} to provide the
   * content id. For DAI VOD without IMA Ads plugin/SDK, use {@code adsId:videoId} as the value of
   * the Uri.
   *
   * @param url The url.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setUrl(@Nullable String url) {
    checkState(!buildCalled);
    getMediaItemBuilder().setUri(url);
    return this;
  }

  /**
   * Sets the {@link Uri}.
   *
   * <p>{@code null} can be passed if the builder should be reused to build an {@link Source}
   * with a different url. For DAI SSAI set a valid content source id and provide the ad asset
   * key in {@link ImaDaiProperties.Builder#setAssetKey(String)}. For DAI VOD leave the url
   * unset and use {@link ImaDaiProperties.Builder#setContentSourceId(String)} )} to provide the
   * content id. For DAI VOD without IMA Ads plugin/SDK, use {@code adsId:videoId} as the value of
   * the Uri.
   *
   * @param uri The url.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setUri(@Nullable Uri uri) {
    checkState(!buildCalled);
    getMediaItemBuilder().setUri(uri);
    return this;
  }

  /**
   * Sets the mime type.
   *
   * @param mimeType The mime type.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setMimeType(@Nullable String mimeType) {
    checkState(!buildCalled);
    if (mimeType != null) {
      getMediaItemBuilder().setMimeType(mimeType);
    }
    return this;
  }

  /**
   * Sets the DRM configuration.
   *
   * @param drmConfig DRM configuration.
   * @return This builder.
   */
  @NonNull public SourceBuilder setDrmParams(@Nullable ActionToken drmConfig) {
    checkState(!buildCalled);
    if (drmConfig == null) {
      // do not perform the operation
    } else {
      MediaItem.DrmConfiguration.Builder builder =
        new MediaItem.DrmConfiguration.Builder(Util.getDrmUuid(drmConfig.getDrmScheme()));
      builder.setLicenseUri(drmConfig.getLicensingServerUrl());
      Map<String, String> headers = Utils.getParams(drmConfig);
      if (headers != null && !headers.isEmpty()) {
        headers.put("X-DRM-INFO", Utils.createXDrmInfoHeader(Utils.getSystem(C.WIDEVINE_UUID), null));
      }
      builder.setLicenseRequestHeaders(headers);
      builder.setMultiSession(false);

      getMediaItemBuilder().setDrmConfiguration(builder.build());
      setOfflineLicense(drmConfig.getOfflineLicense());
    }
    return this;
  }

  /**
   * Sets {@link TextTrack}s
   *
   * @param textTracks The list of subtitle tracks.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setTextTracks(@Nullable TextTrack[] textTracks) {
    checkState(!buildCalled);
    if (textTracks != null && textTracks.length > 0) {
      List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
      for (TextTrack textTrack : textTracks) {
        subtitleConfigurations.add(Source.buildSubtitle(textTrack));
      }
      getMediaItemBuilder().setSubtitleConfigurations(subtitleConfigurations);
    }
    return this;
  }

  /**
   * Sets the {@link MediaItem.Builder}.
   *
   * @param mediaItemBuilder The {@link MediaItem.Builder}.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setMediaItemBuilder(@Nullable MediaItem.Builder mediaItemBuilder) {
    checkState(!buildCalled && this.mediaItemBuilder == null);
    if (mediaItemBuilder != null) {
      this.mediaItemBuilder = mediaItemBuilder;
    }
    return this;
  }

  /**
   * Sets the {@link ImaCsaiProperties}.
   *
   * @param imaCsaiProperties The {@link ImaCsaiProperties}.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setImaCsaiProperties(@Nullable ImaCsaiProperties imaCsaiProperties) {
    checkState(!buildCalled);
    this.imaCsaiProperties = imaCsaiProperties;
    return this;
  }

  /**
   * Sets the {@link ImaDaiProperties}.
   *
   * @param imaDaiProperties The {@link ImaDaiProperties}.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setImaDaiProperties(@Nullable ImaDaiProperties imaDaiProperties) {
    checkState(!buildCalled);
    this.imaDaiProperties = imaDaiProperties;
    return this;
  }

  /**
   * Sets the {@link YoSsaiProperties}.
   *
   * @param yoSsaiProperties The {@link YoSsaiProperties}.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setYoSsaiProperties(@Nullable YoSsaiProperties yoSsaiProperties) {
    checkState(!buildCalled);
    this.yoSsaiProperties = yoSsaiProperties;
    return this;
  }

  /**
   * Sets the {@link AmtSsaiProperties}.
   *
   * @param amtSsaiProperties The {@link AmtSsaiProperties}.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setAmtSsaiProperties(@Nullable AmtSsaiProperties amtSsaiProperties) {
    checkState(!buildCalled);
    this.amtSsaiProperties = amtSsaiProperties;
    return this;
  }

  /**
   * Sets the {@link Source.MuxProperties}.
   *
   * @param muxData Key data required for integration.
   * @param muxContentId A unique content id, eg the same of current {@link Source#id}
   * @param playerQuality source playback quality
   * @param customSurface The surfaceView given by user to be access by Mux
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setMuxProperties(@Nullable Map<String,Object> muxData,
                                        @Nullable String muxContentId,
                                        @Nullable PlaybackQuality playerQuality,
                                        @Nullable View customSurface) {
    checkState(!buildCalled);
    if (muxData != null) {
      muxProperties = new Source.MuxProperties(new MuxData(muxData), muxContentId, playerQuality, customSurface);
    }
    return this;
  }

  /**
   * Sets the {@link Source.MuxProperties}.
   *
   * @param muxData Key data required for integration.
   * @param muxContentId A unique content id, eg the same of current {@link Source#id}
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setMuxProperties(@Nullable Map<String,Object> muxData, @Nullable String muxContentId) {
    checkState(!buildCalled);
    setMuxProperties(muxData, muxContentId, null, null);
    return this;
  }

  /**
   * Sets the {@link Source.ConvivaProperties}.
   *
   * @param convivaData Key data required for integration.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setConvivaProperties(@Nullable Map<String,Object> convivaData) {
    checkState(!buildCalled);
    if (convivaData != null) {
      ConvivaData data = ConvivaData.from(convivaData);
      if (data != null) {
        convivaProperties = new Source.ConvivaProperties(data);
      }
    }
    return this;
  }

  /**
   * Sets the type of the content.
   *
   * @param contentType The type of the content defined in {@link C.ContentType}
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setContentType(int contentType) {
    checkState(!buildCalled);
    this.contentType = contentType;
    return this;
  }

  /**
   * It should be called if a downloaded content should be played, otherwise it's not necessary
   * call it in this case.
   *
   * Sets the needs to play a downloaded content.
   *
   * @param playOffline To play a downloaded content set to {@code true} and set {@code false} to
   * play and online one.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setShouldPlayOffline(boolean playOffline) {
    checkState(!buildCalled);
    shouldPlayOffline = playOffline;
    return this;
  }

  /**
   * Sets the needs to play a downloaded content.
   *
   * @param offlineLicense A String value containing the offline license of the protected content.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setOfflineLicense(@Nullable String offlineLicense) {
    checkState(!buildCalled);
    this.offlineLicense = offlineLicense;
    return this;
  }

  /**
   * Sets the preview BIF thumbnail url.
   *
   * @param url The url.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setPreviewBIFUrl(@Nullable String url) {
    checkState(!buildCalled);
    previewBIFUri = url == null ? null : Uri.parse(url);
    return this;
  }

  /**
   * Sets the preview VTT tracks url.
   *
   * @param urls The urls where to find vtt files.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setPreviewVttTrackUrls(@Nullable String[] urls) {
    checkState(!buildCalled);
    int length = urls == null ? 0 : urls.length;
    if (length > 0) {
      List<Uri> uris = new ArrayList<>(length);
      for (String url : urls) {
        uris.add(Uri.parse(url));
      }
      previewVttTrackUris = uris;
    }
    return this;
  }

  /**
   * Sets the audio thumbnail url.
   *
   * @param url The url of the audio thumbnail.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setAudioThumbnailUrl(@Nullable String url) {
    checkState(!buildCalled);
    audioThumbnailUri = url == null ? null : Uri.parse(url);
    return this;
  }

  /**
   * Sets the audio title.
   *
   * @param title The title of the audio content.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setAudioTitle(@Nullable String title) {
    checkState(!buildCalled);
    audioTitle = title;
    return this;
  }

  /**
   * Sets the resume position.
   *
   * @param resumePosition The position to resume.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setResumePosition(long resumePosition) {
    checkState(!buildCalled);
    this.resumePosition = resumePosition;
    return this;
  }

  /**
   * Sets the {@link LimitedSeekRange}.
   *
   * @param limitedSeekRange The {@link LimitedSeekRange}.
   * @return This builder.
   */
  @NonNull
  public SourceBuilder setLimitedSeekRange(@Nullable LimitedSeekRange limitedSeekRange) {
    checkState(!buildCalled);
    this.limitedSeekRange = limitedSeekRange;
    return this;
  }

  /**
   * Returns a new {@link Source} instance with the current builder configuration.
   *
   * <p>This method should be called exactly once.
   */
  public Source build() {
    MediaItem.Builder mediaItemBuilder = getMediaItemBuilder();
    int ssaiCount = 0;
    if (imaDaiProperties != null) {
      String imaId = imaDaiProperties.isVod() ?
          imaDaiProperties.getContentSourceId() : imaDaiProperties.getAssetKey();
      checkState(imaId != null);
      mediaItemBuilder.setUri(SCHEME_DAI + imaId);
      ssaiCount++;
    }
    if (yoSsaiProperties != null) {
      ssaiCount++;
    }
    if (amtSsaiProperties != null) {
      ssaiCount++;
    }
    Uri adTagUri = imaCsaiProperties != null ? imaCsaiProperties.preRollAdTagUri : null;
    // An ads configuration is only needed for pre-roll-only CSAI
    if (adTagUri != null && imaCsaiProperties.midRollAdTagUri == null) {
      mediaItemBuilder.setAdsConfiguration(
          new MediaItem.AdsConfiguration.Builder(adTagUri).build());
    }
    MediaItem mediaItem = mediaItemBuilder.build();
    checkState(!buildCalled && mediaItem.localConfiguration != null && ssaiCount < 2);
    buildCalled = true;
    return new Source(
        id,
        extension,
        mediaItem,
        imaCsaiProperties,
        imaDaiProperties,
        yoSsaiProperties,
        amtSsaiProperties,
        muxProperties,
        convivaProperties,
        contentType,
        shouldPlayOffline,
        offlineLicense,
        previewBIFUri,
        previewVttTrackUris,
        audioThumbnailUri,
        audioTitle,
        resumePosition,
        limitedSeekRange);
  }

  @NonNull
  private MediaItem.Builder getMediaItemBuilder() {
    if (mediaItemBuilder == null) {
      mediaItemBuilder = new MediaItem.Builder();
    }
    return mediaItemBuilder;
  }
}
