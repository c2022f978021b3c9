/*
 * Reads and refreshes the beacon auth token kept in the shared key storage. Without forceRefresh
 * it only reads the stored token. With it, it reads four stored keys, calls the refresh endpoint
 * through Retrofit with Gson and RxJava 3, and saves the new token before emitting it. A missing
 * key fails the Observable with Storage's BeaconException before any request is made.
 */
package com.telrorix.video.beacon;

import android.content.Context;

import com.telrorix.video.beacon.api.AuthenticationAPI;
import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.StoreKeys;

import java.util.Arrays;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The user's auth token for beacon requests: the stored one, or a new one from the auth server's refresh call,
 * which is stored for the next requests.
 */
public class AuthenticationProvider {
    private final Storage storage;
    private final AuthenticationAPI api;

    public AuthenticationProvider(Context context, String authServiceUrl) {
        this.storage = new Storage(context);
        this.api = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(authServiceUrl + "/")
                .client(new OkHttpClient())
                .build()
                .create(AuthenticationAPI.class);
    }

    public Observable<String> getToken(boolean forceRefresh) {
        if (!forceRefresh) {
            return storage.getKeys(Arrays.asList(StoreKeys.authToken.name()))
                    .map(keys -> keys.get(StoreKeys.authToken.name()));
        }
        return storage.getKeys(Arrays.asList(StoreKeys.authToken.name(), StoreKeys.refresh.name(),
                        StoreKeys.realm.name(), StoreKeys.apiKey.name()))
                .flatMap(keys -> api.refreshToken("Bearer " + keys.get(StoreKeys.authToken.name()),
                        keys.get(StoreKeys.realm.name()), keys.get(StoreKeys.apiKey.name()), "dice",
                        new RefreshTokenBody(keys.get(StoreKeys.refresh.name()))))
                .map(response -> {
                    // Throwing here becomes an error of the Observable, and nothing is stored.
                    if (response.getToken() == null) {
                        throw new BeaconException("No token in the refresh answer");
                    }
                    storage.setKey(StoreKeys.authToken.name(), response.getToken());
                    return response.getToken();
                });
    }
}
