/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.core.model;

/** Video-level customer data of a Mux view. */
public class CustomerVideoData {

  private String videoTitle;
  private String videoId;
  private String videoSeries;
  private Long videoDuration;
  private Boolean videoIsLive;
  private String videoStreamType;
  private String videoCdn;
  private String videoSourceUrl;

  public String getVideoTitle() {
    return videoTitle;
  }

  public void setVideoTitle(String videoTitle) {
    this.videoTitle = videoTitle;
  }

  public String getVideoId() {
    return videoId;
  }

  public void setVideoId(String videoId) {
    this.videoId = videoId;
  }

  public String getVideoSeries() {
    return videoSeries;
  }

  public void setVideoSeries(String videoSeries) {
    this.videoSeries = videoSeries;
  }

  public Long getVideoDuration() {
    return videoDuration;
  }

  public void setVideoDuration(Long videoDuration) {
    this.videoDuration = videoDuration;
  }

  public Boolean getVideoIsLive() {
    return videoIsLive;
  }

  public void setVideoIsLive(Boolean videoIsLive) {
    this.videoIsLive = videoIsLive;
  }

  public String getVideoStreamType() {
    return videoStreamType;
  }

  public void setVideoStreamType(String videoStreamType) {
    this.videoStreamType = videoStreamType;
  }

  public String getVideoCdn() {
    return videoCdn;
  }

  public void setVideoCdn(String videoCdn) {
    this.videoCdn = videoCdn;
  }

  public String getVideoSourceUrl() {
    return videoSourceUrl;
  }

  public void setVideoSourceUrl(String videoSourceUrl) {
    this.videoSourceUrl = videoSourceUrl;
  }
}
