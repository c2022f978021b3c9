package com.alletec.doris.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;

import java.util.Locale;

/**
 * Compares and names languages given as ISO 639-1 or 639-2 codes, with or without a region.
 */
public class LocalizationService {

    private final Locale locale;

    public LocalizationService(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return true if both codes name the same language ("en", "eng" and "en-US" match)
     */
    public boolean isMatch(@Nullable String language, @Nullable String otherLanguage) {
        String normalized = normalize(language);
        return normalized != null && normalized.equals(normalize(otherLanguage));
    }

    /**
     * @param langCode        the language code
     * @param inServiceLocale true to name the language in this service's locale, false in its own
     * @return the name of the language, or null if it has none
     */
    @Nullable
    public String getLocalizedLanguageLabel(@Nullable String langCode, boolean inServiceLocale) {
        String normalized = normalize(langCode);
        if (normalized == null || C.LANGUAGE_UNDETERMINED.equals(normalized)) {
            return null;
        }
        Locale language = Locale.forLanguageTag(normalized);
        String label = language.getDisplayLanguage(inServiceLocale ? locale : language);
        return TextUtils.isEmpty(label) || label.equalsIgnoreCase(normalized) ? null : label;
    }

    /**
     * @return the language subtag, as ISO 639-1 where one exists, or null for no language
     */
    @Nullable
    static String normalize(@Nullable String language) {
        if (language == null || language.trim().isEmpty()) {
            return null;
        }
        String normalized = Util.normalizeLanguageCode(language.trim().replace('_', '-'));
        int separator = normalized.indexOf('-');
        return separator > 0 ? normalized.substring(0, separator) : normalized;
    }
}
