/*
 * Describes one playable stream as an immutable value: a Media3 MediaItem plus optional
 * ad-insertion, analytics, offline, preview-thumbnail, audio-only, resume and seek-limit settings.
 * Instances come from the package-private constructor, which the two fromUri helpers reach through
 * SourceBuilder. The constructor settles the content type once, inferring it from the item's uri
 * and mime type when the caller gave none or a generic one. getAdType reads the ad settings in a
 * fixed order to name one ad kind. The buildSubtitle helpers turn a TextTrack or a uri into a
 * subtitle configuration. equals and hashCode cover the same fields, so equal sources hash alike.
 */
package com.alletec.doris.entity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.endeavor.LimitedSeekRange;
import androidx.media3.common.util.Util;

import com.alletec.doris.analytics.conviva.ConvivaData;
import com.alletec.doris.analytics.mux.MuxData;
import com.alletec.doris.datasaver.PlaybackQuality;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * All fields are final and the preview list is wrapped read-only, so a built Source cannot be
 * changed through its own methods; a different stream or setting needs a new instance.
 */
public class Source {
    private final String id;
    private final String extension;
    private final MediaItem mediaItem;
    private final ImaCsaiProperties imaCsaiProperties;
    private final ImaDaiProperties imaDaiProperties;
    private final YoSsaiProperties yoSsaiProperties;
    private final AmtSsaiProperties amtSsaiProperties;
    private final MuxProperties muxProperties;
    private final ConvivaProperties convivaProperties;
    /**
     * Holds the caller's value unless it was -1 or C.TYPE_OTHER; in those two cases it holds
     * whatever Util infers from the media item's uri and mime type.
     */
    private final int contentType;
    private final boolean shouldPlayOffline;
    private final String offlineLicense;
    private final Uri previewBIFUri;
    private final List<Uri> previewVttTrackUris;
    private final Uri audioThumbnailUri;
    private final String audioTitle;
    /**
     * Milliseconds; -1 is the marker that hasResumePosition treats as no resume position.
     */
    private final long resumePosition;
    private final LimitedSeekRange limitedSeekRange;

    /**
     * Checks run in a fixed order: YoSsai, AMT SSAI, IMA DAI, then a CSAI mid-roll tag (live),
     * then an ads configuration on the media item (plain CSAI). The first hit wins, so a source
     * carrying both YoSsai and IMA DAI properties reports YO_SSAI. A null source or one with none
     * of these yields null.
     */
    public static DorisAdEvent.AdType getAdType(Source source) {
        if (source == null) {
            return null;
        } else if (source.getYoSsaiProperties() != null) {
            return DorisAdEvent.AdType.YO_SSAI;
        } else if (source.getAmtSsaiProperties() != null) {
            return DorisAdEvent.AdType.AMT_SSAI;
        } else if (source.getImaDaiProperties() != null) {
            return DorisAdEvent.AdType.IMA_DAI;
        } else if (source.getMidRollAdTagUri() != null) {
            return DorisAdEvent.AdType.IMA_CSAI_LIVE;
        } else if (source.getMediaItem().localConfiguration.adsConfiguration != null) {
            return DorisAdEvent.AdType.IMA_CSAI;
        }
        return null;
    }

    /**
     * Utility function for easy instantiation
     * of a new {@link Source}
     *
     * @param url The stream url
     * @return An instance of {@link Source}
     */
    @NonNull
    public static Source fromUri(@Nullable String url) {
        // Only the uri is set on the media item, so the built source has no ad, analytics or
        // offline settings from here; content type is left to the builder and constructor.
        MediaItem.Builder media = new MediaItem.Builder().setUri(url);
        return new SourceBuilder().setMediaItemBuilder(media).build();
    }

    /**
     * Utility function for easy instantiation of a new {@link Source}.
     *
     * @param uri The stream uri.
     * @return An instance of {@link Source}.
     */
    @NonNull
    public static Source fromUri(@NonNull Uri uri) {
        MediaItem.Builder media = new MediaItem.Builder().setUri(uri);
        return new SourceBuilder().setMediaItemBuilder(media).build();
    }

