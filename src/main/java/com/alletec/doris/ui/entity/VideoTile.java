/*
 * Immutable holder for one video tile's display data (thumbnail URL, title, subtitle, duration)
 * plus a map describing a related video, handed to OnSelectionListener when a tile is selected.
 */
package com.alletec.doris.ui.entity;

import java.util.Map;

public class VideoTile {
    private final String thumbnailUrl;
    private final String title;
    private final String subtitle;
    private final long duration;
    /**
     * Stored as the caller's own map reference, not a copy, so later changes to that map show
     * through getRelatedVideo.
     */
    private final Map<String, Object> relatedVideo;

    public VideoTile(String thumbnailUrl, String title, String subtitle, long duration, Map<String, Object> relatedVideo) {
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.duration = duration;
        this.relatedVideo = relatedVideo;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, Object> getRelatedVideo() {
        return relatedVideo;
    }
}
