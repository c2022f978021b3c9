package com.alletec.doris.datasaver;

import androidx.annotation.Nullable;

/**
 * Playback quality chosen by the user: {@link #HIGH} plays the best quality, {@link #LOW} is the
 * data saver, {@link #AUTO} saves data on metered networks only.
 */
public enum PlaybackQuality {
    HIGH,
    LOW,
    AUTO;

    /**
     * @param value "high", "low" or "auto", in any case
     * @return the matching quality, or {@code null} for an unknown value
     */
    @Nullable
    public static PlaybackQuality from(@Nullable String value) {
        if (value != null) {
            for (PlaybackQuality quality : values()) {
                if (quality.name().equalsIgnoreCase(value.trim())) {
                    return quality;
                }
            }
        }
        return null;
    }
}
