/*
 * Holds the widget's translated strings, its layout direction and an optional language tag, all
 * built from the JavaScript map by fromMap. The tag is kept as a string and turned into a Locale
 * on each getLocale call, which falls back to the device default when no tag was given.
 */
package com.telrorix.widget.model;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Locale;

public class WidgetLocalization {
    private static final String KEY_RTL = "isRtl";
    private static final String KEY_LOCALE = "locale";

    private final HashMap<String, String> translation;
    private final boolean rtl;
    private final String locale;

    public WidgetLocalization(HashMap<String, String> translation, boolean rtl, String locale) {
        this.translation = translation;
        this.rtl = rtl;
        this.locale = locale;
    }

    public HashMap<String, String> getTranslation() {
        return translation;
    }

    public boolean isRtl() {
        return rtl;
    }

    public Locale getLocale() {
        return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale);
    }

    /**
     * Reads the JS map: every string entry is a translation (e.g. translation_title, translation_no_result),
     * "isRtl" gives the layout direction and "locale" the language tag used to format dates.
     */
    public static WidgetLocalization fromMap(ReadableMap map) {
        HashMap<String, String> translation = new HashMap<>();
        if (map == null) {
            return new WidgetLocalization(translation, false, null);
        }
        ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            // Only string values are kept, so "locale" lands in the translation map too, while
            // numbers, booleans and nested maps are skipped.
            if (map.getType(key) == ReadableType.String) {
                translation.put(key, map.getString(key));
            }
        }
        // Only a real boolean true counts: a missing key or the string "true" leaves the layout
        // left-to-right.
        boolean rtl = map.hasKey(KEY_RTL) && map.getType(KEY_RTL) == ReadableType.Boolean && map.getBoolean(KEY_RTL);
        // The tag is read from the translation map, so a non-string locale is ignored and the
        // device default applies.
        return new WidgetLocalization(translation, rtl, translation.get(KEY_LOCALE));
    }

    @Override
    public String toString() {
        return "WidgetLocalization{translation=" + translation + ", rtl=" + rtl + ", locale='" + locale + "'}";
    }
}
