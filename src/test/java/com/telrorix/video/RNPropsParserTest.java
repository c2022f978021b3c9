/*
 * Checks how RNPropsParser turns the React Native videoData map into SourceProperties. That map
 * holds a "source" map and a "config" map. The tests pin the defaults of a bare source, the unit
 * conversions, and the inputs that make the parser return null or drop entries. Each test builds
 * its input from JavaOnlyMap and JavaOnlyArray and passes it to parseVideoData,
 * parseOverlayConfig, parseRealmConfig or parseNowPlaying. Robolectric supplies the application
 * Context that parseVideoData takes.
 */
package com.telrorix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.marker.SkipMarker;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.YoSsaiProperties;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.telrorix.video.beacon.entity.BeaconWatchContext;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.realm.RealmConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The {@code videoData} prop read into the player's source properties: RNPropsParser's rules and defaults. */
@RunWith(RobolectricTestRunner.class)
public class RNPropsParserTest {
    /**
     * Robolectric's application context, handed to every parseVideoData call in this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts the two maps under the "source" and "config" keys, the shape parseVideoData reads. A
     * null config is stored as a null value, which the first test relies on.
     */
    private SourceProperties parse(JavaOnlyMap source, JavaOnlyMap config) {
        return RNPropsParser.parseVideoData(JavaOnlyMap.of("source", source, "config", config), context);
    }

    /**
     * The arguments are alternating keys and values. The uri is put after them, so each call gets
     * the same playable HLS uri and the config is empty; tests then vary only the other source
     * keys.
     */
    private SourceProperties parse(Object... sourceKeysAndValues) {
        JavaOnlyMap source = JavaOnlyMap.of(sourceKeysAndValues);
        source.putString("uri", "https://cdn.test/a.m3u8");
        return parse(source, new JavaOnlyMap());
    }

    @Test
    public void noPlayableUriMeansNoSource() {
        // Each of these is expected to yield null rather than a SourceProperties: no data, data
        // without a source, a source without a uri, and an rtmp uri.
        assertNull(RNPropsParser.parseVideoData(null, context));
        assertNull(RNPropsParser.parseVideoData(JavaOnlyMap.of("config", new JavaOnlyMap()), context));
        assertNull(parse(new JavaOnlyMap(), new JavaOnlyMap()));
        assertNull(parse(JavaOnlyMap.of("uri", "rtmp://cdn.test/a"), new JavaOnlyMap()));
        assertEquals("file:///data/a.mp4", parse(JavaOnlyMap.of("uri", "file:///data/a.mp4"), null).source.url);
    }

    @Test
    public void defaultsOfAMinimalSource() {
        // With nothing but a uri, the expected defaults are: resume -1 (no position), controls
        // shown, full volume, autoplay-next on, HIGH quality, and null for every optional feature.
        // The ad labels object is still built without any translations.
        SourceProperties props = parse();
        assertEquals(-1, props.source.resumePosition);
        assertTrue(props.source.hasControls);
        assertEquals(1f, props.source.audioVolume, 0f);
        assertTrue(props.source.isAutoPlayNextEnabled);
        assertEquals(PlaybackQuality.HIGH, props.source.playbackQuality);
        assertNull(props.source.imaCsai);
        assertNull(props.source.yossai);
        assertNull(props.source.actionToken);
        assertNull(props.source.beacon);
        assertNull(props.source.tracksPolicy);
        assertNull(props.metadata.playlist);
        assertFalse(props.metadata.hasClip);
        assertNotNull(props.source.adGlobalSettings.adLabels);
    }

