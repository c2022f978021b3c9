package com.alletec.doris.custom.ui.entity.watermark;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * An image laid over the video in one corner. Its size is a ratio of the player width or height.
 * It is read from the source metadata, key {@code watermark}: {@code url}, {@code dimension}
 * ("width"/"height"), {@code position} ("top_left", "top_right", "bottom_left", "bottom_right") and {@code sizeRatio}.
 */
public class Watermark {

    private final String url;
    private final Dimension dimension;
    private final Position position;
    private final float sizeRatio;

    public Watermark(String url, Dimension dimension, Position position, float sizeRatio) {
        this.url = url;
        this.dimension = dimension;
        this.position = position;
        this.sizeRatio = sizeRatio;
    }

    @Nullable
    public static Watermark fromMap(@Nullable Bundle metadata) {
        Bundle bundle = metadata != null ? metadata.getBundle("watermark") : null;
        if (bundle == null) {
            return null;
        }
        try {
            return new Watermark(
                    bundle.getString("url"),
                    Dimension.valueOf(bundle.getString("dimension", "width").toUpperCase(Locale.ROOT)),
                    Position.valueOf(bundle.getString("position", "top_right").toUpperCase(Locale.ROOT)),
                    (float) bundle.getDouble("sizeRatio", 0));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isValid(@Nullable Watermark watermark) {
        return watermark != null && watermark.url != null && !watermark.url.isEmpty()
                && watermark.dimension != null && watermark.position != null && watermark.sizeRatio > 0;
    }

    public String getUrl() {
        return url;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Position getPosition() {
        return position;
    }

    public float getSizeRatio() {
        return sizeRatio;
    }

    public enum Dimension {
        WIDTH,
        HEIGHT
    }

    public enum Position {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
}