    /**
     * Utility function for easy instantiation
     * of a {@link MediaItem.SubtitleConfiguration}
     *
     * @param textTrack The original text track
     * @return An instance of {@link MediaItem.SubtitleConfiguration}
     */
    @NonNull
    public static MediaItem.SubtitleConfiguration buildSubtitle(@NonNull TextTrack textTrack) {
        // Delegates to the uri overload, so the mime type is derived from the track uri, not taken
        // from the track.
        return buildSubtitle(textTrack.getUri(), textTrack.getName(), textTrack.getIsoCode());
    }

    /**
     * Utility function for easy instantiation
     * of a {@link MediaItem.SubtitleConfiguration}
     *
     * @param subtitleUri   The subtitle uri.
     * @param name          The subtitle name.
     * @param language      The subtitle language.
     * @return An instance of {@link MediaItem.SubtitleConfiguration}
     */
    @NonNull
    public static MediaItem.SubtitleConfiguration buildSubtitle(@NonNull Uri subtitleUri, @NonNull String name, @NonNull String language) {
        // The mime type is chosen from the suffix of the uri's last path segment, compared in
        // lower case. For example "subs/en.SRT" gives SubRip, "subs/en.ttml" gives TTML, and
        // "subs/en" or a uri with no path segment falls back to WebVTT.
        MediaItem.SubtitleConfiguration.Builder subtitleConfig = new MediaItem.SubtitleConfiguration.Builder(subtitleUri);
        String lastSegment = subtitleUri.getLastPathSegment();
        String mime;
        if (lastSegment != null) {
            // The test is on the suffix "srt" without a dot, so any segment whose last three
            // characters are srt matches.
            if (lastSegment.toLowerCase().endsWith("srt")) {
                mime = MimeTypes.APPLICATION_SUBRIP;
            } else if (lastSegment.toLowerCase().endsWith("ttml")) {
                mime = MimeTypes.APPLICATION_TTML;
            } else {
                mime = MimeTypes.TEXT_VTT;
            }
        } else {
            mime = MimeTypes.TEXT_VTT;
        }
        // Selection and role flags are cleared, so the track is neither default nor forced and has
        // no role; the display label is the given name and the language is passed through
        // unchanged.
        subtitleConfig.setMimeType(mime).setLanguage(language).setSelectionFlags(0).setRoleFlags(0).setLabel(name);
        return subtitleConfig.build();
    }

    /**
     * Package-private, so code outside this package builds sources through SourceBuilder or the
     * fromUri helpers.
     */
    Source(@Nullable String id,
           @Nullable String extension,
           @NonNull MediaItem mediaItem,
           @Nullable final ImaCsaiProperties imaCsaiProperties,
           @Nullable final ImaDaiProperties imaDaiProperties,
           @Nullable final YoSsaiProperties yoSsaiProperties,
           @Nullable final AmtSsaiProperties amtSsaiProperties,
           @Nullable final MuxProperties muxProperties,
           @Nullable final ConvivaProperties convivaProperties,
           int contentType,
           boolean shouldPlayOffline,
           String offlineLicense,
           @Nullable final Uri previewBIFUri,
           @NonNull final List<Uri> previewVttTrackUris,
           @Nullable final Uri audioThumbnailUri,
           @Nullable final String audioTitle,
           long resumePosition,
           @Nullable LimitedSeekRange limitedSeekRange) {
        this.id = id;
        this.extension = extension;
        this.mediaItem = mediaItem;
        this.imaCsaiProperties = imaCsaiProperties;
        this.imaDaiProperties = imaDaiProperties;
        this.yoSsaiProperties = yoSsaiProperties;
        this.amtSsaiProperties = amtSsaiProperties;
        this.muxProperties = muxProperties;
        this.convivaProperties = convivaProperties;
        // Unset or generic content types are inferred from the media item's uri and mime type.
        if (contentType != -1 && contentType != C.TYPE_OTHER) {
            this.contentType = contentType;
        } else {
            // Util infers from the mime type first and then from the uri; for example a uri ending
            // in .m3u8 with no mime type yields the HLS type. The result can still be the generic
            // type if nothing matches.
            this.contentType = Util.inferContentTypeForUriAndMimeType(mediaItem.localConfiguration.uri, mediaItem.localConfiguration.mimeType);
        }
        this.shouldPlayOffline = shouldPlayOffline;
        this.offlineLicense = offlineLicense;
        this.previewBIFUri = previewBIFUri;
        // An unmodifiable view, not a copy: callers of the getter cannot change it, but changes
        // made to the list passed in would still show through.
        this.previewVttTrackUris = Collections.unmodifiableList(previewVttTrackUris);
        this.audioThumbnailUri = audioThumbnailUri;
        this.audioTitle = audioTitle;
        this.resumePosition = resumePosition;
        this.limitedSeekRange = limitedSeekRange;
    }

