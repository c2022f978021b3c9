/*
 * A React Native bridge module, exposed to JavaScript as "RNDiceShield", that forwards every call
 * to a shared DownloadProvider. The provider is obtained and its service started in the
 * constructor, so every @ReactMethod can use it at once. Most methods subscribe to the provider's
 * Rx result and then settle the JS Promise. They resolve with a JSON string, an array of JSON
 * strings, or null. They reject with the code from a DiceShieldError, or with a null code for any
 * other Throwable. Download and global events reach JS through EventEmitter while the two
 * subscriptions held in fields are active.
 */
package com.telrorix.shield;

import android.text.TextUtils;
import android.util.Log;

import com.telrorix.shield.downloads.DownloadProvider;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.VideoQuality;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;
import com.telrorix.shield.events.EventEmitter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RNDiceShieldModule extends ReactContextBaseJavaModule {

    /**
     * Name JavaScript uses to look up this module; getName returns it.
     */
    private static final String NAME = "RNDiceShield";
    /**
     * Live subscription to per-download updates. It is null while notifications are off, and
     * startDownloadsNotifications tests it so that repeated calls never stack a second listener.
     */
    private Disposable downloadsObservable;
    /**
     * Subscription to provider-wide events, guarded by the same null check so it is created at
     * most once.
     */
    private Disposable globalEventObservable;
    private DownloadProvider downloadProvider;

    public RNDiceShieldModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The provider is fetched with the application context through getInstance, so each module
        // instance talks to the same provider object.
        downloadProvider = DownloadProviderImpl.getInstance(getReactApplicationContext());
        // the DownloadService resumes the download manager, which media3 creates paused
        downloadProvider.startService();
    }

    @ReactMethod
    public void setup(String apiUrl, String apiRealm, String apiKey, String deviceId, ReadableMap headers) {
        // A null headers map becomes an empty map here rather than reaching the provider as null.
        downloadProvider.setup(apiUrl, apiRealm, apiKey, deviceId, convertToHashMap(headers));
    }

    @ReactMethod
    public void reset() {
        downloadProvider.reset();
    }

    @ReactMethod
    public void setToken(String token) {
        // The expiry callback sends a "tokenExpired" event that carries the same token string set
        // here, so JS can tell which token ran out.
        downloadProvider.setToken(token, () -> new EventEmitter().dispatch(getReactApplicationContext(), "tokenExpired", token));
    }

    @ReactMethod
    public void setWiFiOnlyDownloads(Boolean wiFiOnlyDownloads) {
        this.downloadProvider.setWiFiOnlyDownloads(wiFiOnlyDownloads);
    }

    @ReactMethod
    public void setHeaders(ReadableMap headers) {
        downloadProvider.setHeaders(convertToHashMap(headers));
    }

    @ReactMethod
    public void addHeaders(ReadableMap headers) {
        this.downloadProvider.addHeaders(convertToHashMap(headers));
    }

    @ReactMethod
    public void getDownload(String assetId, Promise promise) {
        // Resolves with the asset serialized by toJson; a failure is rejected with the
        // DiceShieldError code, or with a null code for other errors.
        this.downloadProvider.getDownload(assetId)
                .subscribe(assetData -> promise.resolve(assetData.toJson()),
                        err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void getDownloads(String status, Promise promise) {
        DownloadState state;
        // The match ignores case, so "downloaded" selects DOWNLOADED. Any unknown value, such as
        // "paused", falls through to NOT_DOWNLOADED.
        switch (status.toUpperCase()) {
            case "DOWNLOADING":
                state = DownloadState.DOWNLOADING;
                break;
            case "DOWNLOADED":
                state = DownloadState.DOWNLOADED;
                break;
            case "NOT_DOWNLOADED":
            default:
                state = DownloadState.NOT_DOWNLOADED;
        }
        this.downloadProvider.getDownloads(state)
                .subscribe(assetDataList -> {
                    // Each asset is pushed as a JSON string, not a map, so JS receives an array of
                    // strings to parse.
                    WritableArray a = Arguments.createArray();
                    for (AssetData assetData : assetDataList)
                        a.pushString(assetData.toJson());
                    promise.resolve(a);
                }, err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void getAllDownloads(Promise promise) {
        this.downloadProvider.getAllDownloads()
                .subscribe(assetDataList -> {
                    WritableArray a = Arguments.createArray();
                    for (AssetData assetData : assetDataList) {
                        a.pushString(assetData.toJson());
                    }
                    promise.resolve(a);
                }, err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void startDownloadsNotifications() {
        // Only subscribes when no subscription is held, which makes a second start call a no-op
        // for this stream.
        if (downloadsObservable == null)
            downloadsObservable = downloadProvider.getDownloadsObservable()
                    .subscribe(info -> {
                        ReactApplicationContext context = getReactApplicationContext();
                        // Each update is sent as a "downloadUpdate" event with the info as JSON.
                        new EventEmitter().dispatch(context, "downloadUpdate", info.toJson());
                    });
        if (globalEventObservable == null)
            globalEventObservable = downloadProvider.getGlobalEventObservable()
                    .subscribe(event -> {
                        ReactApplicationContext context = getReactApplicationContext();
                        // Only PAUSED_DUE_TO_WIFI_ONLY is forwarded, as "downloadPaused"; every
                        // other global event is dropped.
                        if (DiceShieldError.DiceShieldCode.PAUSED_DUE_TO_WIFI_ONLY.equals(event)) {
                            new EventEmitter().dispatch(context, "downloadPaused", event);
                        }
                    });
    }

    @ReactMethod
    public void stopDownloadsNotifications() {
        if (downloadsObservable != null) {
            downloadsObservable.dispose();
        }
        // Clearing the field after dispose lets a later startDownloadsNotifications subscribe
        // again.
        downloadsObservable = null;
    }

    @ReactMethod
    public void addDownload(String assetId, String videoUrl, String quality, String language, String assetTitle, String assetMetadata, ReadableMap images, String httpDrmToken, Promise promise) {
        Map<String, String> assetImages = convertToHashMap(images);

        try {
            // VideoQuality.valueOf throws IllegalArgumentException for a name that matches no
            // constant, for example "ULTRA". The throw happens before any subscription, which is
            // why the call sits inside the try.
            this.downloadProvider.addDownload(
                    assetId,
                    VideoQuality.valueOf(quality),
                    new Locale(language),
                    assetTitle,
                    videoUrl,
                    assetMetadata,
                    assetImages,
                    httpDrmToken)
                    .subscribe(ok -> promise.resolve(null),
                            err -> promise.reject(getErrorCode(err), err));
        } catch (IllegalArgumentException ex) {
            // Rejected without a code, unlike the Rx error path.
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void updateExtraData(String assetId, String extraData, Promise promise) {
        this.downloadProvider.updateExtraData(assetId, extraData)
                .subscribe(ok -> promise.resolve(null),
                        err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void renewLicense(String assetId, Promise promise) {
        this.downloadProvider.renewLicense(assetId).subscribe(ok -> promise.resolve(null),
                err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void refreshExpiryDate(String assetId, Promise promise) {
        this.downloadProvider.refreshExpiryDate(assetId).subscribe(ok -> promise.resolve(null),
                err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void removeDownload(String assetId, Promise promise) {
        this.downloadProvider.removeDownload(assetId).subscribe(ok -> promise.resolve(null),
                err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void getOnlineActionToken(String vodId, String playbackUrl, String licenseServer, String croToken, String username, Promise promise) {
        // If any of the five arguments is null or "", the promise is rejected and no token is
        // built.
        if (TextUtils.isEmpty(vodId)
                || TextUtils.isEmpty(playbackUrl)
                || TextUtils.isEmpty(licenseServer)
                || TextUtils.isEmpty(croToken)
                || TextUtils.isEmpty(username)) {
            promise.reject(new Throwable("Parameters cannot be empty"));
            return;
        }

        // The token is built locally with the DRM scheme from Utils, with no provider call, so the
        // promise settles at once.
        ActionToken token = new ActionToken(vodId, playbackUrl, licenseServer, croToken, Utils.DRM_SCHEME);

        promise.resolve(token.toJson());
    }

    @ReactMethod
    public void getOfflineActionToken(String assetId, Promise promise) {
        // The offline token comes from the provider for an already stored asset and is resolved as
        // JSON.
        this.downloadProvider.getOfflineActionToken(assetId)
                .subscribe(token -> promise.resolve(token.toJson()),
                        err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void pauseDownload(final String assetId, Promise promise) {
        this.downloadProvider.pauseDownload(assetId)
                .subscribe(ok -> promise.resolve(null), err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void resumeDownload(String assetId, Promise promise) {
        this.downloadProvider.resumeDownload(assetId)
                .subscribe(ok -> promise.resolve(null), err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void pauseAllDownloads(Promise promise) {
        this.downloadProvider.pauseAllDownloads()
                .subscribe(ok -> promise.resolve(null), err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void resumeAllDownloads(Promise promise) {
        this.downloadProvider.resumeAllDownloads()
                .subscribe(ok -> promise.resolve(null), err -> promise.reject(getErrorCode(err), err));
    }

    @ReactMethod
    public void cancelAllDownloads(Promise promise) {
        this.downloadProvider.cancelAllDownloads()
                .subscribe(ok -> promise.resolve(null), err -> promise.reject(getErrorCode(err), err));
    }

    private static Map<String, String> convertToMap(ReadableMap map) {
        return convertToHashMap(map);
    }

    /**
     * Every value is turned into a string with toString. A JS number arrives from toHashMap as a
     * Double, so 5 becomes "5.0". A null value makes toString throw; the exception is logged and
     * the entries not yet copied are left out of the returned map.
     */
    private static HashMap<String, String> convertToHashMap(ReadableMap map) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (map != null) {
            try {
                HashMap<String, Object> hmObject = map.toHashMap();
                for (Map.Entry<String, Object> emObject : hmObject.entrySet()) {
                    hashMap.put(emObject.getKey(), emObject.getValue().toString());
                }
            } catch (Exception e) {
                Log.e(RNDiceShieldModule.class.getName(), e.getMessage(), e);
            }
        }
        return hashMap;
    }

    private static String getErrorCode(Throwable err) {
        // Yields the error's own code for DiceShieldError and null for anything else, which
        // Promise.reject accepts as an absent code.
        if (err instanceof DiceShieldError) {
            return ((DiceShieldError) err).getCode();
        }
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
