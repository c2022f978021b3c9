/*
 * Holds descriptive data for one piece of content (id, title, description, a bifs URL, a thumbnail
 * URL and a live flag) in public final fields set once by the constructor. The nested Builder
 * collects the same values through chained setters and hands them to that constructor in build(),
 * so callers set only the fields they know.
 */
package com.alletec.doris.sourceresolver;

public class ContentMetadata {

    public final String id;
    public final String title;
    public final String description;
    public final String bifsUrl;
    public final String thumbnailUrl;
    public final boolean isLive;

    public ContentMetadata(String id, String title, String description, String bifsUrl, String thumbnailUrl, boolean isLive) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.bifsUrl = bifsUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.isLive = isLive;
    }

    /**
     * Any setter left uncalled leaves its field null, or false for isLive, in the built object.
     */
    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String bifsUrl;
        private String thumbnailUrl;
        private boolean isLive;

        public ContentMetadata.Builder setId(String id) {
            this.id = id;
            return this;
        }

        public ContentMetadata.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ContentMetadata.Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ContentMetadata.Builder setBifsUrl(String bifsUrl) {
            this.bifsUrl = bifsUrl;
            return this;
        }

        public ContentMetadata.Builder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public ContentMetadata.Builder setIsLive(boolean isLive) {
            this.isLive = isLive;
            return this;
        }

        /**
         * Each call makes a new ContentMetadata from the current values, so later setter calls do
         * not change objects already built.
         */
        public ContentMetadata build() {
            return new ContentMetadata(id, title, description, bifsUrl, thumbnailUrl, isLive);
        }
    }
}
