package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BeaconRequestBody {
    public static final int ACTION_VOD = 2;
    public static final int ACTION_LIVE = 3;

    @SerializedName("action")
    private int action;
    @SerializedName("startedAt")
    private long startedAt;
    @SerializedName("progress")
    private Integer progressSeconds;
    @SerializedName("video")
    private int videoId;
    @SerializedName("cid")
    private String cid;
    @SerializedName("nature")
    private String nature;
    @SerializedName("ctx")
    private int ctx;
    @SerializedName("watchContext")
    private List<BeaconWatchContext> watchContext;

    /**
     * @param action beacon action, {@link #ACTION_VOD} or {@link #ACTION_LIVE}
     * @param startedAt start time of the beacon
     * @param videoId id of the video
     * @param cid can be null
     * @param progressSeconds the progress at the time of the beacon request
     */
    public BeaconRequestBody(
            int action,
            long startedAt,
            int videoId,
            String cid,
            Integer progressSeconds
    ) {
        this(action, startedAt, videoId, cid, progressSeconds, null);
    }

    /**
     * @param action beacon action, {@link #ACTION_VOD} or {@link #ACTION_LIVE}
     * @param startedAt start time of the beacon
     * @param videoId id of the video
     * @param cid can be null
     * @param progressSeconds the progress at the time of the beacon request
     * @param nature can be null
     */
    public BeaconRequestBody(
            int action,
            long startedAt,
            int videoId,
            String cid,
            Integer progressSeconds,
            String nature
    ) {
        this(action, startedAt, videoId, cid, progressSeconds, nature, null);
    }

    /**
     * @param action beacon action, {@link #ACTION_VOD} or {@link #ACTION_LIVE}
     * @param startedAt start time of the beacon
     * @param videoId id of the video
     * @param cid can be null
     * @param progressSeconds the progress at the time of the beacon request
     * @param nature can be null
     * @param watchContext provides further context of the watch
     */
    public BeaconRequestBody(
            int action,
            long startedAt,
            int videoId,
            String cid,
            Integer progressSeconds,
            String nature,
            List<BeaconWatchContext> watchContext
    ) {
        this.action = action;
        this.startedAt = startedAt;
        this.progressSeconds = progressSeconds;
        this.videoId = videoId;
        this.cid = cid;
        this.nature = nature;
        this.watchContext = watchContext;
    }

    /**
     * @param action beacon action, {@link #ACTION_VOD} or {@link #ACTION_LIVE}
     * @param startedAt start time of the beacon
     * @param videoId id of the video
     * @param cid can be null
     * @param progressSeconds the progress at the time of the beacon request
     * @param nature can be null
     * @param ctx another type of context in the request
     * @param watchContext provides further context of the watch
     */
    public BeaconRequestBody(
            int action,
            long startedAt,
            int videoId,
            String cid,
            Integer progressSeconds,
            String nature,
            int ctx,
            List<BeaconWatchContext> watchContext
    ) {
        this.action = action;
        this.startedAt = startedAt;
        this.progressSeconds = progressSeconds;
        this.videoId = videoId;
        this.cid = cid;
        this.nature = nature;
        this.ctx = ctx;
        this.watchContext = watchContext;
    }

    public int getProgress() {
        return progressSeconds == null ? -1 : progressSeconds;
    }

    @Override
    public String toString() {
        return "BeaconRequestBody{" +
                "action=" + action +
                ", startedAt=" + startedAt +
                ", videoId=" + videoId +
                ", cid='" + cid + '\'' +
                ", progressSeconds=" + progressSeconds +
                ", nature='" + nature + '\'' +
                ", ctx='" + ctx + '\'' +
                ", watchContext=" + watchContext +
                '}';
    }
}