    @Test
    public void resumePositionIsInSecondsForVodAndKeptForLive() {
        // A VOD resumePosition is read as seconds and stored in milliseconds, so 90.0 becomes 90
        // 000. Zero counts as no position and gives the same -1 as the default.
        assertEquals(90_000, parse("resumePosition", 90.0).source.resumePosition);
        assertEquals(-1, parse("resumePosition", 0.0).source.resumePosition);
        // For a LIVE source the value is only cast to long, not multiplied: 1 700 000 000 000.0
        // stays 1 700 000 000 000.
        SourceProperties live = parse("resumePosition", 1_700_000_000_000.0, "type", "LIVE");
        assertEquals(1_700_000_000_000L, live.source.resumePosition);
        assertTrue(live.source.isLive);
        // the resume-or-restart overlay: a delayed VOD start without a limited range
        assertTrue(parse("delay", 5.0).source.shouldShowResumeOverlay);
        // With the delay unchanged, either exclusion alone turns the overlay off: a LIVE type, or
        // any limitedSeekableRange map, even one holding only a start.
        assertFalse(parse("delay", 5.0, "type", "LIVE").source.shouldShowResumeOverlay);
        assertFalse(parse("delay", 5.0, "limitedSeekableRange", JavaOnlyMap.of("start", 1.0)).source.shouldShowResumeOverlay);
    }

    @Test
    public void adUnitsChooseClientOrServerSideAds() {
        // A top-level adTagUrl with no ads map becomes the pre-roll tag of client-side ads.
        assertEquals("https://ads.test/fallback",
                parse("adTagUrl", "https://ads.test/fallback").source.imaCsai.preRollAdTagUri.toString());

        // insertionType matches in either case ("CSAI" and "csai"). The VOD_VMAP format fills the
        // pre-roll slot and MIDROLL fills the mid-roll slot.
        JavaOnlyMap pre = JavaOnlyMap.of("insertionType", "CSAI", "adFormat", "VOD_VMAP", "adTagUrl", "https://ads.test/pre");
        JavaOnlyMap mid = JavaOnlyMap.of("insertionType", "csai", "adFormat", "MIDROLL", "adTagUrl", "https://ads.test/mid");
        SourceProperties csai = parse("ads", JavaOnlyMap.of("adUnits", JavaOnlyArray.of(pre, mid)));
        assertEquals("https://ads.test/pre", csai.source.imaCsai.preRollAdTagUri.toString());
        assertEquals("https://ads.test/mid", csai.source.imaCsai.midRollAdTagUri.toString());
        assertNull(csai.source.yossai);

        JavaOnlyMap velnodex = JavaOnlyMap.of("insertionType", "SSAI", "adProvider", "VELNODEX", "adManifestParams",
                JavaOnlyArray.of(JavaOnlyMap.of("key", "gdpr", "value", "1")));
        // The list mixes a CSAI unit with an SSAI unit, and the source type is LIVE. That
        // combination is expected to give the DVRLIVE video type and no client-side ads at all.
        SourceProperties ssai = parse("type", "LIVE", "ads", JavaOnlyMap.of("adUnits", JavaOnlyArray.of(pre, velnodex)));
        assertEquals(YoSsaiProperties.YoVideoType.DVRLIVE, ssai.source.yossai.getYoVideoType());
        assertEquals("https://s.test/x?gdpr=1", ssai.source.yossai.appendAdManifestParams("https://s.test/x"));
        assertNull(ssai.source.imaCsai); // server-side ads replace client-side ones
        // The same SSAI unit on a source without type LIVE gives the VOD video type.
        assertEquals(YoSsaiProperties.YoVideoType.VOD, parse("ads", JavaOnlyMap.of("adUnits",
                JavaOnlyArray.of(velnodex))).source.yossai.getYoVideoType());

        // An SSAI unit whose provider is not recognised yields no server-side properties.
        JavaOnlyMap other = JavaOnlyMap.of("insertionType", "SSAI", "adProvider", "OTHER");
        assertNull(parse("ads", JavaOnlyMap.of("adUnits", JavaOnlyArray.of(other))).source.yossai);
    }

