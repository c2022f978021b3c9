/*
 * Plain description of an asset to download, holding an id, url, title, extra data, image and
 * subtitle maps and an action token, convertible to and from JSON with Gson. Unlike AssetData, it
 * keeps images and subtitles as maps rather than as JSON text.
 */
package com.telrorix.shield.downloads.entity;

import com.telrorix.shield.drm.entity.ActionToken;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class AssetSpec {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("extraData")
    private String extraData;

    @SerializedName("images")
    private Map<String, String> images;

    @SerializedName("subtitles")
    private Map<String, String> subtitles;

    @SerializedName("actionToken")
    private ActionToken actionToken;

    /**
     * Parameter order is id, url, title, which differs from the field order; swapping url and
     * title still compiles because both are Strings.
     */
    public AssetSpec(String id, String url, String title, String extraData, Map<String, String> images, Map<String, String> subtitles, ActionToken token) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.extraData = extraData;
        // The given maps are stored by reference, so later changes by the caller show through the
        // getters and toJson.
        this.images = images;
        this.subtitles = subtitles;
        this.actionToken= token;
    }

    public String getUrl() { return url; }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getExtraData() {
        return extraData;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public Map<String, String> getSubtitles() {
        return subtitles;
    }

    public ActionToken getActionToken() {
        return actionToken;
    }

    /**
     * Converts the object to a json string
     * @return JSON string
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Converts a json string to an AssetSpec instance
     * @param json string
     * @return AssetSpec instance
     */
    public static AssetSpec fromJson(String json) {
        return new Gson().fromJson(json, AssetSpec.class);
    }
}
