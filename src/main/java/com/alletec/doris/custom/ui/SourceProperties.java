/*
 * Collects everything the player needs for one piece of content into five mutable parts: playback
 * and ad settings in Source, descriptive Metadata, a Translation string map, ButtonConfig
 * visibility flags and a colour Theme. Callers fill these through the nested Builder, whose
 * setters each write one field into instances the Builder creates up front. build() then hands
 * those same instances to the constructor. The query methods on the outer class read only Source,
 * so whether to resume or request IMA client-side ads depends on what was set there before
 * build().
 */
package com.alletec.doris.custom.ui;

import android.graphics.Color;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.endeavor.LimitedSeekRange;

import com.telrorix.shield.drm.entity.ActionToken;
import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.marker.SkipMarker;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.AmtSsaiProperties;
import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.YoSsaiProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceProperties
{
    /**
     * These references point at the Builder's own part objects and are not copied, so they stay
     * mutable through their public fields after construction.
     */
    public final Source source;
    public final Metadata metadata;
    public final Translation translation;
    public final ButtonConfig buttonConfig;
    public final Theme theme;

    public SourceProperties(Source source, Metadata metadata, Translation translation, ButtonConfig buttonConfig, Theme theme)
    {
        this.source = source;
        this.metadata = metadata;
        this.translation = translation;
        this.buttonConfig = buttonConfig;
        this.theme = theme;
    }

    /**
     * -1 is the "no resume" sentinel from Source's initializer; any other value counts as a resume
     * point. For example, setResumePosition(0) makes this true and setResumePosition(-1) makes it
     * false again.
     */
    public boolean hasToResume()
    {
        return source.resumePosition != -1L;
    }

    /**
     * True only when an ImaCsaiProperties object is set and its pre-roll tag URI is non-null; a
     * non-null empty string still counts as present.
     */
    public boolean hasImaCsaiPreRoll()
    {
        return source.imaCsai != null && source.imaCsai.preRollAdTagUri != null;
    }

    /**
     * Same check as the pre-roll case but on the mid-roll tag URI, so either kind of ad can be
     * configured without the other.
     */
    public boolean hasImaCsaiMidRoll()
    {
        return source.imaCsai != null && source.imaCsai.midRollAdTagUri != null;
    }

    /**
     * Playback, ad and analytics settings for the stream. The field initializers are the defaults
     * that survive when the matching Builder setter is never called.
     */
    public static class Source
    {
        public String url;
        public String mimeType;
        /**
         * Default -1 means no resume position; hasToResume compares against exactly this value.
         */
        public long resumePosition = -1;
        public boolean shouldShowResumeOverlay;
        public String initialAudioTrack;
        public String initialSubtitleTrack;
        public TracksPolicy tracksPolicy;
        public PlaybackQuality playbackQuality;
        public boolean isPlaybackQualityChangeAllowed = true;
        /**
         * 30_000 ms is 30 seconds. The Builder setters ignore zero or negative input, so these
         * stay positive when set through the Builder.
         */
        public long seekBackwardIntervalMs = 30_000L;
        public long seekForwardIntervalMs = 30_000L;
        public boolean isAutoPlayNextEnabled = true;
        public boolean isTrackPlayerError = false;
        /**
         * Defaults to the ConstraintLayout WRAP_CONTENT constant; setLoadingViewSize stores any
         * int in its place unchanged.
         */
        public int loadingViewSize = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        public String appLanguageIso;
        public List<TextTrack> subtitles;
        public boolean shouldPlayOffline;
        public boolean isAudioOnly;
        public boolean isLive;
        public boolean hasControls = true;
        /**
         * 1.0f is the starting volume; setVolume stores the float as given with no clamping.
         */
        public float audioVolume = 1.0f;
        public boolean canMinimise = false;
        public ImaCsaiProperties imaCsai;
        public Map<String, Object> imaDai;
        public YoSsaiProperties yossai;
        public AmtSsaiProperties amtSsai;
        public AdGlobalSettings adGlobalSettings;
        public Map<String, Object> mux;
        public Map<String, Object> conviva;
        public Map<String, Object> beacon;
        public ActionToken actionToken;
        public LimitedSeekRange limitedSeekRange;
    }

    /**
     * Descriptive data about the item. startDate and endDate default to 0 when their setters are
     * not called.
     */
    public static class Metadata
    {
        public String id;
        public String title;
        public long startDate;
        public long endDate;
        public String channelLogoUrl;
        public String previewUrl;
        public String thumbnailUrl;
        public String extension;
        public Watermark watermark;
        public List<Annotation> annotations;
        public Playlist playlist;
        public boolean hasClip;
        public List<SkipMarker> skipMarkers;
        public Theme theme;
    }

    public static class Translation
    {
        /**
         * Starts as an empty HashMap, so lookups work even if setTranslations is never called;
         * setTranslations replaces the reference rather than adding entries.
         */
        public Map<String, String> map = new HashMap<>();
    }

    /**
     * All seven flags default to false, so every button is hidden unless a ButtonConfig with true
     * flags is copied in.
     */
    public static class ButtonConfig
    {
        public boolean showBack;
        public boolean showInfo;
        public boolean showFullScreen;
        public boolean showFavourite;
        public boolean showSettings;
        public boolean showZoom;
        public boolean showShare;
    }

    /**
     * Both colours default to int 0, the same value as Color.TRANSPARENT, which setTheme(null)
     * also writes.
     */
    public static class Theme
    {
        public int accentColor;
        public int backgroundColor;
    }

    /**
     * Every setter changes one field in the pre-allocated parts and returns this for chaining.
     * Setters may be called in any order, and a later call on the same field overwrites an earlier
     * one.
     */
    public static class Builder
    {
        private final Source source = new Source();
        private final Metadata metadata = new Metadata();
        private final Translation translation = new Translation();
        private final ButtonConfig buttonConfig = new ButtonConfig();
        private final Theme theme = new Theme();

        public Builder setUrl(String url)
        {
            source.url = url;
            return this;
        }

        public Builder setMimeType(String mimeType)
        {
            source.mimeType = mimeType;
            return this;
        }

        public Builder setResumePosition(long resumePosition)
        {
            source.resumePosition = resumePosition;
            return this;
        }

        public Builder setShouldShowResumeOverlay(boolean shouldShowResumeOverlay)
        {
            source.shouldShowResumeOverlay = shouldShowResumeOverlay;
            return this;
        }

        public Builder setInitialAudioTrack(String language)
        {
            source.initialAudioTrack = language;
            return this;
        }

        public Builder setInitialSubtitleTrack(String language)
        {
            source.initialSubtitleTrack = language;
            return this;
        }

        public Builder setTracksPolicy(TracksPolicy policy)
        {
            source.tracksPolicy = policy;
            return this;
        }

        public Builder setPlaybackQuality(PlaybackQuality quality)
        {
            source.playbackQuality = quality;
            return this;
        }

        public Builder setPlaybackQualityChangeAllowed(boolean isPlaybackQualityChangeAllowed)
        {
            source.isPlaybackQualityChangeAllowed = isPlaybackQualityChangeAllowed;
            return this;
        }

        /**
         * Only positive values are stored. setSeekBackwardInterval(0) or
         * setSeekBackwardInterval(-5000) leaves the previous value, 30_000 by default.
         */
        public Builder setSeekBackwardInterval(long backwardIntervalMs)
        {
            if (backwardIntervalMs > 0)
            {
                source.seekBackwardIntervalMs = backwardIntervalMs;
            }
            return this;
        }

        /**
         * Same rule as the backward interval: for example, 10_000 is stored, while 0 keeps the
         * current forward step.
         */
        public Builder setSeekForwardInterval(long forwardIntervalMs)
        {
            if (forwardIntervalMs > 0)
            {
                source.seekForwardIntervalMs = forwardIntervalMs;
            }
            return this;
        }

        public Builder setAutoPlayNextEnabled(boolean isEnabled)
        {
            source.isAutoPlayNextEnabled = isEnabled;
            return this;
        }

        public Builder setTrackPlayerError(boolean isEnabled)
        {
            source.isTrackPlayerError = isEnabled;
            return this;
        }

        public Builder setLoadingViewSize(int size)
        {
            source.loadingViewSize = size;
            return this;
        }

        public Builder setAppLanguageIso(String appLanguageIso)
        {
            source.appLanguageIso = appLanguageIso;
            return this;
        }

        public Builder setSubtitles(List<TextTrack> subtitles)
        {
            source.subtitles = subtitles;
            return this;
        }

        public Builder setShouldPlayOffline(boolean shouldPlayOffline)
        {
            source.shouldPlayOffline = shouldPlayOffline;
            return this;
        }

        public Builder setIsAudioOnly(boolean isAudioOnly)
        {
            source.isAudioOnly = isAudioOnly;
            return this;
        }

        public Builder setIsLive(boolean isLive)
        {
            source.isLive = isLive;
            return this;
        }

        public Builder setHasControls(boolean hasControls)
        {
            source.hasControls = hasControls;
            return this;
        }

        public Builder setVolume(float volume)
        {
            source.audioVolume = volume;
            return this;
        }

        public Builder setCanMinimise(boolean canMinimise)
        {
            source.canMinimise = canMinimise;
            return this;
        }

        public Builder setImaCsai(ImaCsaiProperties imaCsai)
        {
            source.imaCsai = imaCsai;
            return this;
        }

        public Builder setImaDai(Map<String, Object> imaDai)
        {
            source.imaDai = imaDai;
            return this;
        }

        public Builder setYoSsai(YoSsaiProperties yossai)
        {
            source.yossai = yossai;
            return this;
        }

        public Builder setAmtSsai(AmtSsaiProperties amtSsai)
        {
            source.amtSsai = amtSsai;
            return this;
        }

        public Builder setAdGlobalSettings(AdGlobalSettings adGlobalSettings)
        {
            source.adGlobalSettings = adGlobalSettings;
            return this;
        }

        public Builder setMux(Map<String, Object> mux)
        {
            source.mux = mux;
            return this;
        }

        public Builder setConviva(Map<String, Object> conviva)
        {
            source.conviva = conviva;
            return this;
        }

        public Builder setBeacon(Map<String, Object> beacon)
        {
            source.beacon = beacon;
            return this;
        }

        public Builder setActionToken(ActionToken actionToken)
        {
            source.actionToken = actionToken;
            return this;
        }

        public Builder setLimitedSeekRange(LimitedSeekRange limitedSeekRange)
        {
            source.limitedSeekRange = limitedSeekRange;
            return this;
        }

        public Builder setId(String id)
        {
            metadata.id = id;
            return this;
        }

        public Builder setTitle(String title)
        {
            metadata.title = title;
            return this;
        }

        public Builder setStartDate(long startDate)
        {
            metadata.startDate = startDate;
            return this;
        }

        public Builder setEndDate(long endDate)
        {
            metadata.endDate = endDate;
            return this;
        }

        public Builder setChannelLogoUrl(String logoUrl)
        {
            metadata.channelLogoUrl = logoUrl;
            return this;
        }

        public Builder setExtension(String extension)
        {
            metadata.extension = extension;
            return this;
        }

        public Builder setPreviewUrl(String previewUrl)
        {
            metadata.previewUrl = previewUrl;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl)
        {
            metadata.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder setWatermark(Watermark watermark)
        {
            metadata.watermark = watermark;
            return this;
        }

        public Builder setAnnotations(List<Annotation> annotations)
        {
            metadata.annotations = annotations;
            return this;
        }

        public Builder setPlaylist(Playlist playlist)
        {
            metadata.playlist = playlist;
            return this;
        }

        public Builder setHasClip(boolean hasClip)
        {
            metadata.hasClip = hasClip;
            return this;
        }

        public Builder setSkipMarkerList(List<SkipMarker> skipMarkers)
        {
            metadata.skipMarkers = skipMarkers;
            return this;
        }

        /**
         * Replaces the whole map reference without merging, so passing null leaves Translation.map
         * null rather than empty.
         */
        public Builder setTranslations(Map<String, String> translations)
        {
            translation.map = translations;
            return this;
        }

        /**
         * Copies the seven flags into the Builder's own ButtonConfig, so later edits to the
         * argument do not reach the built object. A null argument throws NullPointerException on
         * the first field read.
         */
        public Builder setButtonConfig(ButtonConfig buttonConfig)
        {
            this.buttonConfig.showBack = buttonConfig.showBack;
            this.buttonConfig.showInfo = buttonConfig.showInfo;
            this.buttonConfig.showFullScreen = buttonConfig.showFullScreen;
            this.buttonConfig.showFavourite = buttonConfig.showFavourite;
            this.buttonConfig.showSettings = buttonConfig.showSettings;
            this.buttonConfig.showZoom = buttonConfig.showZoom;
            this.buttonConfig.showShare = buttonConfig.showShare;
            return this;
        }

        /**
         * A null theme is accepted and resets both colours to Color.TRANSPARENT. Otherwise both
         * ints are copied from the argument.
         */
        public Builder setTheme(Theme theme)
        {
            this.theme.accentColor = theme != null ? theme.accentColor : Color.TRANSPARENT;
            this.theme.backgroundColor = theme != null ? theme.backgroundColor : Color.TRANSPARENT;
            return this;
        }

        /**
         * Passes the Builder's own part instances. Setters called after build() therefore also
         * change every SourceProperties already built by this Builder, since they share the same
         * parts.
         */
        public SourceProperties build()
        {
            return new SourceProperties(source, metadata, translation, buttonConfig, theme);
        }
    }
}