    /**
     * The media id
     */
    @Nullable
    public String getId() {
        return id;
    }

    /**
     * The extension to use when choosing a MediaSource.
     */
    @Nullable
    public String getExtension() {
        return extension;
    }

    /**
     * The url from the {@link MediaItem}'s {@link androidx.media3.common.MediaItem.LocalConfiguration}
     */
    @NonNull
    public String getUrl() {
        // Same uri as getUri, returned in its string form.
        return getMediaItem().localConfiguration.uri.toString();
    }

    /**
     * The Uri from the {@link MediaItem}'s {@link androidx.media3.common.MediaItem.LocalConfiguration}
     */
    @NonNull
    public Uri getUri() {
        return getMediaItem().localConfiguration.uri;
    }

    /**
     * The {@link MediaItem}
     */
    @NonNull
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * The mid-roll ad tag uri from the {@link ImaCsaiProperties} object.
     *
     * @return The mid-roll ad tag {@link android.net.Uri}, can be null.
     */
    @Nullable
    public Uri getMidRollAdTagUri() {
        // Null when no CSAI properties were given; getAdType relies on this to skip the live CSAI
        // case.
        return imaCsaiProperties == null ? null : imaCsaiProperties.midRollAdTagUri;
    }

    /**
     * The mid-roll slate uri from the {@link ImaCsaiProperties} object.
     *
     * @return The mid-roll slate {@link android.net.Uri}, can be null.
     */
    @Nullable
    public Uri getMidRollSlateUri() {
        return imaCsaiProperties == null ? null : imaCsaiProperties.midRollSlateUri;
    }

    /**
     * {@link ImaCsaiProperties} containing all CSAI additional properties
     */
    @Nullable
    public ImaCsaiProperties getImaCsaiProperties() {
        return imaCsaiProperties;
    }

    /**
     * {@link ImaDaiProperties} containing all DAI additional properties
     */
    @Nullable
    public ImaDaiProperties getImaDaiProperties() {
        return imaDaiProperties;
    }

    /**
     * {@link YoSsaiProperties} containing all YoSsai additional properties
     */
    @Nullable
    public YoSsaiProperties getYoSsaiProperties() {
        return yoSsaiProperties;
    }

    /**
     * {@link AmtSsaiProperties} containing all AMT+ additional properties
     */
    @Nullable
    public AmtSsaiProperties getAmtSsaiProperties() {
        return amtSsaiProperties;
    }

    /**
     * {@link MuxProperties} containing all Mux additional properties
     */
    @Nullable
    public MuxProperties getMuxProperties() {
        return muxProperties;
    }

    /**
     * {@link ConvivaProperties} containing all Conviva analytics configurations.
     */
    @Nullable
    public ConvivaProperties getConvivaProperties() {
        return convivaProperties;
    }

    /**
     * The media content type
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * If true, playback will be offline
     */
    public boolean shouldPlayOffline() {
        return shouldPlayOffline;
    }

    /**
     * Offline license key
     */
    @Nullable
    public String getOfflineLicense() {
        return offlineLicense;
    }

    /**
     * Url of bif file thumbnails.
     */
    @Nullable
    public Uri getPreviewBIFUri() {
        return previewBIFUri;
    }

