package com.alletec.doris.custom.ui.entity.annotation;

import androidx.annotation.NonNull;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Annotation {
    /**
     * This enum used to figure out the type of the annotation.
     */
    public enum Type {
        /**
         * This type shows small rectangle.
         */
        RECTANGLE,
        /**
         * This type shows text view.
         */
        TEXT,
        /**
         * This type shows image view.
         */
        DRAWABLE
    }

    /**
     * This enum used to figure out the vertical position of the annotation.
     */
    public enum VerticalPosition {
        /**
         * Place annotation in the top of TimeBar.
         */
        TOP,
        /**
         * Place annotation in the center TimeBar.
         */
        CENTER,
        /**
         * Place annotation in the bottom of TimeBar.
         */
        BOTTOM
    }

    /**
     * This enum used to figure out the horizontal position of the annotation.
     */
    public enum HorizontalPosition {
        /**
         * Place annotation in the left side.
         */
        START,
        /**
         * Place annotation in the center horizontally.
         */
        CENTER,
        /**
         * Place annotation in the right side.
         */
        END
    }

    /**
     * The default annotation properties:
     * Type = RECTANGLE;
     * VerticalPosition = TOP;
     * HorizontalPosition = CENTER;
     * Position = 0;
     * MarginVerticalDp = 0;
     * ShowOnFullScreenOnly = false;
     * ScrubSticky = true;
     */
    private Type type = Type.RECTANGLE;
    private VerticalPosition verticalPosition = VerticalPosition.TOP;
    private HorizontalPosition horizontalPosition = HorizontalPosition.CENTER;
    private long position = 0;
    private float marginVerticalDp = 0;
    private boolean showOnFullScreenOnly = false;
    private boolean scrubSticky = true;
    private boolean clickable = false;
    private String name = null;
    private String thumbnailUrl = null;
    private float rectangleHeight = -1;
    private Integer drawableResId = null;
    private Float drawableSizeInDp = null;
    private String text = null;
    private Float textSizeSp = null;
    private Integer textColor = null;

    /**
     *
     * @return annotation type.
     */
    public Type getType() {
        return type;
    }

    /**
     * This method allow user to set annotation type also each type has different view.
     *
     * @param type set the type of the annotation.
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     *
     * @return Annotation vertical alignment.
     */
    public VerticalPosition getVerticalPosition() {
        return verticalPosition;
    }

    /**
     *
     * @param verticalPosition Set Annotation vertical alignment.
     */
    public void setVerticalPosition(VerticalPosition verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    /**
     *
     * @return Annotation horizontal alignment.
     */
    public HorizontalPosition getHorizontalPosition() {
        return horizontalPosition;
    }

    /**
     *
     * @param horizontalPosition Set Annotation horizontal alignment.
     */
    public void setHorizontalPosition(HorizontalPosition horizontalPosition) {
        this.horizontalPosition = horizontalPosition;
    }

    /**
     *
     * @return Annotation position in milliseconds.
     */
    public long getPosition() {
        return position;
    }

    /**
     *
     * @param position Set Annotation position in milliseconds.
     */
    public void setPosition(long position) {
        this.position = position;
    }

    /**
     *
     * @return Annotation vertical margin in dp.
     */
    public float getMarginVerticalDp() {
        return marginVerticalDp;
    }

    /**
     * This method allow use to set layout margin dp.
     *
     * @param marginVerticalDp: add margin to the layout vertically.
     */
    public void setMarginVerticalDp(float marginVerticalDp) {
        this.marginVerticalDp = marginVerticalDp;
    }

    /**
     *
     * @return true if annotation show on full screen mode only.
     */
    public boolean isShowOnFullScreenOnly() {
        return showOnFullScreenOnly;
    }

    /**
     * This method allow user to show annotation on full screen mode only.
     *
     * @param showOnFullScreenOnly: set false to show annotation all the time also set true to show annotation
     *                              at full screen mode only.
     */
    public void setShowOnFullScreenOnly(boolean showOnFullScreenOnly) {
        this.showOnFullScreenOnly = showOnFullScreenOnly;
    }

    /**
     *
     * @return true if annotation is sticky while scrubbing.
     */
    public boolean isScrubSticky() {
        return scrubSticky;
    }

    /**
     * This method allow user to set annotation sticky while scrubbing.
     * also it can remove from time bar while scrubbing or can stick with time bar.
     *
     * @param scrubSticky: set false to remove annotation while scrubbing also set to true to
     *                   make annotation sticky please
     *                   make sure show on full screen only is true,
     *                   because the scrub sticky is used on full screen mode only.
     */
    public void setScrubSticky(boolean scrubSticky) {
        this.scrubSticky = scrubSticky;
    }

    /**
     *
     * @return true if annotation is clickable.
     */
    public boolean isClickable() {
        return clickable;
    }
    /**
     * This method allow user to set click listener to the annotation.
     *
     * @param clickable: set false to disable click listener also set true to enable click listener.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     *
     * @return annotation name.
     */
    public String getName() {
        return name;
    }

    /**
     * This method allow user to set an annotation name.
     * This name used to get all annotation clicked based on there name.
     *
     * @param name: set annotation identifier.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return annotation thumbnail url.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * This method allow user to set annotation thumbnail url to configure the preview image view.
     * when user scrub the timeBar.
     *
     * @param thumbnailUrl: set preview thumbnail url
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     *
     * @return annotation rectangle height in dp.
     */
    public float getRectangleHeight() {
        return rectangleHeight;
    }

    /**
     *
     * @param rectangleHeight Set annotation height of type rectangle in dp.
     */
    public void setRectangleHeight(float rectangleHeight) {
        this.rectangleHeight = rectangleHeight;
    }

    /**
     *
     * @return drawable resource id.
     */
    public Integer getDrawableResId() {
        return drawableResId;
    }

    /**
     * This method allow user to set image layout drawable.
     * make sure type is {@link Annotation.Type#DRAWABLE} before call this method.
     *
     * @param drawableResId: pass image layout drawable.
     */
    public void setDrawableResId(Integer drawableResId) {
        this.drawableResId = drawableResId;
    }

    /**
     *
     * @return drawable resource size in dp.
     */
    public Float getDrawableSizeInDp() {
        return drawableSizeInDp;
    }

    /**
     * This method allow user to set custom height and width for annotation image,
     * make sure type is {@link Annotation.Type#DRAWABLE} before call this method.
     *
     * @param drawableSizeInDp: height and width of the drawable resource in
     *                        dp and equal values.
     */
    public void setDrawableSizeInDp(Float drawableSizeInDp) {
        this.drawableSizeInDp = drawableSizeInDp;
    }

    /**
     *
     * @return the text value for the text layout.
     */
    public String getText() {
        return text;
    }

    /**
     * @param text: set text for text layout.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     *
     * @return text size for text layout in sp.
     */
    public Float getTextSizeSp() {
        return textSizeSp;
    }

    /**
     * This method allow user to set Text layout text size.
     * make sure type is {@link Annotation.Type#TEXT} before call this method.
     *
     * @param textSizeSp: set text size for text layout in sp.
     */
    public void setTextSizeSp(Float textSizeSp) {
        this.textSizeSp = textSizeSp;
    }

    /**
     *
     * @return text color for text layout represented with an integer value.
     */
    public Integer getTextColor() {
        return textColor;
    }

    /**
     * This method allow user to set Text layout text color.
     * make sure type is {@link Annotation.Type#TEXT} before call this method.
     *
     * @param textColor: set text color for text layout represented with an integer value.
     */
    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    /**
     * Builder for {@link Annotation}
     */
    public static class Builder {

        private final Annotation annotation;

        /**
         * Initialize annotation with default values.
         */
        public Builder() {
            annotation = new Annotation();
        }

        /**
         * This method allow user to set annotation type also each type has different view.
         *
         * @param type set the type of the annotation.
         * @return Annotation.Builder
         */
        public Builder setType(Type type) {
            annotation.type = type;
            return this;
        }

        /**
         * This method is used to set the annotation position vertically.
         * ie. show annotation at the top of time bar or the bottom of the time bar and so on.
         *
         * @param position set the position of the annotation.
         * @return Annotation.Builder
         */
        public Builder setVerticalPosition(VerticalPosition position) {
            annotation.verticalPosition = position;
            return this;
        }

        /**
         * This method allow use to set annotation horizontal position,
         *
         * @param horizontalPosition set the horizontal position of the annotation.
         * @return Annotation.Builder
         */
        public Builder setHorizontalPosition(HorizontalPosition horizontalPosition) {
            annotation.horizontalPosition = horizontalPosition;
            return this;
        }

        /**
         * This method allow user to set the position where the annotation appear on the
         * TimeBar. is it appear at the beginning of the TimeBar ?, the center of the TimeBar ? or
         * the End of the TimeBar ? the default value is zero.
         *
         * @param position of the annotation on the TimeBar.
         * @return Annotation.Builder
         */
        public Builder setPosition(long position) {
            annotation.position = position;
            return this;
        }

        /**
         * This method allow use to set layout margin dp.
         * @see #setVerticalPosition(VerticalPosition)
         *
         * @param marginVerticalDp: add margin to the layout vertically.
         * @return Annotation.Builder
         */
        public Builder setMarginVerticalDp(float marginVerticalDp) {
            annotation.marginVerticalDp = marginVerticalDp;
            return this;
        }

        /**
         * This method allow user to show annotation on full screen mode only.
         *
         * @param showOnFullScreen: set false to show annotation all the time also set true to show
         *                          annotation
         *                          at full screen mode only.
         * @return Annotation.Builder
         */
        public Builder setShowOnFullScreenOnly(boolean showOnFullScreen) {
            annotation.showOnFullScreenOnly = showOnFullScreen;
            return this;
        }

        /**
         * This method allow user to set annotation sticky while scrubbing.
         * also it can remove from time bar while scrubbing or can stick with time bar.
         *
         * @param scrubSticky: set false to remove annotation while scrubbing also set to true to
         *                     make annotation sticky please
         *                     make sure show on full screen only is true,
         *                     because the scrub sticky is used on full screen mode only.
         * @return Annotation.Builder
         */
        public Builder setScrubSticky(boolean scrubSticky) {
        annotation.scrubSticky = scrubSticky;
        return this;
        }

        /**
         * This method allow user to set click listener to the annotation.
         *
         * @param clickable: set false to disable click listener also set true to enable click listener.
         * @return Annotation.Builder
         */
        public Builder setClickable(boolean clickable) {
            annotation.clickable = clickable;
            return this;
        }

        /**
         * This method allow user to set an annotation name.
         * This name used to get all annotation clicked based on there name.
         *
         * @param name: set annotation identifier.
         * @return Annotation.Builder
         */
        public Builder setName(String name) {
        annotation.name = name;
        return this;
        }

        /**
         * This method allow user to set annotation thumbnail url to configure the preview image view.
         * when user scrub the timeBar.
         *
         * @param thumbnailUrl: set preview thumbnail url
         * @return Annotation.Builder
         */
        public Builder setThumbnailUrl(String thumbnailUrl) {
        annotation.thumbnailUrl = thumbnailUrl;
        return this;
        }

        /**
         *
         *
         * @param rectangleHeight Set annotation height of type rectangle.
         * @return Annotation.Builder
         */
        public Builder setRectangleHeight(float rectangleHeight) {
            annotation.rectangleHeight = rectangleHeight;
            return this;
        }

        /**
         * This method allow user to set image layout drawable.
         * make sure type is {@link Annotation.Type#DRAWABLE} before call this method.
         *
         * @param drawableResId: image layout drawable.
         * @return Annotation.Builder
         */
        public Builder setDrawableResId(@NonNull Integer drawableResId) {
        annotation.drawableResId = drawableResId;
        return this;
        }

        /**
         * This method allow user to set custom height and width for annotation image
         * .
         * User have option to set the annotation size if he set with customize height and width
         * with the same value in dp any other value will ignored.
         * make sure type is {@link Annotation.Type#DRAWABLE} before call this method.
         *
         * @param drawableSizeInDp: height and width of the drawable resource in
         *                        dp and equal values.
         * @return Annotation.Builder
         */
        public Builder setDrawableSizeInDp(@NonNull Float drawableSizeInDp) {
        annotation.drawableSizeInDp = drawableSizeInDp;
        return this;
        }

        /**
         * This method allow user to set Text layout text.
         * make sure type is {@link Annotation.Type#TEXT} before call this method.
         *
         * @param text: text layout text.
         * @return Annotation.Builder
         */
        public Builder setText(@NonNull String text) {
        annotation.text = text;
        return this;
        }

        /**
         * This method allow user to set Text layout text size.
         * make sure type is {@link Annotation.Type#TEXT} before call this method.
         *
         * @param textSizeSp: text size for text layout in sp.
         * @return Annotation.Builder
         */
        public Builder setTextSizeSp(@NonNull Float textSizeSp) {
        annotation.textSizeSp = textSizeSp;
        return this;
        }

        /**
         * This method allow user to set Text layout text color.
         * make sure type is {@link Annotation.Type#TEXT} before call this method.
         *
         * @param textColor: text color for text layout represented with an integer value.
         * @return Annotation.Builder
         */
        public Builder setTextColor(@NonNull Integer textColor) {
          annotation.textColor = textColor;
        return this;
        }

        /**
         * Call to provide annotation object
         *
         * @return Annotation.
         */
        public Annotation build() {
            return annotation;
        }
    }
}
