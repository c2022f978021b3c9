package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * Gives the seek preview image for a position.
 */
public interface PreviewProvider {

    /**
     * @param positionMs the position; for live, absolute (window start time plus position)
     * @return the image, or null if it is not (yet) available
     */
    @Nullable
    Bitmap getImage(long positionMs);

    /**
     * Stops loading and frees the images.
     */
    void close();
}
