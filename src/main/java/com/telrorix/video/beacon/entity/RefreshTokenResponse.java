/*
 * Refresh reply read by Gson. getToken returns authorisationToken, which is null if the JSON omits
 * it.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenResponse {
    @SerializedName("authorisationToken")
    private String authorisationToken;

    public String getToken() {
        return authorisationToken;
    }
}
