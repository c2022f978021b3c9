package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Where the video is watched from (a rail, a page ...), sent with each heartbeat.
 */
public class BeaconWatchContext {
    @SerializedName("id")
    private final String id;
    @SerializedName("type")
    private final String type;

    public BeaconWatchContext(String id, String type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public String toString() {
        return "BeaconWatchContext{id='" + id + "', type='" + type + "'}";
    }
}
