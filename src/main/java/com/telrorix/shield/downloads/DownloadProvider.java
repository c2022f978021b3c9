/*
 * Public contract for offline downloads, made up of configuration (setup, token, headers),
 * per-asset and bulk commands, and queries. Commands return an Observable of Ok. Queries return an
 * Observable of AssetData, of lists of AssetData, of update info, of action tokens or of global
 * event strings. setup, reset, startService and the setters return nothing. A Callback given to
 * setToken is told when the token expires, and createHttpMediaDrmCallback builds a license
 * callback for a given license server.
 */
package com.telrorix.shield.downloads;

import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.drm.entity.ActionToken;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface DownloadProvider {

    interface Callback {
        void onTokenExpired();
    }

    void setup(String apiUrl, String apiRealm, String apiKey, String deviceId, Map<String, String> headers);

    void reset();

    Observable<Ok> updateExtraData(String assetId, String data);

    Observable<Ok> renewLicense(AssetSpec assetSpec);

    Observable<Ok> renewLicense(String assetId);

    Observable<Ok> refreshExpiryDate(String assetId);

    Observable<Ok> removeDownload(String assetId);

    /**
     * Takes the asset's fields one by one, while the overload below takes a single AssetSpec.
     */
    Observable<Ok> addDownload(String assetId, VideoQuality quality, Locale locale, String assetTitle, String assetUri, String assetExtra, Map<String, String> assetImages, String httpDrmToken);

    Observable<Ok> addDownload(AssetSpec assetSpec);

    Observable<AssetData> getDownload(String assetId);

    Observable<List<AssetData>> getAllDownloads();

    Observable<List<AssetData>> getDownloads(DownloadState state);

    Observable<DownloadUpdateInfo> getDownloadsObservable();

    Observable<ActionToken> getOfflineActionToken(String assetId);

    Observable<String> getGlobalEventObservable();

    Observable<Ok> pauseDownload(String assetId);

    Observable<Ok> resumeDownload(String assetId);

    Observable<Ok> pauseAllDownloads();

    Observable<Ok> resumeAllDownloads();

    Observable<Ok> cancelAllDownloads();
    void startService();

    void setWiFiOnlyDownloads(boolean wiFiOnlyDownloads);

    void setToken(String token, Callback callback);

    void setHeaders(Map<String, String> headers);

    void addHeaders(Map<String, String> headers);

    HttpMediaDrmCallback createHttpMediaDrmCallback(String licenseServer, TransferListener transferListener);
}
