/*
 * Declares a Retrofit endpoint that POSTs a refresh token with four identifying headers and emits
 * the refresh reply as an RxJava Observable.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.RefreshTokenResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthenticationAPI {

    /**
     * The leading slash makes the path absolute, so it replaces any path in the Retrofit base URL.
     */
    @POST("/api/v2/token/refresh")
    Observable<RefreshTokenResponse> refreshToken(
            @Header("Authorization") String authToken,
            @Header("realm") String realm,
            @Header("x-api-key") String apiKey,
            @Header("app") String appName,
            @Body RefreshTokenBody body
    );
}
