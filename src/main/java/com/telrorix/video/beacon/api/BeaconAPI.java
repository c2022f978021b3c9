/*
 * Declares the Retrofit heartbeat call: a PUT carrying a beacon request body and four identifying
 * headers, emitting a BeaconResponse as an RxJava Observable.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.BeaconResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;

public interface BeaconAPI {
    /**
     * The path "." is resolved against the base URL, so no path of its own is added.
     */
    @PUT(".")
    Observable<BeaconResponse> heartbeat(
            @Header("Authorization") String authToken,
            @Header("realm") String realm,
            @Header("x-api-key") String apiKey,
            @Header("app") String appName,
            @Body BeaconRequestBody body
    );
}
