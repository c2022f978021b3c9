/*
 * Carries one download's status (asset id, progress, expiry, state) and converts it to and from
 * JSON with Gson under the keys id, progress, expiryDate and state, while the error is kept only
 * in memory.
 */
package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class DownloadUpdateInfo {

    @SerializedName("id")
    private String assetId;

    @SerializedName("progress")
    private Double progress;

    @SerializedName("expiryDate")
    private Long expiryDate;

    @SerializedName("state")
    private DownloadState state;

    /**
     * Being transient, Gson skips this field, so toJson never writes the error and fromJson leaves
     * it null.
     */
    private transient Throwable error;

    public DownloadUpdateInfo(String assetId, Double progress, DownloadState state) {
        // Passes null for expiry and error, so both getters return null for updates built this
        // way.
        this(assetId, progress, state, null, null);
    }

    public DownloadUpdateInfo(String assetId, Double progress, DownloadState state, Long expiry) {
        this(assetId, progress, state, expiry, null);
    }

    public DownloadUpdateInfo(String assetId, Double progress, DownloadState state, Long expiry, Throwable lastError) {
        this.assetId = assetId;
        this.progress = progress;
        this.state = state;
        this.expiryDate = expiry;
        this.error = lastError;
    }

    public String getAssetId() {
        return assetId;
    }

    public Double getProgress() {
        return progress;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public DownloadState getState() {
        return state;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Converts the object to a json string
     * @return JSON string
     */
    public String toJson() {
        // By Gson's default settings, null fields such as a missing expiryDate are left out of the
        // output.
        return new Gson().toJson(this);
    }

    /**
     * Converts a json string to a DownloadUpdateInfo instance
     * @param json string
     * @return DownloadUpdateInfo instance
     */
    public static DownloadUpdateInfo fromJson(String json) {
        // Keys absent from the JSON leave their boxed fields null.
        return new Gson().fromJson(json, DownloadUpdateInfo.class);
    }
}
