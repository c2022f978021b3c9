package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * One cue of a WebVTT thumbnail track: a time range and the part of an image that shows it.
 */
public class VttThumbnailCueInfo {
    public final long startTimeUs;
    public final long endTimeUs;
    /** The image as written in the cue, without the fragment. */
    public final String path;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    /** The cropped image, once loaded. */
    @Nullable
    public Bitmap bitmap;

    public VttThumbnailCueInfo(long startTimeUs, long endTimeUs, String path, int x, int y, int width, int height) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.path = path;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
