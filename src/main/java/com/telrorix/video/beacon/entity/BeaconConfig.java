/*
 * Holds the beacon and auth URLs plus extra headers, read with Gson from a JSON string or from an
 * untyped map.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BeaconConfig {
    @SerializedName("url")
    private String url;
    @SerializedName("authUrl")
    private String authUrl;
    @SerializedName("headers")
    private Map<String, String> headers;

    public String getUrl() {
        return url;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Serialises the map to JSON and parses it back, so Gson binds the map's keys to the annotated
     * fields and ignores any other keys.
     */
    public static BeaconConfig fromMap(Map map) {
        return fromJson(new Gson().toJson(map));
    }

    public static BeaconConfig fromJson(String jsonConfig) {
        return new Gson().fromJson(jsonConfig, BeaconConfig.class);
    }
}
