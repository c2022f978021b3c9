package com.alletec.doris.entity;

import androidx.media3.common.C;

import java.util.Objects;

/**
 * Represents an audio or subtitle track of media.
 */
public class Track {
    private final int trackType;
    private final String name;
    private final String language;
    private boolean isSelected;
    private boolean isOff;

    public Track(int trackType, String name, String language, boolean isSelected, boolean isOff) {
        this.trackType = trackType;
        this.name = name;
        this.language = language;
        this.isSelected = isSelected;
        this.isOff = isOff;
    }

    public Track(int trackType, String name, String language, boolean isSelected) {
        this(trackType, name, language, isSelected, false);
    }

    /**
     * Returns the type of the track, one of {@link C#TRACK_TYPE_AUDIO} or
     * {@link C#TRACK_TYPE_TEXT}.
     */
    public int getTrackType() {
        return trackType;
    }

    /**
     * Returns the name of the track.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the language of the track.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Returns whether the track is currently selected.
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Sets whether the track is currently selected.
     * @param selected Whether the track is currently selected.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isOff() {
        return isOff;
    }

    public boolean isAudio() {
        return trackType == C.TRACK_TYPE_AUDIO;
    }

    public boolean isSubtitle() {
        return trackType == C.TRACK_TYPE_TEXT;
    }

    @Override
    public String toString() {
        return "Track{" +
          "trackType=" + trackType +
          ", name='" + name + '\'' +
          ", language='" + language + '\'' +
          ", isSelected=" + isSelected +
          '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Track track = (Track) o;
        return trackType == track.trackType &&
          Objects.equals(name, track.name) &&
          Objects.equals(language, track.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trackType, name, language);
    }
}
