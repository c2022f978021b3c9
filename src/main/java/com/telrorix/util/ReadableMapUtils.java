/*
 * Each public getter calls has before reading, so the map's own getter runs only on a value that
 * is present and not null. Otherwise the getters fall back: object getters to null, getBoolean to
 * false and getInt to 0 unless a default is given, and getDouble to 0. getDoubleOrNull keeps a
 * missing number apart from 0.
 */
package com.telrorix.util;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

/**
 * Null-safe reads of React Native maps: a null map, a missing key or a null value gives the default.
 */
public final class ReadableMapUtils {

    private ReadableMapUtils() {
    }

    private static boolean has(@Nullable ReadableMap map, String key) {
        // A key holding null still passes hasKey, so the type check is what sends it to the
        // default.
        return map != null && map.hasKey(key) && map.getType(key) != ReadableType.Null;
    }

    @Nullable
    public static ReadableMap getMap(@Nullable ReadableMap map, String key) {
        return has(map, key) ? map.getMap(key) : null;
    }

    @Nullable
    public static ReadableArray getArray(@Nullable ReadableMap map, String key) {
        return has(map, key) ? map.getArray(key) : null;
    }

    @Nullable
    public static String getString(@Nullable ReadableMap map, String key) {
        return has(map, key) ? map.getString(key) : null;
    }

    public static boolean getBoolean(@Nullable ReadableMap map, String key) {
        return getBoolean(map, key, false);
    }

    public static boolean getBoolean(@Nullable ReadableMap map, String key, boolean defaultValue) {
        return has(map, key) ? map.getBoolean(key) : defaultValue;
    }

    public static int getInt(@Nullable ReadableMap map, String key) {
        return getInt(map, key, 0);
    }

    public static int getInt(@Nullable ReadableMap map, String key, int defaultValue) {
        return has(map, key) ? map.getInt(key) : defaultValue;
    }

    public static double getDouble(@Nullable ReadableMap map, String key) {
        return has(map, key) ? map.getDouble(key) : 0;
    }

    @Nullable
    public static Double getDoubleOrNull(@Nullable ReadableMap map, String key) {
        // A key of another type still reaches map.getDouble; only null and a missing key give
        // null.
        return has(map, key) ? map.getDouble(key) : null;
    }
}
