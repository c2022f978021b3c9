package com.alletec.doris.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

import com.alletec.doris.entity.Track;

import java.util.List;

/**
 * Helpers for the audio and subtitle {@link Track} lists.
 */
public final class TrackUtils {

    private TrackUtils() {
    }

    /**
     * @return the language code of the group's first format (the UI names it), else its label, else its type
     */
    public static String getTrackName(TrackGroup group, int trackType) {
        Format format = group.getFormat(0);
        String language = LocalizationService.normalize(format.language);
        if (language != null && !C.LANGUAGE_UNDETERMINED.equals(language)) {
            return language;
        }
        if (!TextUtils.isEmpty(format.label)) {
            return format.label;
        }
        return trackType == C.TRACK_TYPE_TEXT ? "Subtitle" : "Audio";
    }

    /**
     * @return the normalised ISO 639 code of the language, or null for none
     */
    @Nullable
    public static String getFilterISOLanguageCode(@Nullable String language) {
        return LocalizationService.normalize(language);
    }

    /**
     * @return the selected track of that type, or null
     */
    @Nullable
    public static Track findSelectedTrack(@Nullable List<Track> tracks, int trackType) {
        if (tracks != null) {
            for (Track track : tracks) {
                if (track.getTrackType() == trackType && track.isSelected()) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * @return the first track of that type in that language, leaving out the "off" entry, or null
     */
    @Nullable
    public static Track findMatchingTrack(@Nullable List<Track> tracks, int trackType, @Nullable String language) {
        if (tracks != null) {
            for (Track track : tracks) {
                if (track.getTrackType() == trackType && !track.isOff() && isMatching(track, language)) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     * @return true if the track is in that language
     */
    public static boolean isMatching(@Nullable Track track, @Nullable String language) {
        if (track == null) {
            return false;
        }
        String trackLanguage = LocalizationService.normalize(track.getLanguage());
        return trackLanguage != null && trackLanguage.equals(LocalizationService.normalize(language));
    }

    /**
     * Marks the track selected and the other tracks of its type unselected.
     *
     * @return the list's instance of the track, or the track if the list has none
     */
    public static Track selectTrack(@Nullable List<Track> tracks, Track track) {
        Track selected = track;
        if (tracks != null) {
            for (Track item : tracks) {
                if (item.getTrackType() != track.getTrackType()) {
                    continue;
                }
                boolean isTrack = item.equals(track) && item.isOff() == track.isOff();
                item.setSelected(isTrack);
                if (isTrack) {
                    selected = item;
                }
            }
        }
        selected.setSelected(true);
        return selected;
    }

    /**
     * Selects the first subtitle track in that language.
     *
     * @return the selected track, or null if there is none
     */
    @Nullable
    public static Track selectMatchingSubtitleTrack(@Nullable List<Track> tracks, @Nullable String language) {
        return selectMatchingTrack(tracks, C.TRACK_TYPE_TEXT, language);
    }

    /**
     * Selects the first audio track in that language.
     *
     * @return the selected track, or null if there is none
     */
    @Nullable
    public static Track selectMatchingAudioTrack(@Nullable List<Track> tracks, @Nullable String language) {
        return selectMatchingTrack(tracks, C.TRACK_TYPE_AUDIO, language);
    }

    @Nullable
    private static Track selectMatchingTrack(@Nullable List<Track> tracks, int trackType, @Nullable String language) {
        Track track = findMatchingTrack(tracks, trackType, language);
        return track == null ? null : selectTrack(tracks, track);
    }
}
