/*
 * Converts the props object sent from React Native into the player's native configuration objects.
 * parseVideoData is the main path. It needs a "source" map with a URI whose scheme is accepted. It
 * then reads source-level fields (stream, tracks, ads, DRM, analytics, seek range) and
 * "config"-level fields (UI, playlist, translations, buttons, intervals) through the helpers, and
 * feeds everything into one SourceProperties builder. Several public helpers, such as
 * parseOverlayConfig, parseRealmConfig and parseAdUnitsV2, can also be called on their own with
 * parts of the same props. Most time values that arrive in seconds are turned into milliseconds
 * here, and no state is kept between calls.
 */
package com.telrorix.video;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.endeavor.LimitedSeekRange;

import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.util.ReadableMapUtils;
import com.telrorix.video.beacon.entity.BeaconWatchContext;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.realm.RealmConfig;
import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.ui.AdLabels;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.marker.SkipMarker;
import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.ImaCsaiProperties;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.entity.YoSsaiProperties;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public class RNPropsParser {
    private static final String TAG = RNPropsParser.class.getCanonicalName();

    private RNPropsParser() {
    }

    /**
     * Returns null when the props, the "source" map or an acceptable URI is missing, so callers
     * must treat null as nothing to play. Otherwise every field is read, defaulted where absent,
     * and passed to a single builder. The config map may be absent and is still handed to the
     * helpers, whose results then serve as defaults.
     */
    @Nullable
    public static SourceProperties parseVideoData(@Nullable ReadableMap videoData, Context context) {
        if (videoData == null) {
            return null;
        }

        ReadableMap sourceMap = ReadableMapUtils.getMap(videoData, "source");
        ReadableMap configMap = ReadableMapUtils.getMap(videoData, "config");

        if (sourceMap == null) {
            return null;
        }

        String uri = ReadableMapUtils.getString(sourceMap, "uri");
        // The URI must start with one of the schemes listed in startsWithValidScheme. Any other
        // value, including a bare path, ends parsing with null.
        if (uri == null || !startsWithValidScheme(uri)) {
            return null;
        }

        final String id = ReadableMapUtils.getString(sourceMap, "id");
        final String extension = ReadableMapUtils.getString(sourceMap, "extension");

        final ProgramInfo programInfo = parseNowPlaying(ReadableMapUtils.getMap(sourceMap, "nowPlaying"));

        // Only the exact upper-case string "LIVE" marks live content; anything else, including a
        // missing type, is treated as on-demand.
        boolean isLiveType = "LIVE".equals(ReadableMapUtils.getString(sourceMap, "type"));
        
        final String thumbnailsPreview = ReadableMapUtils.getString(sourceMap, "thumbnailsPreview");
        final String imageUri = ReadableMapUtils.getString(sourceMap, "imageUri");
        String mIME = ReadableMapUtils.getString(sourceMap, "contentType");
        // Per-source config carrying beacon, Mux and Conviva data
        ReadableMap sourceConfigMap = ReadableMapUtils.getMap(sourceMap, "config");
        // When stored track preferences are enabled they take priority over the audio language
        // sent in the source. The subtitle line below follows the same rule.
        final String audio =  TrackPreferenceStorage.getInstance(context).isEnabled() ? TrackPreferenceStorage.getInstance(context).getPreferredAudioLanguage() : ReadableMapUtils.getString(sourceMap, "selectedAudioTrack");
        final String subtitle = TrackPreferenceStorage.getInstance(context).isEnabled() ? TrackPreferenceStorage.getInstance(context).getPreferredSubtitleLanguage() : ReadableMapUtils.getString(sourceMap, "selectedSubtitleTrack");
        final List<TextTrack> subtitles = parseSubtitles(ReadableMapUtils.getArray(sourceMap, "subtitles"));

        final boolean isAudioOnly = ReadableMapUtils.getBoolean(sourceMap, "isAudioOnly");

        // -1 means no resume position. For on-demand content the value arrives in seconds, is
        // rounded and then scaled to milliseconds, e.g. 12.6 becomes 13 and then 13000. For live
        // content the rounded value is kept unscaled. Zero or negative input falls back to -1.
        long resumePosition = -1;
        if (sourceMap.hasKey("resumePosition") && !sourceMap.isNull("resumePosition")) {
            resumePosition = Math.round(sourceMap.getDouble("resumePosition"));
            if (resumePosition > 0) {
                resumePosition = !isLiveType ? resumePosition * 1000 : resumePosition;
            } else {
                resumePosition = -1;
            }
        }

        boolean shouldPlayOffline = ReadableMapUtils.getBoolean(sourceMap, "shouldPlayOffline");
        // first holds the client-side IMA settings; second holds the server-side settings, which
        // are null unless a matching SSAI unit produced them.
        Pair<ImaCsaiProperties, YoSsaiProperties> ads = parseAdUnitsV2(isLiveType, sourceMap);

        ReadableMap imaReadableMap = ReadableMapUtils.getMap(sourceMap, "ima");
        HashMap<String, Object> imaData = imaReadableMap != null ? imaReadableMap.toHashMap() : null;

        Map<String, String> drmMap = toStringMap(ReadableMapUtils.getMap(sourceMap, "drm"));
        // The DRM map is serialized to JSON with Gson and parsed back into an ActionToken. A
        // missing or empty map gives no token, because toStringMap returns null in both cases.
        ActionToken actionToken = drmMap != null ? ActionToken.fromJson(new Gson().toJson(drmMap)) : null;

        // The theme is read only when a config map exists. parseTheme itself returns null unless
        // both colours are present.
        SourceProperties.Theme theme = configMap != null ? parseTheme(ReadableMapUtils.getMap(configMap, "theme")) : null;

        Map<String, Object> beacon = parseBeacon(sourceMap, sourceConfigMap);

        // Mux and Conviva data come from the per-source config, not the top-level config, and are
        // passed on as plain hash maps.
        ReadableMap muxMap = sourceConfigMap != null ? ReadableMapUtils.getMap(sourceConfigMap, "muxData") : null;
        HashMap<String, Object> muxData = muxMap != null ? muxMap.toHashMap() : null;

        ReadableMap convivaMap = sourceConfigMap != null ? ReadableMapUtils.getMap(sourceConfigMap, "convivaData") : null;
        HashMap<String, Object> convivaData = convivaMap != null ? convivaMap.toHashMap() : null;

        Watermark watermark = Watermark.fromMap(Arguments.toBundle(ReadableMapUtils.getMap(sourceMap, "metadata")));

        // Besides limiting seeking, this range decides below whether the resume overlay is
        // offered: any range suppresses it.
        LimitedSeekRange seekableRange = generateRange(ReadableMapUtils.getMap(sourceMap, "limitedSeekableRange"));

        Playlist playlist = parsePlaylist(ReadableMapUtils.getMap(configMap, "playlist"));
        List<Annotation> annotations = parseAnnotations(ReadableMapUtils.getArray(configMap, "annotations"));

        String appLanguageIso = ReadableMapUtils.getString(configMap, "appLanguageIso");
        Map<String, String> translations = parseTranslations(ReadableMapUtils.getMap(configMap, "translations"));

        boolean hideAdUiElements = ReadableMapUtils.getBoolean(configMap, "hideAdUiElements");
        boolean isWhyThisAdIconEnabled = ReadableMapUtils.getBoolean(configMap, "isWhyThisAdIconEnabled");
        boolean isOmSdkEnabled = ReadableMapUtils.getBoolean(configMap, "isOmSdkEnabled");

        // Ad labels exist only when the translations map has at least one entry. Any of the five
        // keys may still be missing; it is then passed as null.
        AdLabels adLabels = translations == null ? null : new AdLabels(
                translations.get("learnMore"),
                translations.get("adsCountdownAd"),
                translations.get("adsCountdownOf"),
                translations.get("skipAdIn"),
                translations.get("skipAd")
        );
        AdGlobalSettings adSettings = new AdGlobalSettings(
                hideAdUiElements,
                isWhyThisAdIconEnabled,
                isOmSdkEnabled,
                adLabels
        );

        SourceProperties.ButtonConfig buttonConfig = parseButtonConfig(ReadableMapUtils.getMap(configMap, "buttons"));

        // Seek intervals arrive in whole seconds and are converted to milliseconds, e.g. 10
        // becomes 10000.
        final int seekBackwardIntervalInSeconds = ReadableMapUtils.getInt(configMap, "seekBackwardInterval");
        final long seekBackwardInterval = TimeUnit.SECONDS.toMillis(seekBackwardIntervalInSeconds);
        final int seekForwardIntervalInSeconds = ReadableMapUtils.getInt(configMap, "seekForwardInterval");
        final long seekForwardInterval = TimeUnit.SECONDS.toMillis(seekForwardIntervalInSeconds);

        boolean hasControls = ReadableMapUtils.getBoolean(configMap, "controls", true);
        // Volume is all or nothing: a true "isMuted" gives 0, otherwise 1.
        float volume = ReadableMapUtils.getBoolean(configMap, "isMuted", false) ? 0f : 1f;

        PlaybackQuality playbackQuality = parsePlaybackQuality(sourceMap);
        boolean isPlaybackQualityChangeAllowed = ReadableMapUtils.getBoolean(configMap, "isPlaybackQualityChangeAllowed", true);
        // parseOverlayConfig runs again on the whole props, and hasClip is true only when
        // getTvxConfig returns a non-null entry from that result.
        boolean hasClip = OverlayConfig.getTvxConfig(parseOverlayConfig(videoData)) != null;
        TracksPolicy tracksPolicy = parseTracksPolicy(ReadableMapUtils.getMap(configMap, "tracksPolicy"));
        boolean isAutoPlayNextEnabled = ReadableMapUtils.getBoolean(configMap, "isAutoPlayNextEnabled", true);
        List<SkipMarker> skipMarkerList = parseSkipMarkers(ReadableMapUtils.getArray(configMap, "skipMarkers"));

        // Kept as a nullable Double so that an absent loader size can be told apart from zero and
        // leaves the builder's default in place.
        Double loaderSizeDouble = ReadableMapUtils.getDoubleOrNull(configMap, "loaderSize");

        final int delayInSeconds = ReadableMapUtils.getInt(sourceMap, "delay");

        final boolean canMinimise = ReadableMapUtils.getBoolean(configMap, "canMinimise");

        // The resume overlay is requested only for on-demand content with no limited seek range
        // and a positive "delay". Title, dates and logo come from programInfo, which is never null
        // because parseNowPlaying returns an empty placeholder.
        SourceProperties.Builder builder = new SourceProperties.Builder()
                .setUrl(uri)
                .setMimeType(mIME)
                .setResumePosition(resumePosition)
                .setShouldShowResumeOverlay(seekableRange == null && !isLiveType && delayInSeconds > 0)
                .setInitialAudioTrack(audio)
                .setInitialSubtitleTrack(subtitle)
                .setShouldPlayOffline(shouldPlayOffline)
                .setIsAudioOnly(isAudioOnly)
                .setIsLive(isLiveType)
                .setImaCsai(ads.first)
                .setImaDai(imaData)
                .setYoSsai(ads.second)
                .setAdGlobalSettings(adSettings)
                .setMux(muxData)
                .setConviva(convivaData)
                .setBeacon(beacon)
                .setActionToken(actionToken)
                .setLimitedSeekRange(seekableRange)
                .setId(id)
                .setTitle(programInfo.getTitle())
                .setStartDate(programInfo.getStartDate())
                .setEndDate(programInfo.getEndDate())
                .setChannelLogoUrl(programInfo.getChannelLogoUrl())
                .setExtension(extension)
                .setPreviewUrl(thumbnailsPreview)
                .setThumbnailUrl(imageUri)
                .setWatermark(watermark)
                .setHasClip(hasClip)
                .setPlaylist(playlist)
                .setAnnotations(annotations)
                .setAppLanguageIso(appLanguageIso)
                .setTranslations(translations)
                .setButtonConfig(buttonConfig)
                .setSubtitles(subtitles)
                .setPlaybackQuality(playbackQuality)
                .setPlaybackQualityChangeAllowed(isPlaybackQualityChangeAllowed)
                .setTracksPolicy(tracksPolicy)
                .setAutoPlayNextEnabled(isAutoPlayNextEnabled)
                .setSkipMarkerList(skipMarkerList)
                .setSeekBackwardInterval(seekBackwardInterval)
                .setSeekForwardInterval(seekForwardInterval)
                .setHasControls(hasControls)
                .setVolume(volume)
                .setTheme(theme)
                .setCanMinimise(canMinimise);

                // The loader size is given in dp and converted to pixels for this device before it
                // reaches the builder.
                if (loaderSizeDouble != null) {
                    builder.setLoadingViewSize(convertDpToPixel(loaderSizeDouble.floatValue(), context));
                }

                return builder.build();
    }

    /**
     * Scales by densityDpi divided by the 160 dpi baseline and truncates, e.g. 48 dp on a 480 dpi
     * screen gives 48 * 3 = 144 px.
     */
    private static int convertDpToPixel(float dp, Context context){
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns null when the per-source config has no "beacon" map, so no watch context is attached
     * even if the source lists one. Otherwise the beacon map is copied into a hash map and the
     * parsed watch-context list is added under "watchContext".
     */
    @Nullable
    private static Map<String, Object> parseBeacon(ReadableMap sourceMap, @Nullable ReadableMap configMap) {
        ReadableMap beaconMap = ReadableMapUtils.getMap(configMap, "beacon");
        if (beaconMap == null) return null;

        HashMap<String, Object> data = beaconMap.toHashMap();
        List<BeaconWatchContext> watchContext = parseWatchContext(sourceMap);
        if (watchContext != null) {
            data.put("watchContext", watchContext);
        }
        return data;
    }

    /**
     * Reads the source's "watchContext" array and skips entries that lack an id or a type. The
     * list can therefore be empty, but it is null only when the array is missing.
     */
    @Nullable
    private static List<BeaconWatchContext> parseWatchContext(ReadableMap sourceMap) {
        ReadableArray watchContextArray = ReadableMapUtils.getArray(sourceMap, "watchContext");
        if (watchContextArray == null) return null;

        List<BeaconWatchContext> list = new ArrayList<>();
        for (int i = 0, count = watchContextArray.size(); i < count; i++) {
            ReadableMap wcMap = watchContextArray.getMap(i);
            String id = ReadableMapUtils.getString(wcMap, "id");
            String type = ReadableMapUtils.getString(wcMap, "type");
            if (id != null && type != null) {
                list.add(new BeaconWatchContext(id, type));
            }
        }
        return list;
    }

    /**
     * Returns ProgramInfo.EMPTY instead of null, so callers can use its getters without checks.
     * Dates are read as doubles and cast to long, which drops any fraction.
     */
    public static ProgramInfo parseNowPlaying(@Nullable ReadableMap nowPlaying) {
        if (nowPlaying == null) {
            return ProgramInfo.EMPTY;
        }
        String title = ReadableMapUtils.getString(nowPlaying, "title");
        long startDate = (long) ReadableMapUtils.getDouble(nowPlaying, "startDate");
        long endDate = (long) ReadableMapUtils.getDouble(nowPlaying, "endDate");
        String channelLogoUrl = ReadableMapUtils.getString(nowPlaying, "channelLogoUrl");

        return new ProgramInfo(title, startDate, endDate, channelLogoUrl);
    }

    /**
     * The top-level "adTagUrl" seeds the CSAI value. Without an "ads" map, that value is
     * normalized and returned with no SSAI. Otherwise the "adUnits" entries are applied in order,
     * so a later CSAI unit of the same format replaces an earlier one. SSAI units count only when
     * their provider equals "VELNODEX", ignoring case.
     */
    public static Pair<ImaCsaiProperties, YoSsaiProperties> parseAdUnitsV2(final boolean isLiveType, @Nullable ReadableMap sourceMap) {
        final ImaCsaiProperties csaiFallback = ImaCsaiProperties.from(ReadableMapUtils.getString(sourceMap, "adTagUrl"));

        final ReadableMap adsMap = ReadableMapUtils.getMap(sourceMap, "ads");
        if (adsMap == null) {
            return Pair.create(csaiFallback.normalize(), null);
        }

        // Live content uses the DVR live type and on-demand uses VOD. The type is set on the
        // builder only when a matching SSAI unit is found.
        final YoSsaiProperties.YoVideoType yoVideoType = isLiveType ? YoSsaiProperties.YoVideoType.DVRLIVE : YoSsaiProperties.YoVideoType.VOD;

        YoSsaiProperties.Builder yoBuilder = new YoSsaiProperties.Builder();
        ImaCsaiProperties csaiProperties = csaiFallback;
        ReadableArray adUnits = ReadableMapUtils.getArray(adsMap, "adUnits");
        int count = adUnits == null ? 0 : adUnits.size();
        for (int i = 0; i < count; i++) {
            ReadableMap adUnit = adUnits.getMap(i);

            String insertionType = ReadableMapUtils.getString(adUnit, "insertionType");
            if ("CSAI".equalsIgnoreCase(insertionType)) {
                csaiProperties = parseImaCsaiProperties(csaiProperties, adUnit);

            } else if ("SSAI".equalsIgnoreCase(insertionType)) {
                if ("VELNODEX".equalsIgnoreCase(ReadableMapUtils.getString(adUnit, "adProvider"))) {
                    yoBuilder.setYoVideoType(yoVideoType);
                    parseYoSsaiProperties(yoBuilder, adUnit);
                }
            }
        }
        
        YoSsaiProperties ssaiProperties = yoBuilder.build();

        // When server-side ads were built, the client-side value is replaced by an empty CSAI
        // value, so the two kinds are never set up together. Otherwise the accumulated CSAI value
        // is used. Both paths are normalized.
        ImaCsaiProperties normalized = (ssaiProperties != null ? ImaCsaiProperties.from(null) : csaiProperties).normalize();
        return Pair.create(normalized, ssaiProperties);
    }

    /**
     * Returns a new value instead of changing the given one. PREROLL and VOD_VMAP replace the
     * pre-roll tag and keep the mid-roll tag and slate; MIDROLL replaces only the mid-roll tag.
     * Any other format, or a unit with an empty tag URL, returns the input unchanged.
     */
    private static ImaCsaiProperties parseImaCsaiProperties(ImaCsaiProperties csaiProperties, ReadableMap adUnit) {
        final String adFormat = ReadableMapUtils.getString(adUnit, "adFormat");

        if ("PREROLL".equalsIgnoreCase(adFormat)
                || "VOD_VMAP".equalsIgnoreCase(adFormat)) {

            final Uri uri = parseAdTagUrl(adUnit);
            if (uri != null) {
                csaiProperties = ImaCsaiProperties.from(uri, csaiProperties.midRollAdTagUri, csaiProperties.midRollSlateUri);
            }

        } else if ("MIDROLL".equalsIgnoreCase(adFormat)) {

            final Uri uri = parseAdTagUrl(adUnit);
            if (uri != null) {
                csaiProperties = ImaCsaiProperties.from(csaiProperties.preRollAdTagUri, uri, csaiProperties.midRollSlateUri);
            }
        }

        return csaiProperties;
    }

    /**
     * Null or empty URLs give null, which the caller takes as a signal to keep the earlier tag.
     */
    private static Uri parseAdTagUrl(ReadableMap adUnit) {
        String url = ReadableMapUtils.getString(adUnit, "adTagUrl");
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    /**
     * Adds each key/value pair from "adManifestParams" to the builder in array order. A missing or
     * empty array leaves the builder untouched.
     */
    private static void parseYoSsaiProperties(YoSsaiProperties.Builder builder, ReadableMap adUnit) {
        ReadableArray adManifestParams = ReadableMapUtils.getArray(adUnit, "adManifestParams");
        int size = adManifestParams == null ? 0 : adManifestParams.size();
        if (size == 0) {
            return;
        }

        for (int i = 0; i < size; i++) {
            ReadableMap map = adManifestParams.getMap(i);
            builder.addAdManifestParam(ReadableMapUtils.getString(map, "key"), ReadableMapUtils.getString(map, "value"));
        }
    }

    /**
     * Always returns a list, which is empty when the array is null. Positions arrive in seconds
     * and are scaled to milliseconds, then truncated, e.g. 12.5 becomes 12500.
     */
    public static List<Annotation> parseAnnotations(@Nullable ReadableArray annotationsArray) {
        List<Annotation> annotations = new ArrayList<>();

        if (annotationsArray == null) {
            return annotations;
        }

        for (int i = 0; i < annotationsArray.size(); i++) {
            ReadableMap annotationMap = annotationsArray.getMap(i);

            String name = ReadableMapUtils.getString(annotationMap, "name");
            String thumbnail = ReadableMapUtils.getString(annotationMap, "thumbnail");
            long position = (long) (ReadableMapUtils.getDouble(annotationMap, "position")  * 1000);

            Annotation annotation = new Annotation.Builder()
                    .setPosition(position)
                    .setName(name)
                    .setThumbnailUrl(thumbnail)
                    .build();

            annotations.add(annotation);
        }
        return annotations;
    }

    /**
     * Returns null when the map or its "items" array is missing. Each item id is read as a number
     * and converted to a string through long, so 42.0 becomes "42" and not "42.0". The head index
     * falls back to -1 when not given.
     */
    @Nullable
    private static Playlist parsePlaylist(@Nullable ReadableMap playlistMap) {
        if (playlistMap == null) {
            return null;
        }

        ReadableArray items = ReadableMapUtils.getArray(playlistMap, "items");
        if (items == null) {
            return null;
        }

        List<PlaylistItem> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);
            long id = (long) ReadableMapUtils.getDouble(item, "id");
            String title = ReadableMapUtils.getString(item, "title");
            String thumbnailUrl = ReadableMapUtils.getString(item, "thumbnailUrl");
            String type = ReadableMapUtils.getString(item, "type");
            int resumePosition = ReadableMapUtils.getInt(item, "resumePosition");
            int duration = ReadableMapUtils.getInt(item, "duration");
            list.add(new PlaylistItem(String.valueOf(id), type, title, thumbnailUrl, resumePosition, duration));
        }

        int headIndex = ReadableMapUtils.getInt(playlistMap, "headIndex", -1);


        return new Playlist(headIndex, list);
    }

    /**
     * Both colours must be present or no theme is returned. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, and nothing here catches it, so that
     * exception propagates out of parseVideoData.
     */
    private static SourceProperties.Theme parseTheme(@Nullable ReadableMap themeMap) {
        if (themeMap == null) {
            return null;
        }

        ReadableMap colors = ReadableMapUtils.getMap(themeMap, "colors");
        if (colors == null) {
            return null;
        }
        String accentColor = ReadableMapUtils.getString(colors, "accentColor");
        String backgroundColor = ReadableMapUtils.getString(colors, "backgroundColor");
        if (accentColor == null || backgroundColor == null) {
            return null;
        }
        SourceProperties.Theme theme  = new SourceProperties.Theme();
        theme.accentColor = Color.parseColor(accentColor);
        theme.backgroundColor = Color.parseColor(backgroundColor);
        return theme;
    }

    @Nullable
    private static Map<String, String> parseTranslations(@Nullable ReadableMap translationsMap) {
        return toStringMap(translationsMap);
    }

    /**
     * Always returns a config object, even for a null map, so the button flags are never left
     * without a value.
     */
    private static SourceProperties.ButtonConfig parseButtonConfig(@Nullable ReadableMap buttonsMap) {
        SourceProperties.ButtonConfig config = new SourceProperties.ButtonConfig();
        config.showBack = ReadableMapUtils.getBoolean(buttonsMap, "back");
        config.showInfo = ReadableMapUtils.getBoolean(buttonsMap, "info");
        config.showFullScreen = ReadableMapUtils.getBoolean(buttonsMap, "fullscreen");
        config.showFavourite = ReadableMapUtils.getBoolean(buttonsMap, "favourite");
        config.showSettings = ReadableMapUtils.getBoolean(buttonsMap, "settings");
        config.showZoom = ReadableMapUtils.getBoolean(buttonsMap, "zoom");
        config.showShare = ReadableMapUtils.getBoolean(buttonsMap, "share");
        return config;
    }

    /**
     * Keeps only entries that have a URI and format "vtt", ignoring case. Duplicate languages are
     * dropped and the first wins; the LinkedHashMap keeps first-seen order, so the languages en,
     * fr, en give the first en track followed by fr.
     */
    @Nullable
    private static List<TextTrack> parseSubtitles(@Nullable ReadableArray subtitles) {
        if (subtitles == null) {
            return null;
        }

        List<TextTrack> list = new ArrayList<>();

        Map<String, TextTrack> subSet = new LinkedHashMap<>();
        for (int i = 0; i < subtitles.size(); i++) {
            ReadableMap subMap = subtitles.getMap(i);
            String format = ReadableMapUtils.getString(subMap, "format");
            String uri = ReadableMapUtils.getString(subMap, "uri");
            if (uri != null && "vtt".equalsIgnoreCase(format)) {
                String lang = ReadableMapUtils.getString(subMap, "language");
                if (subSet.get(lang) == null) {
                    Uri videoUri = Uri.parse(uri);
                    subSet.put(lang, new TextTrack(videoUri, null, lang));
                }
            }
        }

        for (String lang : subSet.keySet()) {
            list.add(subSet.get(lang));
        }

        return list;
    }

    /**
     * Returns null when the props are null or "config.overlayConfig" is missing. Components keep
     * their array order, and each one's "initialProps" map is converted to a Bundle.
     */
    public static OverlayConfig parseOverlayConfig(@Nullable ReadableMap props) {
        if (props == null) {
            return null;
        }
        ReadableMap configMap = ReadableMapUtils.getMap(props, "config");
        ReadableMap overlayConfigMap = ReadableMapUtils.getMap(configMap, "overlayConfig");

        if (overlayConfigMap == null) {
            return null;
        }

        String type = ReadableMapUtils.getString(overlayConfigMap, "type");
        String buttonIconUrl = ReadableMapUtils.getString(overlayConfigMap, "buttonIconUrl");

        List<OverlayConfig.Component> componentList = new ArrayList<>();

        ReadableArray components = ReadableMapUtils.getArray(overlayConfigMap, "components");
        if (components != null) {
            for (int i = 0; i < components.size(); i++) {
                ReadableMap component = components.getMap(i);
                String name = ReadableMapUtils.getString(component, "name");
                String componentType = ReadableMapUtils.getString(component, "type");
                ReadableMap initialProps = ReadableMapUtils.getMap(component, "initialProps");
                componentList.add(new OverlayConfig.Component(name, componentType, Arguments.toBundle(initialProps)));
            }
        }
        return new OverlayConfig(type, buttonIconUrl, componentList);
    }

    /**
     * A null map still gives a RealmConfig built with the builder's defaults. The PiP and
     * subtitle-saving flags come from "config", while the progress interval comes from "source"
     * and is converted from seconds to milliseconds, e.g. 5 becomes 5000.
     */
    public static RealmConfig parseRealmConfig(@Nullable ReadableMap dataMap) {
        if (dataMap == null) {
            return new RealmConfig.Builder().build();
        }
        ReadableMap configMap = ReadableMapUtils.getMap(dataMap, "config");
        ReadableMap sourceMap = ReadableMapUtils.getMap(dataMap, "source");

        boolean isPipEnabled = ReadableMapUtils.getBoolean(configMap, "isPipEnabled");
        boolean shouldSaveSubtitleSelection = ReadableMapUtils.getBoolean(configMap, "shouldSaveSubtitleSelection");
        long progressUpdateInterval = TimeUnit.SECONDS.toMillis(ReadableMapUtils.getInt(sourceMap, "progressUpdateInterval"));
        return new RealmConfig.Builder()
                .setPipEnabled(isPipEnabled)
                .setShouldSaveSubtitleSelection(shouldSaveSubtitleSelection)
                .setProgressUpdateInterval(progressUpdateInterval)
                .build();
    }

    /**
     * Returns null only when the source map is null. A missing selection gives HIGH, and any other
     * string goes through PlaybackQuality.from.
     */
    @Nullable
    public static PlaybackQuality parsePlaybackQuality(@Nullable ReadableMap sourceMap) {
        if (sourceMap == null) {
            return null;
        }
        final String playbackQuality = ReadableMapUtils.getString(sourceMap, "selectedPlaybackQuality");
        // Return HIGH (default quality) if playback quality is not available.
        return playbackQuality == null ? PlaybackQuality.HIGH : PlaybackQuality.from(playbackQuality);
    }

    /**
     * Only items with both an audio and a subtitle language are kept. A missing array, or one with
     * no complete item, gives null, so callers never receive an empty policy.
     */
    @Nullable
    public static TracksPolicy parseTracksPolicy(@Nullable ReadableMap tracksPolicyMap) {
        List<TracksPolicy.TrackPolicy> list = new ArrayList<>();

        ReadableArray items = ReadableMapUtils.getArray(tracksPolicyMap, "items");
        if (items == null) {
            return null;
        }

        for (int i = 0; i < items.size(); i++) {
            ReadableMap itemMap = items.getMap(i);

            final String preferredAudioLanguage = ReadableMapUtils.getString(itemMap, "audio");
            final String preferredSubtitleLanguage = ReadableMapUtils.getString(itemMap, "subtitle");

            if(preferredAudioLanguage != null && preferredSubtitleLanguage != null) {
                list.add(new TracksPolicy.TrackPolicy(preferredAudioLanguage, preferredSubtitleLanguage));
            }
        }

        return list.isEmpty() ? null : new TracksPolicy(list);
    }

    /**
     * Start and stop arrive in whole seconds and are multiplied by a long, so the milliseconds are
     * computed without int overflow, e.g. 90 becomes 90000. Entries whose type is not recognised
     * are dropped. A null array gives null, unlike parseAnnotations, which returns an empty list.
     */
    public static List<SkipMarker> parseSkipMarkers(@Nullable ReadableArray skipMarkersArray){
        if (skipMarkersArray == null) {
            return null;
        }

        List<SkipMarker> skipMarkerList = new ArrayList<>();

        for (int i = 0; i < skipMarkersArray.size(); i++) {
            ReadableMap skipMarker = skipMarkersArray.getMap(i);

            long startTime = ReadableMapUtils.getInt(skipMarker, "startTime") * 1000L;
            long stopTime = ReadableMapUtils.getInt(skipMarker, "stopTime") * 1000L;
            SkipMarker.Type markerType = parseSkipMarkerType(ReadableMapUtils.getString(skipMarker, "type"));

            if (markerType != null) {
                skipMarkerList.add(new SkipMarker(startTime, stopTime, markerType));
            }
        }

        return skipMarkerList;
    }

    /**
     * A missing or empty type defaults to INTRO. "skip_intro" and "skip_credits" match regardless
     * of case, and any other value returns null, which makes the caller drop the marker.
     */
    private static SkipMarker.Type parseSkipMarkerType(String type){
        if (type == null || type.isEmpty()) return SkipMarker.Type.INTRO;

        SkipMarker.Type markerType = null;

        switch (type.toLowerCase()) {
            case "skip_intro" :
                markerType = SkipMarker.Type.INTRO;
                break;
            case "skip_credits" :
                markerType = SkipMarker.Type.CREDITS;
                break;
        }
        return markerType;
    }

    /**
     * Returns null for a null or empty map, so callers never get an empty map. In parseVideoData
     * this means empty translations give no ad labels and an empty DRM map gives no action token.
     * Every value is read with getString.
     */
    public static Map<String, String> toStringMap(@Nullable ReadableMap data) {
        if (data == null) {
            return null;
        }

        ReadableMapKeySetIterator iterator = data.keySetIterator();
        if (!iterator.hasNextKey()) {
            return null;
        }

        Map<String, String> map = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            map.put(key, data.getString(key));
        }
        return map;
    }

    private static boolean startsWithValidScheme(String uri) {
        return uri.startsWith("http://")
                || uri.startsWith("https://")
                || uri.startsWith("content://")
                || uri.startsWith("file://")
                || uri.startsWith("asset://");
    }

    /**
     * Returns null for a missing map. A missing "start" or "end" becomes C.TIME_UNSET and present
     * values are rounded to the nearest whole number. "seekToStart" is true only when it is
     * present and set to true.
     */
    @Nullable
    static LimitedSeekRange generateRange(ReadableMap rangeMap) {
        return rangeMap != null
                ? LimitedSeekRange.from(
                        rangeMap.hasKey("start") ? Math.round(rangeMap.getDouble("start")) : C.TIME_UNSET,
                        rangeMap.hasKey("end") ? Math.round(rangeMap.getDouble("end")) : C.TIME_UNSET,
                        rangeMap.hasKey("seekToStart") && rangeMap.getBoolean("seekToStart")
                )
                : null;
    }
}
