/*
 * Immutable value holder for one related video, built once and read through getters; no field is
 * checked or converted.
 */
package com.alletec.doris.custom.ui.entity.playlist;

/**
 * One video of a playlist. Resume position and duration are in seconds.
 */
public class PlaylistItem {

    private final String id;
    private final String type;
    private final String title;
    private final String imageUri;
    /**
     * In seconds, so a resume position of 90 is a player position of 90 000 ms.
     */
    private final int resumePosition;
    private final int duration;

    /**
     * Values are stored as given, so any string may be null and the two times are not checked
     * against each other.
     */
    public PlaylistItem(String id, String type, String title, String imageUri, int resumePosition, int duration) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.imageUri = imageUri;
        this.resumePosition = resumePosition;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUri() {
        return imageUri;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public int getDuration() {
        return duration;
    }
}
