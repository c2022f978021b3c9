/*
 * Carries the player UI's localisation, theme colours, right-to-left flag and loading view size.
 * UiTranslationViewModel resolves text in two steps, first the supplied map and then a built-in
 * English table. It names languages through LocalizationService in the app language.
 * UiThemeViewModel holds two colour ints.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import android.view.ViewGroup;

import com.alletec.doris.custom.utils.StringUtils;
import com.alletec.doris.util.LocalizationService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class UiViewModel {

    public final UiTranslationViewModel translation;
    public final UiThemeViewModel theme;
    public final boolean isRtl;
    public final int loadingViewSize;

    public UiViewModel(UiTranslationViewModel translation, UiThemeViewModel theme, boolean isRtl) {
        // Without an explicit size the loading view uses ViewGroup.LayoutParams.WRAP_CONTENT.
        this(translation, theme, isRtl, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public UiViewModel(UiTranslationViewModel translation, UiThemeViewModel theme, boolean isRtl, int loadingViewSize) {
        this.translation = translation;
        this.theme = theme;
        this.isRtl = isRtl;
        this.loadingViewSize = loadingViewSize;
    }

    public static class UiTranslationViewModel {

        private final Map<String, String> map;
        /**
         * Language used by getLangDisplayName. It stays "en" for the no-argument constructor and
         * when the two-argument constructor gets null.
         */
        private String appLanguageIso = "en";

        public UiTranslationViewModel() {
            this.map = new HashMap<>();
        }

        /**
         * The map is kept as given and may be null. In that case string skips it and goes straight
         * to the fallback table.
         */
        public UiTranslationViewModel(Map<String, String> map, String appLanguageIso) {
            this.map = map;
            this.appLanguageIso = appLanguageIso == null ? "en" : appLanguageIso;
        }

        /**
         * The constant names themselves are the lookup keys, so a supplied map must use keys such
         * as "skipIntro", and renaming a constant changes the key it looks up.
         */
        public enum StringId {
            resume,
            restart,
            watchingVideoOnAnotherDevice,
            youreNotAllowedVideoForbidden,
            forbiddenTerritoryMobile,
            pleaseTryAgainVideoError,
            errorLoadingVideo,
            tapToRetry,
            audio,
            subtitles,
            off,
            infoNotAvailable,
            settings,
            playbackRate,
            live,
            playbackQuality,
            qualityLow,
            qualityHigh,
            qualityAuto,
            seconds,
            playingLive,
            nowPlaying,
            skipIntro,
            skipCredits
        }

        /**
         * Covers twenty of the StringId constants. watchingVideoOnAnotherDevice,
         * youreNotAllowedVideoForbidden, forbiddenTerritoryMobile and pleaseTryAgainVideoError
         * have no entry, so string returns null for them unless the supplied map holds them.
         */
        private static final Map<String, String> fallbackTranslations = new HashMap<String, String>() {{
            put(StringId.infoNotAvailable.name(), "Unknown");
            put(StringId.resume.name(), "Resume");
            put(StringId.restart.name(), "Restart");
            put(StringId.errorLoadingVideo.name(), "Playback error");
            put(StringId.tapToRetry.name(), "Tap to retry");
            put(StringId.seconds.name(), "seconds");
            put(StringId.audio.name(), "Commentary");
            put(StringId.subtitles.name(), "Subtitles");
            put(StringId.settings.name(), "Settings");
            put(StringId.playbackRate.name(), "Playback speed");
            put(StringId.off.name(), "Off");
            put(StringId.live.name(), "Live");
            put(StringId.playbackQuality.name(), "Playback Quality");
            put(StringId.qualityHigh.name(), "High");
            put(StringId.qualityLow.name(), "Low");
            put(StringId.qualityAuto.name(), "Auto");
            put(StringId.playingLive.name(), "Playing Live");
            put(StringId.nowPlaying.name(), "Now Playing");
            put(StringId.skipIntro.name(), "Skip Intro");
            put(StringId.skipCredits.name(), "Skip Credit");
        }};

        public String string(StringId id) {
            return string(id.name());
        }

        /**
         * A non-null map value wins, even for ids that have a fallback. Otherwise the fallback
         * table is used, and a key missing from both yields null.
         */
        public String string(String key) {
            String res = null;
            if (map != null) {
                res = map.get(key);
            }
            if (res == null) {
                res = fallbackTranslations.get(key);
            }
            return res;
        }

        /**
         * A null code returns the infoNotAvailable text at once, which is "Unknown" unless the map
         * overrides it. Otherwise a LocalizationService is built for the app language on every
         * call. A non-null label is returned after StringUtils.capitalize, and a null label also
         * falls back to infoNotAvailable.
         */
        public String getLangDisplayName(String langCode) {
            if (langCode == null) {
                return string(StringId.infoNotAvailable);
            }

             Locale locale = new Locale(appLanguageIso);
             LocalizationService localizationService = new LocalizationService (locale);
             String res = localizationService.getLocalizedLanguageLabel(langCode, true);
             if (res != null) {
                 return StringUtils.capitalize(res);
             } else {
                 return string(StringId.infoNotAvailable);
             }
        }
    }

    public static class UiThemeViewModel {

        public final int accentColor;
        public final int backgroundColor;

        public UiThemeViewModel(int accentColor, int backgroundColor) {
            this.accentColor = accentColor;
            this.backgroundColor = backgroundColor;
        }

    }
}