    @Test
    public void drmBeaconAndSubtitles() {
        // Here "config" is a key inside the source map; it carries beacon and muxData and is
        // separate from the empty top-level config. Four subtitle entries are expected to yield
        // two: the first English vtt and the German vtt. The srt track and the repeated English
        // entry are left out.
        SourceProperties props = parse(
                "drm", JavaOnlyMap.of("licensingServerUrl", "https://lic.test", "croToken", "t"),
                "id", "55",
                "watchContext", JavaOnlyArray.of(JavaOnlyMap.of("id", "r1", "type", "RAIL"), JavaOnlyMap.of("type", "x")),
                "config", JavaOnlyMap.of("beacon", JavaOnlyMap.of("url", "https://b.test", "ctx", 3.0),
                        "muxData", JavaOnlyMap.of("envKey", "e")),
                "subtitles", JavaOnlyArray.of(
                        JavaOnlyMap.of("format", "vtt", "uri", "https://s.test/en.vtt", "language", "en"),
                        JavaOnlyMap.of("format", "VTT", "uri", "https://s.test/en2.vtt", "language", "en"),
                        JavaOnlyMap.of("format", "srt", "uri", "https://s.test/fr.srt", "language", "fr"),
                        JavaOnlyMap.of("format", "vtt", "uri", "https://s.test/de.vtt", "language", "de")));
        // A drm map with a licensing server url produces an action token carrying that url; an
        // empty drm map produces none.
        assertEquals("https://lic.test", props.source.actionToken.getLicensingServerUrl());
        assertNull(parse("drm", new JavaOnlyMap()).source.actionToken);
        // The beacon map keeps the url from source.config.beacon and gains a "watchContext" entry
        // holding parsed BeaconWatchContext objects.
        assertEquals("https://b.test", props.source.beacon.get("url"));
        @SuppressWarnings("unchecked")
        List<BeaconWatchContext> watchContext = (List<BeaconWatchContext>) props.source.beacon.get("watchContext");
        // Only the context entry with both id and type survives; the one without an id is dropped.
        assertEquals(1, watchContext.size());
        assertEquals("e", props.source.mux.get("envKey"));
        assertEquals(2, props.source.subtitles.size());
        assertEquals("https://s.test/en.vtt", props.source.subtitles.get(0).getUri().toString());
        assertEquals("de", props.source.subtitles.get(1).getIsoCode());
    }

    @Test
    public void configListsAndSettings() {
        // Every setting here comes from the top-level config map. Intervals and marker times are
        // in seconds, colours are hex strings and playlist ids are numbers.
        JavaOnlyMap config = JavaOnlyMap.of(
                "controls", false, "isMuted", true, "isAutoPlayNextEnabled", false,
                "seekForwardInterval", 15.0, "seekBackwardInterval", 5.0,
                "theme", JavaOnlyMap.of("colors", JavaOnlyMap.of("accentColor", "#FF0000", "backgroundColor", "#000000")),
                "translations", JavaOnlyMap.of("learnMore", "Mehr", "skipAd", "Weiter"),
                "buttons", JavaOnlyMap.of("share", true, "settings", true),
                "playlist", JavaOnlyMap.of("items", JavaOnlyArray.of(JavaOnlyMap.of("id", 12.0, "title", "Next",
                        "type", "VOD", "duration", 60.0))),
                "tracksPolicy", JavaOnlyMap.of("items", JavaOnlyArray.of(JavaOnlyMap.of("audio", "en", "subtitle", "de"),
                        JavaOnlyMap.of("audio", "fr"))),
                "skipMarkers", JavaOnlyArray.of(
                        JavaOnlyMap.of("startTime", 5.0, "stopTime", 30.0),
                        JavaOnlyMap.of("startTime", 100.0, "stopTime", 120.0, "type", "SKIP_CREDITS"),
                        JavaOnlyMap.of("startTime", 1.0, "stopTime", 2.0, "type", "recap")));
        // selectedPlaybackQuality sits in the source map, not the config; the lower-case "low"
        // still maps to LOW.
        SourceProperties props = parse(JavaOnlyMap.of("uri", "https://cdn.test/a.m3u8",
                "selectedPlaybackQuality", "low"), config);

        assertFalse(props.source.hasControls);
        // isMuted true is expressed as a volume of 0 rather than as a separate flag.
        assertEquals(0f, props.source.audioVolume, 0f);
        assertFalse(props.source.isAutoPlayNextEnabled);
        // Seek intervals are converted from seconds to milliseconds: 15.0 becomes 15 000 and 5.0
        // becomes 5 000.
        assertEquals(15_000, props.source.seekForwardIntervalMs);
        assertEquals(5_000, props.source.seekBackwardIntervalMs);
        assertEquals(PlaybackQuality.LOW, props.source.playbackQuality);
        // "#FF0000" is expected to parse to Color.RED, the opaque ARGB value 0xFFFF0000.
        assertEquals(Color.RED, props.theme.accentColor);
        assertEquals("Mehr", props.source.adGlobalSettings.adLabels.getLearnMoreLabel());
        // Only buttons named in the map are on; back is not listed, so it stays off.
        assertTrue(props.buttonConfig.showShare && props.buttonConfig.showSettings && !props.buttonConfig.showBack);
        // The numeric playlist id 12.0 becomes the string "12", with no decimal part.
        assertEquals("12", props.metadata.playlist.getData().get(0).getId());
        assertEquals(-1, props.metadata.playlist.getHeadIndex());
        // Of the two policy items, the one giving audio but no subtitle is dropped.
        assertEquals(1, props.source.tracksPolicy.getItems().size());
        // Three markers give two. One without a type becomes INTRO with 5.0 s stored as 5 000 ms,
        // SKIP_CREDITS maps to CREDITS, and the "recap" marker is dropped.
        assertEquals(2, props.metadata.skipMarkers.size());
        SkipMarker intro = props.metadata.skipMarkers.get(0);
        assertEquals(SkipMarker.Type.INTRO, intro.skipMarkerType);
        assertEquals(5_000, intro.startTimeMs);
        assertEquals(SkipMarker.Type.CREDITS, props.metadata.skipMarkers.get(1).skipMarkerType);
    }

