/*
 * Keeps the last chosen audio and subtitle languages under two keys of an app-private
 * SharedPreferences file, behind one shared instance. The enabled flag lives only in memory and
 * starts false, so each new process reads and writes nothing until setEnabled(true). Values stored
 * earlier stay in the file meanwhile.
 */
package com.telrorix.video;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Remembers the audio and subtitle languages the user picked, so that the next video starts with them.
 * While disabled it stores nothing and remembers nothing.
 */
public class TrackPreferenceStorage {
    private static final String PREFERENCES = "doris_track_preferences";
    private static final String KEY_AUDIO = "audio_language";
    private static final String KEY_SUBTITLE = "subtitle_language";
    /** Stored as the subtitle language when the user turned subtitles off. */
    private static final String NO_SUBTITLE = "none";

    private static TrackPreferenceStorage instance;

    private final SharedPreferences preferences;
    private boolean enabled;

    private TrackPreferenceStorage(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static synchronized TrackPreferenceStorage getInstance(Context context) {
        if (instance == null) {
            instance = new TrackPreferenceStorage(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    public String getPreferredAudioLanguage() {
        return enabled ? preferences.getString(KEY_AUDIO, null) : null;
    }

    @Nullable
    public String getPreferredSubtitleLanguage() {
        return enabled ? preferences.getString(KEY_SUBTITLE, null) : null;
    }

    public boolean isNoSubtitlePreferred() {
        // Disabled storage returns null above, so this is false while disabled.
        return NO_SUBTITLE.equals(getPreferredSubtitleLanguage());
    }

    public void storePreferredAudioLanguage(String language) {
        // apply writes in the background, and a null language removes the key, as
        // SharedPreferences does for a null string.
        if (enabled) preferences.edit().putString(KEY_AUDIO, language).apply();
    }

    public void storePreferredSubtitleLanguage(String language) {
        if (enabled) preferences.edit().putString(KEY_SUBTITLE, language).apply();
    }
}
