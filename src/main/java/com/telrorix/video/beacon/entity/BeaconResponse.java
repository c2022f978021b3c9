/*
 * Heartbeat reply read by Gson, giving the next interval, a status and a progress value.
 * setProgress returns this so calls can be chained, and mock builds a reply locally.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class BeaconResponse {
    @SerializedName("heartbeatInterval")
    private int heartbeatInterval;
    @SerializedName("status")
    private int status;
    @SerializedName("progress")
    private int progress;

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public BeaconResponse setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static BeaconResponse mock(int heartbeatInterval, int progress) {
        BeaconResponse response = new BeaconResponse();
        response.heartbeatInterval = heartbeatInterval;
        // A mocked reply always carries status -1, whatever the caller passes.
        response.status = -1;
        response.progress = progress;
        return response;
    }
}
