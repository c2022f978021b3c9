/*
 * Realm-persisted record of one downloaded asset that also round-trips through JSON with Gson. The
 * download state, images and subtitles are stored as strings for Realm, while transient or ignored
 * fields cache their decoded forms. The state enum is parsed from its name, and the maps are
 * parsed from JSON on first access. The setters for state, images and subtitles update the stored
 * string and fill the cache together. toJson detaches managed objects from Realm before
 * serializing.
 */
package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AssetData extends RealmObject {

    @SerializedName("id")
    private String id;

    @SerializedName("offlineLicenseId")
    private String offlineLicense;

    @SerializedName("downloadId")
    private String downloadId;

    @SerializedName("downloadState")
    private String downloadState;

    @SerializedName("progress")
    private Double downloadProgress;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("quality")
    private String quality;

    @SerializedName("language")
    private String language;

    @SerializedName("localFileUri")
    private String localFileUri;

    @SerializedName("images")
    private String images;

    @SerializedName("subtitles")
    private String subtitles;

    @SerializedName("expiryDate")
    private Long expiryDate;

    @SerializedName("playTime")
    private Long playTime;

    @SerializedName("extraData")
    private String extraData;

    @Ignore
    private Map<String, String> imagesMap;

    @Ignore
    private Map<String, String> subtitlesMap;

    @Ignore
    private transient DownloadState downloadStateEnum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getLocalFileUri() {
        return localFileUri;
    }

    public void setLocalFileUri(String localFileUri) {
        this.localFileUri = localFileUri;
    }

    public Double getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(Double downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    // Use this method to get download state. DO NOT use the model property directly.
    public DownloadState getDownloadState() {
        // Parses lazily, so objects filled from JSON or Realm with only the string still work;
        // DownloadState.valueOf throws IllegalArgumentException if the stored text matches no
        // constant name.
        if (downloadStateEnum == null && this.downloadState != null) {
            downloadStateEnum = DownloadState.valueOf(this.downloadState);
        }

        return downloadStateEnum;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadStateEnum = downloadState;
        // Both forms are written together so the cached enum and the stored name agree after this
        // call; null clears both.
        this.downloadState = downloadState != null ? downloadState.name() : null;
    }

    public String getOfflineLicense() {
        return offlineLicense;
    }

    public void setOfflineLicense(String offlineLicense) {
        this.offlineLicense = offlineLicense;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setPlayTime(Long playTime) {
        this.playTime = playTime;
    }

    public Long getPlayTime() {
        return playTime;
    }

    public void setExtra(String extra) {
        this.extraData = extra;
    }

    public String getExtra() {
        return extraData;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getImages() {
        return this.images;
    }

    /**
     * Get the stored images JSON parsed as a map, cached after the first call
     *
     * @return Map of the images, or null if none are stored
     */
    public Map<String, String> getImagesMap() {
        // Decodes only when text is present and nothing is cached yet; later calls return the same
        // map object.
        if (this.images != null && imagesMap == null) {
            final Type mapType = new TypeToken<HashMap<String, String>>(){}.getType();
            imagesMap = new Gson().fromJson(this.images, mapType);
        }

        return this.imagesMap;
    }

    public void setImages(String images) {
        this.images = images;

        // This triggers conversion as well
        this.getImagesMap();
    }

    /**
     * Get the stored subtitles JSON parsed as a map, cached after the first call
     *
     * @return Map of the subtitles, or null if none are stored
     */
    public Map<String, String> getSubtitlesMap() {
        if (this.subtitles != null && subtitlesMap == null) {
            final Type mapType = new TypeToken<HashMap<String, String>>(){}.getType();
            subtitlesMap = new Gson().fromJson(this.subtitles, mapType);
        }

        return this.subtitlesMap;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;

        // This triggers conversion as well
        this.getSubtitlesMap();
    }

    /**
     * Converts the object to a json string
     * @return JSON string
     */
    public String toJson() {
        // Gson reads Java fields directly, so a Realm-managed instance is first copied into an
        // unmanaged object whose fields hold the data. The recursive call on that copy then takes
        // the Gson branch because the copy is not managed.
        if (this.isManaged()) {
            return this.getRealm().copyFromRealm(this).toJson();
        }

        return new Gson().toJson(this);
    }

    /**
     * Converts a json string to an AssetData instance
     * @param json string
     * @return AssetData instance
     */
    public static AssetData fromJson(String json) {
        // The returned instance is unmanaged, and its enum and map caches stay empty until their
        // getters run.
        return new Gson().fromJson(json, AssetData.class);
    }
}