    @Test
    public void overlayRealmAndNowPlaying() {
        // Without an overlayConfig key in config, parseOverlayConfig returns null.
        assertNull(RNPropsParser.parseOverlayConfig(JavaOnlyMap.of("config", new JavaOnlyMap())));
        // One map feeds three parsers: progressUpdateInterval for the realm, isPipEnabled for
        // picture-in-picture, and overlayConfig for the overlay components.
        JavaOnlyMap data = JavaOnlyMap.of("source", JavaOnlyMap.of("uri", "https://cdn.test/a.m3u8",
                "progressUpdateInterval", 2.0), "config", JavaOnlyMap.of("isPipEnabled", true,
                "overlayConfig", JavaOnlyMap.of("type", "full", "components", JavaOnlyArray.of(
                        JavaOnlyMap.of("name", "tvxray", "type", "full", "initialProps", JavaOnlyMap.of("c", "1"))))));
        OverlayConfig overlay = RNPropsParser.parseOverlayConfig(data);
        assertEquals("tvxray", overlay.getComponents().get(0).getName());
        // Read as video data, this map reports hasClip, whereas the minimal source in
        // defaultsOfAMinimalSource does not.
        assertTrue(RNPropsParser.parseVideoData(data, context).metadata.hasClip);

        RealmConfig realm = RNPropsParser.parseRealmConfig(data);
        // progressUpdateInterval is in seconds, so 2.0 becomes 2000 ms.
        assertEquals(2000, realm.getProgressUpdateIntervalMs());
        assertTrue(realm.isPictureInPictureEnabled());
        // Null data still yields a RealmConfig, carrying the default interval.
        assertEquals(RealmConfig.DEFAULT_PROGRESS_UPDATE_INTERVAL_MS,
                RNPropsParser.parseRealmConfig(null).getProgressUpdateIntervalMs());

        // Null input maps to the shared ProgramInfo.EMPTY value instead of null.
        assertEquals(ProgramInfo.EMPTY, RNPropsParser.parseNowPlaying(null));
        // startDate is passed through without unit conversion (10.0 becomes 10), and a missing
        // endDate reads as 0.
        ProgramInfo info = RNPropsParser.parseNowPlaying(JavaOnlyMap.of("title", "News", "startDate", 10.0));
        assertEquals("News", info.getTitle());
        assertEquals(10, info.getStartDate());
        assertEquals(0, info.getEndDate());
    }
}
