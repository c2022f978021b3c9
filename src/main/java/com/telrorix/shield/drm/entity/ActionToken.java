/*
 * Holds the DRM parameters for playing one piece of content and converts them to and from JSON
 * with Gson, using the key names in the SerializedName annotations. One constructor fills the
 * online-licensing fields: id, content URL, licensing server URL, token and scheme. The other
 * carries only a scheme and an offline license. checkIsValid requires every online field to be
 * non-empty, so a token built with the offline constructor never passes it.
 */
package com.telrorix.shield.drm.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ActionToken {

  @SerializedName("licensingServerUrl")
  private String licensingServerUrl;

  @SerializedName("id")
  private String id;

  @SerializedName("contentUrl")
  private String contentUrl;

  @SerializedName("croToken")
  private String croToken;

  @SerializedName("drmScheme")
  private String drmScheme;

  @SerializedName("offlineLicense")
  private String offlineLicense;

  public ActionToken(
          String id,
          String contentUrl,
          String licensingServerUrl,
          String croToken,
          String drmScheme
  ) {
    this.id = id;
    this.contentUrl = contentUrl;
    this.licensingServerUrl = licensingServerUrl;
    this.croToken = croToken;
    this.drmScheme = drmScheme;
  }

  /**
   * The online fields stay null here, so getId, getContentUrl, getLicensingServerUrl and
   * getCroToken return null.
   */
  public ActionToken(
          String drmScheme,
          String offlineLicense) {
    this.drmScheme = drmScheme;
    this.offlineLicense = offlineLicense;
  }

  public String getId() {
    return this.id;
  }

  public String getContentUrl() {
    return this.contentUrl;
  }

  public String getLicensingServerUrl() {
    return this.licensingServerUrl;
  }

  public String getCroToken() {
    return this.croToken;
  }

  public String getDrmScheme() {
    return this.drmScheme;
  }

  public String getOfflineLicense() {
    return this.offlineLicense;
  }


  public String toJson() {
    return new Gson().toJson(this);
  }

  /**
   * Keys absent from the input JSON leave the matching fields null, which checkIsValid then
   * rejects.
   */
  public static ActionToken fromJson(String json) {
    return new Gson().fromJson(json, ActionToken.class);
  }

  public boolean checkIsValid() {
    // TextUtils.isEmpty treats null and an empty string alike, and offlineLicense is not checked
    // at all.
    return !TextUtils.isEmpty(this.licensingServerUrl) &&
            !TextUtils.isEmpty(this.croToken) &&
            !TextUtils.isEmpty(this.drmScheme) &&
            !TextUtils.isEmpty(this.id) &&
            !TextUtils.isEmpty(this.contentUrl);
  }

}
