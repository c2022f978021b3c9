/*
 * Immutable holders for ad-choice icon data: a VastIcon carries its size, position keywords,
 * timings and image URL, plus an optional ClickThrough and ClickFallbackImage. Each holder takes
 * all its values in the constructor and exposes them as public final fields. The static checks
 * accept null and report it as empty, so callers can test an icon before reading its fields.
 * DorisAdChoicesView relies on VastIcon.isEmpty to decide whether to show the icon at all.
 */
package com.alletec.doris.common.ad.sdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Advert class
 */
public final class Advert {

    /**
     * Information about the Ad
     */
    public static class VastIcon {
        /**
         * Raw icon size as given; DorisAdChoicesView scales the width by screen density and
         * derives the height from it.
         */
        public final int width;
        public final int height;
        /**
         * Position keywords read case-insensitively by DorisAdChoicesView ("left"/"right",
         * "top"/"bottom"); both must be non-null because that view lowercases them.
         */
        public final String xPosition;
        public final String yPosition;
        public final String altText;
        public final long durationMs;
        public final long offsetMs;
        public final String resourceUrl;
        public final ClickThrough clickThrough;
        public final ClickFallbackImage clickFallbackImage;

        public VastIcon(int width,
                        int height,
                        String xPosition,
                        String yPosition,
                        String altText,
                        long durationMs,
                        long offsetMs,
                        String resourceUrl,
                        ClickThrough clickThrough,
                        ClickFallbackImage clickFallbackImage) {
            this.width = width;
            this.height = height;
            this.xPosition = xPosition;
            this.yPosition = yPosition;
            this.altText = altText;
            this.durationMs = durationMs;
            this.offsetMs = offsetMs;
            this.resourceUrl = resourceUrl;
            this.clickThrough = clickThrough;
            this.clickFallbackImage = clickFallbackImage;
        }

        /**
         * Note: method determines if a fallback image should exist based on the click fallback itself.
         *
         * @param vastIcon an ad choice vast icon
         * @return determines if fallback is blank or not.
         */
        public static boolean isEmptyFallback(@Nullable VastIcon vastIcon) {
            // A null icon and an icon without a fallback both lead to the same blank result.
            ClickFallbackImage fallback = vastIcon == null ? null : vastIcon.clickFallbackImage;
            // Any side below 1 counts as blank, so a fallback of width 0 and height 20 makes this
            // return true.
            return fallback == null ||
                    fallback.width < 1 ||
                    fallback.height < 1;
        }

        /**
         * An icon is treated as empty when either side is zero or negative, which makes callers
         * hide it rather than lay out a view with no area.
         */
        public static boolean isEmpty(@Nullable VastIcon vastIcon) {
            return vastIcon == null || vastIcon.width < 1 || vastIcon.height < 1;
        }
    }

    /**
     * Ad click through
     */
    public static class ClickThrough {
        public final String clickThroughUrl;
        /**
         * The arrays are stored as passed in, so later changes to them by the caller show through
         * here.
         */
        public final String[] clickAnalyticUrls;
        public final String[] tapAnalyticUrls;

        public ClickThrough(
                String clickThroughUrl,
                String[] clickAnalyticUrls,
                String[] tapAnalyticUrls) {
            this.clickThroughUrl = clickThroughUrl;
            this.clickAnalyticUrls = clickAnalyticUrls;
            this.tapAnalyticUrls = tapAnalyticUrls;
        }

        /**
         * Both a null URL and a zero-length URL count as empty, since TextUtils.isEmpty covers
         * both.
         */
        public static boolean isEmpty(ClickThrough clickThrough) {
            return clickThrough == null || TextUtils.isEmpty(clickThrough.clickThroughUrl);
        }
    }

    /**
     * Ad click fallback image
     */
    public static class ClickFallbackImage {
        @NonNull
        public final String altText;
        @Nullable
        public final String resourceUrl;
        public final int height;
        public final int width;
        @Nullable
        public final String creativeType;

        /**
         * Width comes before height here, which is the reverse of the field declaration order.
         */
        public ClickFallbackImage(final int width, final int height, @NonNull final String altText, @Nullable final String creativeType, @Nullable final String resourceUrl) {
            this.width = width;
            this.height = height;
            this.altText = altText;
            this.creativeType = creativeType;
            this.resourceUrl = resourceUrl;
        }
    }

}
