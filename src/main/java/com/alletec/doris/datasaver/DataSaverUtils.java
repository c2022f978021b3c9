package com.alletec.doris.datasaver;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.annotation.Nullable;

public final class DataSaverUtils {

    private DataSaverUtils() {
    }

    /**
     * Whether the video bitrate is to be capped: always for {@link PlaybackQuality#LOW},
     * on a metered network for {@link PlaybackQuality#AUTO}, never otherwise.
     */
    public static boolean shouldCapBandwidth(Context context, @Nullable PlaybackQuality playbackQuality) {
        if (playbackQuality == PlaybackQuality.LOW) {
            return true;
        }
        if (playbackQuality == PlaybackQuality.AUTO && context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager != null && connectivityManager.isActiveNetworkMetered();
        }
        return false;
    }
}