    /**
     * Uris of WebVTT file thumbnails.
     */
    @NonNull
    public List<Uri> getPreviewVttTrackUris() {
        return previewVttTrackUris;
    }

    /**
     * The source audio thumbnail Uri.
     */
    @Nullable
    public Uri getAudioThumbnailUri() {
        return audioThumbnailUri;
    }

    /**
     * The source audio title.
     */
    @Nullable
    public String getAudioTitle() {
        return audioTitle;
    }

    /**
     * The media resume position in milliseconds.
     */
    public long getResumePosition() {
        return resumePosition;
    }

    public boolean hasResumePosition() {
        // Only the -1 marker counts as missing; 0 is a real position at the start of the media.
        return resumePosition != -1L;
    }

    /**
     * The {@link LimitedSeekRange} of the source.
     */
    @Nullable
    public LimitedSeekRange getLimitedSeekRange() {
        return limitedSeekRange;
    }

    /**
     * Determines if this Object is equal to another
     * This will return true if all properties are equal
     *
     * @param other The object to compare to
     * @return True or false depending on equality
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Source)) {
            return false;
        }
        Source otherSource = (Source) other;
        // The negated OR chain returns false at the first field that differs. Object fields use
        // null-tolerant Util.areEqual, primitives use direct comparison, and the preview list is
        // compared element by element through List.equals.
        return !(!Util.areEqual(id, otherSource.id)
                || !Util.areEqual(extension, otherSource.extension)
                || !Util.areEqual(mediaItem, otherSource.mediaItem)
                || !Util.areEqual(imaCsaiProperties, otherSource.imaCsaiProperties)
                || !Util.areEqual(imaDaiProperties, otherSource.imaDaiProperties)
                || !Util.areEqual(yoSsaiProperties, otherSource.yoSsaiProperties)
                || !Util.areEqual(amtSsaiProperties, otherSource.amtSsaiProperties)
                || !Util.areEqual(muxProperties, otherSource.muxProperties)
                || !Util.areEqual(convivaProperties, otherSource.convivaProperties)
                || contentType != otherSource.contentType
                || shouldPlayOffline != otherSource.shouldPlayOffline
                || !Util.areEqual(offlineLicense, otherSource.offlineLicense)
                || !Util.areEqual(previewBIFUri, otherSource.previewBIFUri)
                || !Util.areEqual(previewVttTrackUris, otherSource.previewVttTrackUris)
                || !Util.areEqual(audioThumbnailUri, otherSource.audioThumbnailUri)
                || !Util.areEqual(audioTitle, otherSource.audioTitle)
                || resumePosition != otherSource.resumePosition
                || !Util.areEqual(limitedSeekRange, otherSource.limitedSeekRange));
    }

    @Override
    public int hashCode() {
        // Combines the fields that equals compares, in the same order, with the usual
        // multiply-by-31 scheme; null fields add 0. mediaItem and the preview list are hashed
        // directly because the constructor expects them non-null.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (extension != null ? extension.hashCode() : 0);
        result = 31 * result + mediaItem.hashCode();
        result = 31 * result + (imaCsaiProperties != null ? imaCsaiProperties.hashCode() : 0);
        result = 31 * result + (imaDaiProperties != null ? imaDaiProperties.hashCode() : 0);
        result = 31 * result + (yoSsaiProperties != null ? yoSsaiProperties.hashCode() : 0);
        result = 31 * result + (amtSsaiProperties != null ? amtSsaiProperties.hashCode() : 0);
        result = 31 * result + (muxProperties != null ? muxProperties.hashCode() : 0);
        result = 31 * result + (convivaProperties != null ? convivaProperties.hashCode() : 0);
        result = 31 * result + contentType;
        result = 31 * result + (shouldPlayOffline ? 1 : 0);
        result = 31 * result + (offlineLicense != null ? offlineLicense.hashCode() : 0);
        result = 31 * result + (previewBIFUri != null ? previewBIFUri.hashCode() : 0);
        result = 31 * result + previewVttTrackUris.hashCode();
        result = 31 * result + (audioThumbnailUri != null ? audioThumbnailUri.hashCode() : 0);
        result = 31 * result + (audioTitle != null ? audioTitle.hashCode() : 0);
        // Folds the long into an int by XOR-ing its high and low halves. For the -1 marker, -1 >>>
        // 32 is 0x00000000FFFFFFFF, the XOR is 0xFFFFFFFF00000000, and the int cast leaves 0.
        result = 31 * result + (int) (resumePosition ^ (resumePosition >>> 32));
        result = 31 * result + (limitedSeekRange != null ? limitedSeekRange.hashCode() : 0);

        return result;
    }

    /**
     * The content type of a source, one of the {@link C.ContentType} values.
     */
    @java.lang.annotation.Documented
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.SOURCE)
    @androidx.annotation.IntDef({C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_SS, C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_RTSP, C.CONTENT_TYPE_OTHER})
    public @interface ContentType {
    }

    /**
     * Marker type with no members; it adds no behaviour of its own.
     */
    public interface AdProperties {

    }

    /**
     * Wraps the Conviva analytics data so it can travel inside a Source; equality and hash both
     * come straight from the wrapped data.
     */
    public static final class ConvivaProperties {
        private final ConvivaData convivaData;

        @SuppressLint("UnsafeOptInUsageError")
        public ConvivaProperties(@NonNull ConvivaData convivaData) {
            this.convivaData = convivaData;
        }

        @NonNull
        @SuppressLint("UnsafeOptInUsageError")
        public ConvivaData getConvivaData() {
            return convivaData;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConvivaProperties that = (ConvivaProperties) o;
            // Calls equals on the wrapped data directly, so this relies on the non-null contract
            // of the constructor argument.
            return convivaData.equals(that.convivaData);
        }

        @Override
        public int hashCode() {
            // Objects.hash over one value gives 31 plus that value's hash, which stays consistent
            // with the equals above.
            return Objects.hash(convivaData);
        }
    }

    /**
     * Bundles Mux analytics data with an optional correlation id, playback quality and the view
     * that shows the video.
     */
    public static final class MuxProperties {
        private final MuxData muxData;
        private final String correlationId;
        private final PlaybackQuality playbackQuality;
        /**
         * Compared by reference in equals, so two properties with equal data but different view
         * instances are not equal.
         */
        private final View videoSurfaceView;

        public MuxProperties(@NonNull MuxData muxData,
                             @Nullable String correlationId,
                             @Nullable PlaybackQuality playbackQuality,
                             @Nullable View videoSurfaceView) {
            this.muxData = muxData;
            this.correlationId = correlationId;
            this.playbackQuality = playbackQuality;
            this.videoSurfaceView = videoSurfaceView;
        }

        @NonNull
        public MuxData getMuxData() {
            return muxData;
        }

        @Nullable
        public String getCorrelationId() {
            return correlationId;
        }

        @Nullable
        public PlaybackQuality getPlaybackQuality() {
            return playbackQuality;
        }

        @Nullable
        public View getVideoSurfaceView() {
            return videoSurfaceView;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof MuxProperties)) {
                return false;
            }
            MuxProperties otherSource = (MuxProperties) other;
            // Mux data, correlation id and playback quality use null-tolerant value equality,
            // while the view must be the very same instance.
            return !(!Util.areEqual(muxData, otherSource.muxData)
                    || videoSurfaceView != otherSource.videoSurfaceView
                    || !Util.areEqual(correlationId, otherSource.correlationId)
                    || !Util.areEqual(playbackQuality, otherSource.playbackQuality));
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals checks, with null optional fields adding 0;
            // muxData is hashed directly because the constructor expects it non-null.
            int result = muxData.hashCode();
            result = 31 * result + (correlationId != null ? correlationId.hashCode() : 0);
            result = 31 * result + (playbackQuality != null ? playbackQuality.hashCode() : 0);
            result = 31 * result + (videoSurfaceView != null ? videoSurfaceView.hashCode() : 0);
            return result;
        }
    }
}
