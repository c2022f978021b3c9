/*
 * JSON body for the token refresh POST, serialised by Gson as a single refreshToken field.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenBody {
    @SerializedName("refreshToken")
    private String refreshToken;

    public RefreshTokenBody(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
