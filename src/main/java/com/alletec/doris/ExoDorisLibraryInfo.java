package com.alletec.doris;

import androidx.media3.common.util.Log;

/** Information about the doris library. */
public final class ExoDorisLibraryInfo {

  private String version;

  /** The version of the ExoDoris library as an integer for easy numeric comparisons. */
  private int versionCode;

  public ExoDorisLibraryInfo() {
    try {
      this.version = "3.10.6";
      this.versionCode = 31006;
    } catch (Exception e) {
        Log.e(TAG, e.getMessage());
    }
  }

  public String getVersion() {
    return version;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public static final String TAG = "ExoDoris";

}
