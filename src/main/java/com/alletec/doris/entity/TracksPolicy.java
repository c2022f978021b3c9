package com.alletec.doris.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Rules "when the audio language is X, select the subtitle Y".
 */
public class TracksPolicy {
    private final List<TrackPolicy> items;

    public TracksPolicy(@Nullable List<TrackPolicy> items) {
        this.items = items == null ? Collections.emptyList() : Collections.unmodifiableList(items);
    }

    @NonNull
    public List<TrackPolicy> getItems() {
        return items;
    }

    public boolean hasPolicy() {
        return !items.isEmpty();
    }

    public static class TrackPolicy {
        private final String audio;
        private final String subtitle;

        public TrackPolicy(String audio, String subtitle) {
            this.audio = audio;
            this.subtitle = subtitle;
        }

        /** Audio language the rule applies to. */
        public String getAudio() {
            return audio;
        }

        /** Subtitle language to select with that audio. */
        public String getSubtitle() {
            return subtitle;
        }

        @Override
        public String toString() {
            return "TrackPolicy{audio='" + audio + "', subtitle='" + subtitle + "'}";
        }
    }
}
