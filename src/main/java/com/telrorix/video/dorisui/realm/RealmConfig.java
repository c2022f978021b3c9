/*
 * Holds three player settings in an immutable object that can only be made through the nested
 * Builder: picture-in-picture, whether the subtitle selection is saved, and how often progress is
 * reported. A Builder with nothing set yields off, off and the default interval.
 */
package com.telrorix.video.dorisui.realm;

public class RealmConfig {
  public static final long DEFAULT_PROGRESS_UPDATE_INTERVAL_MS = 6000L; //6 seconds

  private final boolean pictureInPictureEnabled;
  private final boolean shouldSaveSubtitleSelection;
  private final long progressUpdateIntervalMs;

  /**
   * Values are copied when build() runs, so changing the Builder afterwards does not affect an
   * object already built.
   */
  private RealmConfig(Builder builder) {
    this.pictureInPictureEnabled = builder.pictureInPictureEnabled;
    this.shouldSaveSubtitleSelection = builder.shouldSaveSubtitleSelection;
    this.progressUpdateIntervalMs = builder.progressUpdateIntervalMs;
  }

  public boolean isPictureInPictureEnabled() {
    return pictureInPictureEnabled;
  }

  public boolean shouldSaveSubtitleSelection() {
    return shouldSaveSubtitleSelection;
  }

  public long getProgressUpdateIntervalMs() {
    // Zero or negative falls back to the default: an unset interval of 0, or -500, gives 6000,
    // while 3000 stays 3000.
    return progressUpdateIntervalMs <= 0 ? DEFAULT_PROGRESS_UPDATE_INTERVAL_MS : progressUpdateIntervalMs;
  }

  public static class Builder {
    private boolean pictureInPictureEnabled;
    private boolean shouldSaveSubtitleSelection;
    private long progressUpdateIntervalMs;

    public Builder setPipEnabled(boolean pictureInPictureEnabled) {
      this.pictureInPictureEnabled = pictureInPictureEnabled;
      return this;
    }

    public Builder setShouldSaveSubtitleSelection(boolean shouldSaveSubtitleSelection) {
      this.shouldSaveSubtitleSelection = shouldSaveSubtitleSelection;
      return this;
    }

    public Builder setProgressUpdateInterval(long progressUpdateIntervalMs) {
      this.progressUpdateIntervalMs = progressUpdateIntervalMs;
      return this;
    }

    public RealmConfig build() {
      return new RealmConfig(this);
    }
  }
}
