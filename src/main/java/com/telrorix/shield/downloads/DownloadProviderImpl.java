/*
 * Manages offline DASH downloads protected by Widevine DRM. It asks a backend API over OkHttp to
 * turn a video id into a playback URL, license details and a tracking download id, then prepares
 * the manifest with a download helper. It fetches and stores an offline license, starts the
 * transfer through the base provider's commands, and saves images and subtitles beside the media.
 * Public operations return RxJava observables: data-manager and download-command work runs on the
 * main thread, and backend calls run on one single-thread scheduler. Requests stopped by an
 * expired token are parked and replayed from setToken, and progress and expiry changes reach
 * subscribers through a PublishSubject.
 */
package com.telrorix.shield.downloads;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.DownloadHelper;

import com.telrorix.shield.downloads.dash.DashManifestHelper;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.logging.LogQueueItem;
import com.telrorix.shield.downloads.logging.LogQueueManager;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the backend credentials, the in-flight and parked request state, and the session ids
 * shared by every download operation. The backend credentials must be set through setup and
 * setToken before any backend-bound call can succeed.
 */
public class DownloadProviderImpl extends AbstractDownloadProvider {

    /**
     * Access result parsed from the backend access-check response; accessCheck treats DENIED and
     * UNKNOWN alike, so only GRANTED lets a license renewal proceed.
     */
    private enum AccessLevel {
        DENIED,
        GRANTED,
        UNKNOWN;

        /**
         * Matches the exact constant name, so the comparison is case-sensitive: "GRANTED" maps to
         * GRANTED, while "granted", null, an empty string or any other text all fall through to
         * UNKNOWN.
         */
        static AccessLevel fromString(String accessLevel) {
            if (!TextUtils.isEmpty(accessLevel)) {
                for (AccessLevel level : values()) {
                    if (level.name().equals(accessLevel)) {
                        return level;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Pending request held while the token is invalid; it keeps the subscriber's emitter so a
     * later replay in setToken can complete it, or reset can fail it.
     */
    private abstract static class QueueItem<T> {
        final ObservableEmitter<T> emitter;

        QueueItem(ObservableEmitter<T> emitter) {
            this.emitter = emitter;
        }
    }

    /**
     * Parked license renewal, stored in renewLicenseQueue under the asset id and replayed through
     * accessCheck.
     */
    private static class LicenseQueueItem extends QueueItem<Ok> {
        final AssetSpec assetSpec;

        LicenseQueueItem(AssetSpec assetSpec, ObservableEmitter<Ok> emitter) {
            super(emitter);
            this.assetSpec = assetSpec;
        }
    }

    /**
     * Parked media-information request, stored in mediaInfoQueue under vodId with every argument
     * loadMediaInformation needs, including the session id picked on the first attempt, so a
     * replay sends the same request again.
     */
    private static class MediaInfoQueueItem extends QueueItem<MediaInformation> {
        final String vodId;
        final VideoQuality quality;
        final Locale language;
        final String subtitleFormat;
        final String sessionId;
        final String downloadId;

        MediaInfoQueueItem(String vodId, VideoQuality quality, Locale locale, String subtitleFormat,
                           String sessionId, String downloadId, ObservableEmitter<MediaInformation> emitter) {
            super(emitter);
            this.vodId = vodId;
            this.quality = quality;
            this.language = locale;
            this.subtitleFormat = subtitleFormat;
            this.sessionId = sessionId;
            this.downloadId = downloadId;
        }
    }

    /**
     * Outcome of one tracking POST from logDownloadRequest; callers branch on the exception type
     * to decide whether to queue the event for a later retry.
     */
    private static class LogDownloadResult {
        final boolean succeed;
        final Throwable exception;

        public LogDownloadResult(boolean succeed, Throwable exception) {
            this.succeed = succeed;
            this.exception = exception;
        }

        /**
         * The exception is null when the request was skipped because the token flag was false, so
         * callers see "Unknown" in that case.
         */
        public String getExceptionMessage() {
            if (exception != null) {
                return exception.getMessage();
            } else {
                return "Unknown";
            }
        }
    }

    private static final String TAG = DownloadProviderImpl.class.getSimpleName();

    /**
     * Persistent store of download records; findForId reloads its full list on every lookup.
     */
    private final AssetDataManager dataManager;
    /**
     * Built once without a transfer listener and shared by every manifest preparation in
     * internalAddDownload and internalRenewLicense.
     */
    private final DataSource.Factory dataSourceFactory;
    /**
     * Persistent queue of tracking events whose POST failed; setToken re-sends every stored event
     * with the new token.
     */
    private final LogQueueManager logQueueManager;

    /**
     * Process-wide instance, created lazily by getInstance from the first context passed in.
     */
    private static DownloadProvider INSTANCE;

    private String apiKey;
    private String apiRealm;
    private String apiToken;
    private String apiUrl;
    private String deviceId;
    /**
     * Set from the token's non-emptiness in setToken and cleared by fireTokenExpired after a 401
     * for the current token; accessCheck, loadMediaInformation and logDownloadRequest read it
     * before contacting the backend.
     */
    private boolean isTokenValid;
    private DownloadProvider.Callback tokenOutdatedCallback;

    // OkHttp client is thread safe, no need to synchronize
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Ids whose add is in progress; lockDownload and unlockDownload synchronize on this set, so a
     * second add for the same id fails with -101 until the first one ends.
     */
    private final Set<String> addDownloadQueue = new HashSet<>();
    /**
     * Keyed by asset id, so a second parked renewal for the same id replaces the earlier entry in
     * the map; each stream's doFinally removes its id when it ends.
     */
    final private Map<String, LicenseQueueItem> renewLicenseQueue = new ConcurrentHashMap<>();
    final private Map<String, MediaInfoQueueItem> mediaInfoQueue = new ConcurrentHashMap<>();
    /**
     * Hot subject for state, progress and expiry events; subscribers receive only events emitted
     * after they subscribe.
     */
    private final PublishSubject<DownloadUpdateInfo> updatesSubscriber = PublishSubject.create();
    /**
     * Broadcasts global event codes such as the Wi-Fi-only pause to getGlobalEventObservable
     * subscribers.
     */
    private final PublishSubject<String> globalEventSubscriber = PublishSubject.create();
    /**
     * One worker thread, so backend calls, parking of requests and queue replays run strictly one
     * after another in submission order, and a replay cannot interleave with a request that is
     * being parked.
     */
    private final Scheduler sequentialScheduler = Schedulers.from(Executors.newFixedThreadPool(1));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Custom headers sent on every backend request and every license request; setHeaders replaces
     * them all and addHeaders merges into them.
     */
    private final Map<String, String> headers = new ArrayMap<>(10);
    /**
     * Session UUID per id, guarded by synchronizing on the map itself in getSession and
     * clearSessions.
     */
    private final Map<String, String> sessionIDs = new HashMap<>();

    /**
     * Resolves the Application from an Application, Activity or Service directly; any other
     * context recurses on its application context, stopping when that returns the same object, in
     * which case the result is null.
     */
    private Application getApplication(Context context) {
        Application application = null;
        if (context instanceof Application) {
            application = (Application) context;
        } else if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        } else if (context instanceof Service) {
            application = ((Service) context).getApplication();
        } else if (context != null) {
            Context ctx = context.getApplicationContext();
            if (ctx != context) {
                application = getApplication(ctx);
            }
        }
        return application;
    }

    /**
     * When the app comes back from the background, sends DownloadService a refresh-foreground
     * request through lifecycle callbacks registered on the application.
     */
    private void startRefreshForeground(Application application) {
        AppForegroundHelper.ForegroundStateChangedListener listener =
                new AppForegroundHelper.ForegroundStateChangedListener() {
                    @Override
                    public void onAppBackFromBackground(Context context) {
                        DownloadService.sendRefreshForeground(context, DownloadService.class);
                    }
                };
        application.registerActivityLifecycleCallbacks(new AppForegroundHelper(listener));
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    static public DownloadProvider getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DownloadProviderImpl(context);
        }
        return INSTANCE;
    }

    /**
     * The foreground hook is installed only when an Application can be resolved from the context;
     * otherwise construction continues without it.
     */
    private DownloadProviderImpl(Context context) {
        super(context);
        dataManager = new AssetDataManager(context);
        dataSourceFactory = DlmWrapper.getInstance(context).buildDataSourceFactory(null);
        logQueueManager = new LogQueueManager(context);

        Application application = getApplication(context);
        if (application != null) {
            startRefreshForeground(application);
        }
    }

    @Override
    public void startService() {
        startDownloadService();
    }

    /**
     * A null headers map leaves the previously set headers untouched, while a non-null map
     * replaces them entirely.
     */
    @Override
    public void setup(String apiUrl, String apiRealm, String apiKey, String deviceId, Map<String, String> headers) {
        Log.d(TAG, "Download setup.");
        this.apiUrl = apiUrl;
        this.apiRealm = apiRealm;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        if (headers != null) {
            setHeaders(headers);
        }
    }

    /**
     * Clears the token first so no replay can start, then on the sequential thread fails every
     * parked request that is not yet disposed with -110. It clears all sessions once the queue
     * walk completes. The failed streams' doFinally hooks remove their entries from the queue
     * maps.
     */
    @Override
    public void reset() {
        setToken(null, null);
        DiceShieldError error = new DiceShieldError("-110", "The operation has been canceled.");

        Observable.just("")
                .observeOn(sequentialScheduler)
                .flatMap( v -> Observable.<QueueItem<?>>fromIterable(renewLicenseQueue.values())
                            .concatWith(Observable.fromIterable(mediaInfoQueue.values()))
                            .filter( r -> !r.emitter.isDisposed())
                            .map(item -> item.emitter)
                            .doOnNext( emitter -> emitter.onError(error)))
                .doOnComplete(this::clearSessions)
                .subscribe(
                        ok -> {},
                        error1 -> Log.d(TAG, "Error during queue restore", error1));
    }

    /**
     * Token, callback and validity are written together under the instance lock, the same lock
     * fireTokenExpired uses, so an expiry raised for an older token cannot invalidate a newly set
     * one. A null or empty token marks the token invalid and returns before any replay.
     */
    @Override
    public void setToken(String token, Callback callback) {
        boolean tokenValid;
        synchronized (this) {
            this.apiToken = token;
            this.tokenOutdatedCallback = callback;
            this.isTokenValid = !TextUtils.isEmpty(this.apiToken);
            tokenValid = this.isTokenValid;
        }

        if (!tokenValid) {
            return;
        }

        // Reruns each undisposed parked request with the new token in queue order. A rerun that
        // completes or fails finishes its original emitter, while a rerun that meets another 401
        // leaves the entry in its map for the next token.
        Observable.just("")
                .observeOn(sequentialScheduler)
                .flatMap( v -> Observable.<QueueItem<?>>fromIterable(renewLicenseQueue.values())
                        .concatWith(Observable.fromIterable(mediaInfoQueue.values()))
                        .filter( r -> !r.emitter.isDisposed())
                        .doOnNext( req -> {
                            if (req instanceof LicenseQueueItem) {
                                LicenseQueueItem licenseRequest = (LicenseQueueItem) req;
                                accessCheck(licenseRequest.assetSpec, licenseRequest.emitter);
                            } else if (req instanceof MediaInfoQueueItem) {
                                MediaInfoQueueItem mediaRequest = (MediaInfoQueueItem) req;
                                loadMediaInformation(
                                        mediaRequest.vodId,
                                        mediaRequest.quality,
                                        mediaRequest.language,
                                        mediaRequest.subtitleFormat,
                                        mediaRequest.sessionId,
                                        mediaRequest.downloadId,
                                        mediaRequest.emitter
                                );
                            }
                        }) )
                .subscribe(
                        ok -> {},
                        error -> Log.d(TAG, "Error during queue restore", error));

        // Re-sends each stored tracking event with the new token and removes it only when the POST
        // succeeds, so failures stay queued for the next setToken; every event maps to Ok, so one
        // failure does not stop the rest.
        Observable.just("")
                .observeOn(sequentialScheduler)
                .flatMap( v -> Observable.fromIterable(logQueueManager.getLogQueue().items)
                        .flatMap(item -> {
                            LogDownloadResult result = logDownloadRequest(token, item.downloadId, item.sessionId, item.action);
                            if (result.succeed) {
                                logQueueManager.remove(item);
                            }
                            Log.d(TAG, "Logging from log queue " + item.action + " for id: " + item.downloadId + " Succeed: " + result.succeed);
                            return Observable.just(new Ok());
                        }) )
                .subscribe(
                        ok -> {},
                        error -> Log.d(TAG, "Error during logging queue restore", error)
                );
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        this.headers.putAll(headers);
    }

    @Override
    public void addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    /**
     * Called by the base provider; publishes the Wi-Fi-only pause code on the global event stream.
     */
    @Override
    void handlePausedDueToWifiOnlyDownload() {
        if (globalEventSubscriber != null) {
            globalEventSubscriber.onNext(DiceShieldError.DiceShieldCode.PAUSED_DUE_TO_WIFI_ONLY);
        }
    }

    /**
     * Passes the flag to the base provider's capability setting, which checkDownloadCapabilities
     * and resumeAllDownloads consult.
     */
    @Override
    public void setWiFiOnlyDownloads(boolean onlyWiFiDownloads) {
        setDownloadCapabilities(onlyWiFiDownloads);
    }

    /**
     * Builds a DRM callback for the given license server whose key requests carry every custom
     * header; entries with null values are skipped.
     */
    @Override
    public HttpMediaDrmCallback createHttpMediaDrmCallback(String licenseServerUrl, TransferListener transferListener) {
        HttpDataSource.Factory licenseDataSourceFactory = DlmWrapper
                .getInstance(context)
                .buildHttpDataSourceFactory(transferListener);
        HttpMediaDrmCallback httpDrmCallback = new HttpMediaDrmCallback(licenseServerUrl, licenseDataSourceFactory);

        if (!headers.isEmpty()) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (value != null) {
                    httpDrmCallback.setKeyRequestProperty(key, value);
                }
            }
        }
        return httpDrmCallback;
    }

    /**
     * All three API values must be non-empty; deviceId is optional and only adds a header when
     * present.
     */
    private boolean hasApiParams() {
        return !TextUtils.isEmpty(apiUrl) && !TextUtils.isEmpty(apiRealm) && !TextUtils.isEmpty(apiKey);
    }

    private boolean hasToken() {
        return !TextUtils.isEmpty(apiToken);
    }

    /**
     * Called by the base provider on each state change. The record is updated first, and a storage
     * exception is only logged so subscribers still hear about the change. On DOWNLOADED the
     * completion is reported to the backend, and ERROR events also carry the throwable.
     */
    @Override
    void handleDownloadStateUpdate(String id, DownloadState downloadState, Double progress, Throwable throwable) {

        try {
            dataManager.updateProgress(id, progress, downloadState);
        } catch (Exception e) {
            Log.e(TAG, "updateProgress() ", e);
        }

        if (downloadState == DownloadState.DOWNLOADED) {
            AssetData assetData = findForId(id);
            if (assetData != null) {
                // Reuses the session stored by addDownload for this id; if none exists, for
                // example after reset cleared sessions, a fresh one is made and stored.
                String session = getSession(id, false);
                logDownloadAdd(assetData.getDownloadId(), session);
            }
        }

        if (updatesSubscriber != null) {
            if (downloadState == DownloadState.ERROR) {
                updatesSubscriber.onNext(new DownloadUpdateInfo(id, progress, downloadState, null, throwable));
            } else {
                updatesSubscriber.onNext(new DownloadUpdateInfo(id, progress, downloadState));
            }
        }
    }

    /**
     * getAll runs when this method is called, on the caller's thread, not at subscription;
     * subscribeOn only moves delivery of the already-built list.
     */
    @Override
    public Observable<List<AssetData>> getAllDownloads() {
        return Observable
                .just(dataManager.getAll(null, true))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The lookup is deferred to subscription on the main thread; an unknown id fails with -100.
     */
    @Override
    public Observable<AssetData> getDownload(String id) {
        return Observable.<AssetData>create( emitter -> {
            AssetData assetData = findForId(id);
            if (assetData != null) {
                emitter.onNext(assetData);
                emitter.onComplete();
            } else {
                emitter.onError(new DiceShieldError("-100",
                        "No download for id = " + id));
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * As with getAllDownloads, the filtered list is read eagerly at call time.
     */
    @Override
    public Observable<List<AssetData>> getDownloads(DownloadState downloadState) {
        return Observable
                .just(dataManager.getAll(Collections.singletonList(downloadState), true))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Adds a download by video id: validates settings and takes the per-id lock, asks the backend
     * for media information, builds an AssetSpec from it and hands it to internalAddDownload. The
     * session is always renewed here, so each add attempt is tracked under a new session id.
     */
    @Override
    public Observable<Ok> addDownload(
            final String vodId,
            final VideoQuality quality,
            final Locale language,
            String title,
            String assetUri, String extraData, Map<String, String> images, final String subtitleFormat) {

        final String sessionId = getSession(vodId, true);
        // One-element array so the lambda can record whether this call took the lock; doFinally
        // then unlocks only when it did, and a -101 failure cannot release another caller's lock.
        final boolean[] locked = {false};

        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                // check if no download with itemId
                .flatMap(v -> Observable.<Object>create(emitter -> {
                    // Each check emits its own error: -109 or -110 for missing API settings or
                    // token, -116 or -209 for Wi-Fi-only or paused downloads. Only when all pass
                    // does lockDownload emit Ok or a -101/-102 error.
                    if (checkApiParams(emitter)) {
                        if (checkDownloadCapabilities(emitter)) {
                            locked[0] = lockDownload(vodId, emitter);
                        }
                    }
                }))
                // request new download and it's action token from backend
                .flatMap(v -> internalGetMediaInformation(vodId, quality, language, subtitleFormat, sessionId, null))
                // add download
                .flatMap(mediaInfo -> {
                    // create new action token from response
                    ActionToken actionToken = null;
                    // An action token is built only when both the license server and croToken are
                    // non-empty; optString yields empty strings for missing fields. Without a
                    // token, startDownload skips the license step.
                    if (!TextUtils.isEmpty(mediaInfo.licenseServer) && !TextUtils.isEmpty(mediaInfo.croToken)) {
                        actionToken = new ActionToken(
                                mediaInfo.vodId,
                                mediaInfo.playbackUrl,
                                mediaInfo.licenseServer,
                                mediaInfo.croToken,
                                Utils.DRM_SCHEME);
                    }
                    // create spec from data
                    AssetSpec assetSpec = new AssetSpec(
                            mediaInfo.vodId,
                            mediaInfo.playbackUrl,
                            title, extraData, images, mediaInfo.subtitles,
                            actionToken);
                    // add new download
                    return internalAddDownload(assetSpec, quality, language, mediaInfo.getDownloadId());
                })
                // cleanup
                .doFinally(() -> {
                    // Runs on completion, error or disposal, so the lock taken above never
                    // outlives the pipeline.
                    if (locked[0]) {
                        unlockDownload(vodId);
                    }
                });
    }

    /**
     * Adds a download from a ready spec: no API-settings check and no media-information request.
     * If locking fails, the error stops the chain before internalAddDownload is subscribed, so its
     * unlock does not run for this id.
     */
    @Override
    public Observable<Ok> addDownload(AssetSpec assetSpec) {
        return Observable
                .just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(v -> Observable.<Object>create(emitter -> {
                    if (checkDownloadCapabilities(emitter)) {
                        lockDownload(assetSpec.getId(), emitter);
                    }
                }))
                .flatMap( v -> internalAddDownload(assetSpec, null, null, null));
    }

    /**
     * Prepares the manifest on the main thread, then startDownload stores the record, fetches the
     * license and starts the transfer. Images and subtitles are then saved on an IO thread, and
     * their local paths are recorded back on the main thread.
     */
    private Observable<Ok> internalAddDownload(AssetSpec assetSpec, VideoQuality quality, Locale language, String downloadId) {
        return Observable
                    .just("")
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap( v -> Observable.<DrmDashDownloadHelper>create( subscriber -> {
                        // Uri.parse does not validate, so a malformed URL surfaces later as a
                        // prepare error.
                        Uri mpdUri = Uri.parse(assetSpec.getUrl());
                        final DrmDashDownloadHelper dashDownloadHelper = new DrmDashDownloadHelper(
                                context,
                                mpdUri,
                                dataSourceFactory);
                        // Preparation reports asynchronously; the emitter completes from
                        // onPrepared or fails with the IOException from onPrepareError.
                        dashDownloadHelper.prepare(new DownloadHelper.Callback() {
                            @Override
                            public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
                                subscriber.onNext(dashDownloadHelper);
                                subscriber.onComplete();
                            }

                            @Override
                            public void onPrepareError(DownloadHelper helper, IOException e) {
                                subscriber.onError(e);
                            }
                        });
                    }).map( helper -> {
                                // A -104 from a failed license download is thrown here. Later, an
                                // image failure is thrown as -105 and aborts the chain, while
                                // subtitle failures yield an empty or partial map.
                                startDownload(assetSpec, quality, language, downloadId, helper);
                                return new Ok();
                            }))
                    .observeOn(Schedulers.io())
                    .flatMap(__ -> Observable.just(downloadImages(assetSpec.getId(), assetSpec.getImages())))
                    .flatMap(images -> Observable.just(downloadSubtitles(assetSpec.getId(), assetSpec.getSubtitles())).map(subtitle -> Pair.create(images, subtitle)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(pair -> {
                        // The saved image and subtitle paths are written to the record in one
                        // call, after both downloads finish.
                        dataManager.updateImagesAndSubtitles(assetSpec.getId(), pair.first, pair.second);
                        return new Ok();
                    })
                    .doOnError(throwable -> {
                        // Errors coded -102 or -101 keep the files; any other error deletes the
                        // image and subtitle paths derived from this spec before logging.
                        if (!DiceShieldError.isOfCodes(throwable, "-102", "-101")) {
                            Log.d(TAG, "addDownload() cleaning...");
                            removeAssets(assetSpec);
                        }
                        Log.w(TAG, "addDownload() error id: " + assetSpec.getId(), throwable);
                    })
                    // cleanup
                    .doFinally(() -> unlockDownload(assetSpec.getId()));
    }

    /**
     * The stored-record check (-102) and the in-flight check (-101) run under the set's lock
     * together with the add, so two callers cannot both take the same id. It returns true only
     * when this call added the id, and on any failure the emitter receives only the error.
     */
    private boolean lockDownload(String id, ObservableEmitter<Object> emitter) {
        // check if no download with itemId
        synchronized (addDownloadQueue) {
            if (findForId(id) != null) {
                emitter.onError(new DiceShieldError("-102",
                        "Download with id = " + id + " already exists"));
            } else if (addDownloadQueue.contains(id)) {
                emitter.onError(new DiceShieldError("-101",
                        "Download with id = " + id + " is being processed"));
            } else {
                addDownloadQueue.add(id);
                emitter.onNext(new Ok());
                emitter.onComplete();
                return true;
            }
        }
        return false;
    }

    /**
     * Removing an absent id does nothing, so the repeated unlock from the vodId overload of
     * addDownload is harmless.
     */
    private void unlockDownload(String id) {
        synchronized (addDownloadQueue) {
            Log.d(TAG, "addDownload() finished id: " + id);
            addDownloadQueue.remove(id);
        }
    }

    /**
     * Fails with -100 when no record exists; otherwise replaces the extra data and emits Ok, all
     * on the main thread.
     */
    @Override
    public Observable<Ok> updateExtraData(String id, String newExtraData) {
        return Observable.just("").observeOn(AndroidSchedulers.mainThread()).flatMap(v -> Observable.create(e -> {
            if (findForId(id) == null) {
                e.onError(new DiceShieldError("-100",
                        "Download with id = " + id + " does not exist"));
            } else {
                dataManager.updateExtra(id, newExtraData);
                e.onNext(new Ok());
                e.onComplete();
            }
        }));
    }

    /**
     * Returns false when the token flag is already false, or when the request hit a 401 or an
     * IO/JSON error. On a 401 the emitter is left open so the caller can park it; on IO/JSON
     * errors the emitter already failed with -108, so a later replay filters it out as disposed.
     * The field itself is changed only by fireTokenExpired.
     */
    private boolean accessCheck(AssetSpec assetSpec, ObservableEmitter<Ok> licenseActionTokenObservable) {
        boolean isTokenValid = this.isTokenValid;
        if (isTokenValid) {
            AccessLevel accessLevel = null;
            String token = this.apiToken;
            try {
                accessLevel = accessCheckRequest(assetSpec.getId(), token);
                // A non-2xx response other than 401 comes back from accessCheckRequest as DENIED,
                // so it also ends in -108 here.
                switch (accessLevel) {
                    case GRANTED:
                        licenseActionTokenObservable.onNext(new Ok());
                        licenseActionTokenObservable.onComplete();
                        break;
                    case DENIED:
                    case UNKNOWN:
                        licenseActionTokenObservable.onError(new DiceShieldError("-108",
                                "Item with id = " + assetSpec.getId() + " is unavailable"));
                        break;
                }
            } catch (DiceUnauthorizedException exception) {
                // checkResponseType has already fired the expiry callback; the emitter stays
                // pending until setToken replays it.
                isTokenValid = false;
                Log.d(TAG, "Error during access check", exception);
            } catch (IOException | JSONException exception) {
                isTokenValid = false;
                Log.d(TAG, "Error during access check", exception);
                licenseActionTokenObservable.onError(new DiceShieldError("-108", exception));
            }
        }
        return isTokenValid;
    }

    private void fireTokenExpired(String token) {
        // Only the first 401 for the current token invalidates it and picks up the callback; a 401
        // carrying a token that setToken has already replaced changes nothing.
        Callback callback = null;
        synchronized (this) {
            if (isTokenValid && TextUtils.equals(token, this.apiToken)) {
                isTokenValid = false;
                callback = tokenOutdatedCallback;
            }
        }
        if (callback != null) {
            // Posted to the main thread with a 100 ms delay, outside the lock, so the callback
            // cannot run while the lock is held.
            mainHandler.postDelayed(callback::onTokenExpired, 100);
        }
    }

    /**
     * Renews a license from a spec: the access check runs on the sequential thread, and GRANTED
     * continues to internalRenewLicense on the main thread. A denied check fails with -108, and a
     * 401 parks the emitter in renewLicenseQueue.
     */
    @Override
    public Observable<Ok> renewLicense(AssetSpec assetSpec) {
        return Observable.just("")
                .observeOn(sequentialScheduler)
                // check access or add into wait if possible
                .flatMap( v -> Observable.<Ok>create(emitter -> {
                        if (checkApiParams(emitter)) {
                            if (!accessCheck(assetSpec, emitter)) {
                                // Parked under the asset id; the doFinally below removes the entry
                                // once the stream completes, fails or is disposed, so abandoned
                                // requests are not replayed.
                                renewLicenseQueue.put(assetSpec.getId(), new LicenseQueueItem(assetSpec, emitter));
                            }
                        }
                }))
                .observeOn(AndroidSchedulers.mainThread())
                // renew license
                .flatMap(ok -> internalRenewLicense(assetSpec))
                // cleanup
                .doFinally(() -> {
                    Log.d(TAG, "renewLicense() finished id: " + assetSpec.getId());
                    renewLicenseQueue.remove(assetSpec.getId());
                });
    }

    /**
     * Renews a license for a stored download by fetching fresh media information with the record's
     * quality, language and tracking id. Unlike the spec overload there is no separate access
     * check here, and a new session id is generated for every call.
     */
    @Override
    public Observable<Ok> renewLicense(String assetId) {
        final String sessionId = newSessionId();
        return Observable
                .just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(v -> {
                    // The spec built after this always carries an action token, even with empty
                    // license fields; internalRenewLicense rejects an invalid token with -107.
                    AssetData assetData = findForId(assetId);
                    if(assetData == null) {
                        return Observable.error(new DiceShieldError("-100",
                                "Download with id = " + assetId + " does not exist"));
                    } else {
                        try {
                            // Quality must equal a VideoQuality constant name, as startDownload
                            // stores it; otherwise valueOf throws and the call fails with -1. The
                            // language stored by startDownload is a three-letter ISO code.
                            return internalGetMediaInformation(
                                    assetId,
                                    VideoQuality.valueOf(assetData.getQuality()),
                                    new Locale(assetData.getLanguage()),
                                    null, sessionId, assetData.getDownloadId());
                        } catch (IllegalArgumentException e) {
                            return Observable.error(new DiceShieldError("-1", e));
                        }
                    }
                })
                // create spec from data
                .map(mediaInfo ->
                        new AssetSpec(
                                mediaInfo.vodId,
                                mediaInfo.playbackUrl,
                                null,
                                null,
                                null,
                                null,
                                new ActionToken(
                                        mediaInfo.vodId,
                                        mediaInfo.playbackUrl,
                                        mediaInfo.licenseServer,
                                        mediaInfo.croToken,
                                        Utils.DRM_SCHEME)))
                 // renew license
                 .flatMap(spec -> internalRenewLicense(spec));
    }

    /**
     * Prepares the manifest so downloadLicense can read its first format and default key ids. The
     * record must still exist (-100) and the action token must be valid (-107); the new license
     * then replaces the stored one as Base64.
     */
    private Observable<Ok> internalRenewLicense(AssetSpec assetSpec) {
        return Observable
                .just("")
                .observeOn(AndroidSchedulers.mainThread())
                // init downloader
                .flatMap( v -> Observable.<DrmDashDownloadHelper>create( subscriber -> {
                            final DrmDashDownloadHelper dashDownloadHelper = new DrmDashDownloadHelper(
                                    context,
                                    parseUri(assetSpec.getUrl()),
                                    dataSourceFactory);
                            dashDownloadHelper.prepare(
                                    new DownloadHelper.Callback() {
                                        @Override
                                        public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
                                            subscriber.onNext(dashDownloadHelper);
                                            subscriber.onComplete();
                                        }

                                        @Override
                                        public void onPrepareError(DownloadHelper helper, IOException e) {
                                            subscriber.onError(e);
                                        }
                                    });
                        }))
                // download license
                .flatMap(helper -> Observable.<Ok>create( downloadLicenseEmitter -> {
                    if (assetSpec.getActionToken() != null &&
                            assetSpec.getActionToken().checkIsValid()) {
                        if (findForId(assetSpec.getId()) == null) {
                            downloadLicenseEmitter.onError(new DiceShieldError(
                                    "-100",
                                    "Download with id = " + assetSpec.getId() + " does not exist"));
                        } else {
                            byte[] license = downloadLicense(assetSpec, helper);
                            if (license != null) {
                                // Base64.DEFAULT inserts line breaks; refreshExpiryDate decodes
                                // with the same flag.
                                dataManager.updateLicense(assetSpec.getId(), Base64.encodeToString(license, Base64.DEFAULT));
                                downloadLicenseEmitter.onNext(new Ok());
                                downloadLicenseEmitter.onComplete();
                            } else {
                                downloadLicenseEmitter.onError(new DiceShieldError(
                                        "-104",
                                        "Failed to download license for item id = " + assetSpec.getId()));
                            }
                        }
                    } else {
                        downloadLicenseEmitter.onError(new DiceShieldError(
                                "-107",
                                "Invalid or missing action token"));
                    }
            }));
    }

    /**
     * Emits -100 through getDownload when the record is missing; a DRM failure while reading
     * durations leaves the expiry unchanged but still emits Ok.
     */
    @Override
    public Observable<Ok> refreshExpiryDate(String id) {
        return getDownload(id).map(data -> {
            refreshExpiryDate(data);
            return new Ok();
        });
    }

    private void refreshExpiryDate(final AssetData assetData) {
        // Decodes the stored offline license back to key-set-id bytes.
        byte[] decodedLicense = Base64.decode(assetData.getOfflineLicense(), Base64.DEFAULT);

        // The empty license URL is enough because the helper here only queries the stored
        // license's remaining durations and does not request a new license.
        OfflineLicenseHelper licenseHelper = OfflineLicenseHelper.newWidevineInstance(
                "",
                new DefaultHttpDataSource.Factory().setUserAgent(getUserAgent()),
                new DrmSessionEventListener.EventDispatcher());

        Pair<Long, Long> licenseDuration;
        try {
            // The pair holds the license time remaining first and the playback time remaining
            // second, in seconds; a DRM session error abandons the refresh silently.
            licenseDuration = licenseHelper.getLicenseDurationRemainingSec(decodedLicense);
        }  catch (DrmSession.DrmSessionException e) {
            return;
        }

        Long playTime = assetData.getPlayTime();
        Long remainingTime = null;
        // The playback remainder is used when present and different from the record's stored
        // playTime; otherwise the license remainder is used. Example: playTime 172800 and second
        // 172800 picks first; second 3600 picks 3600.
        if (licenseDuration.second != null &&
                playTime != null &&
                !playTime.equals(licenseDuration.second)) {
            remainingTime = licenseDuration.second;
        } else {
            remainingTime = licenseDuration.first;
        }

        // expiry dates are stored in seconds
        if (remainingTime != null &&
            (remainingTime != 0 || assetData.getExpiryDate() == null || assetData.getExpiryDate() >= System.currentTimeMillis() / 1000)) {
                // Written when the remainder is non-zero, or when no expiry is stored, or when the
                // stored expiry has not passed yet. Example: remaining 3600 at now T stores
                // T+3600, while remaining 0 with a past expiry keeps the old date.
                Long expiryDate = System.currentTimeMillis() / 1000 + remainingTime;
                dataManager.updateExpiryDate(assetData.getId(), expiryDate);
                if (updatesSubscriber != null) {
                    // State is derived from progress: below 1.0 reports DOWNLOADING, and 1.0 or
                    // above reports DOWNLOADED.
                    DownloadState downloadState =
                            assetData.getDownloadProgress() < 1.0 ? DownloadState.DOWNLOADING : DownloadState.DOWNLOADED;
                    updatesSubscriber.onNext(
                            new DownloadUpdateInfo(assetData.getId(), assetData.getDownloadProgress(), downloadState, expiryDate));
                }
        }

        Log.d(TAG, "License duration = " + licenseDuration);
        licenseHelper.release();
    }

    private AssetData findForId(String id) {
        // The whole record list is reloaded and scanned linearly on each lookup; a null id never
        // matches and yields null.
        List<AssetData> data = dataManager.getAll(null, true);
        Log.d(TAG, "findForId() id = " + id + " data = " + data);
        for (AssetData itr : data) {
            if (id != null && id.equals(itr.getId())) {
                return itr;
            }
        }
        Log.w(TAG, "findForId() no element for id = " + id);
        return null;
    }

    private void startDownload(AssetSpec assetSpec, VideoQuality videoQuality, Locale locale, String downloadId, DrmDashDownloadHelper downloadHelper) throws DiceShieldError {
        // Runs under the instance lock shared with stopDownload. The record is inserted first with
        // progress 0.0, ISO3 language and quality name, either of which may be null. A failed
        // license then throws -104 after the record exists, and the license is saved only after
        // the download command is issued.
        synchronized (this) {
            // store to assetManager
            Log.d(TAG, "Start download.");
            final String itemId = assetSpec.getId();
            dataManager.add(
                    itemId,
                    assetSpec.getTitle(),
                    assetSpec.getExtraData(),
                    assetSpec.getUrl(),
                    assetSpec.getUrl(), locale != null ? locale.getISO3Language() : null, videoQuality != null ? videoQuality.name() : null, 0.0, null, downloadId);

            ActionToken actionToken = assetSpec.getActionToken();

            // download license
            byte[] keyId = null;
            if (actionToken != null && actionToken.checkIsValid()) {
                keyId = downloadLicense(assetSpec, downloadHelper);
                if (keyId == null) {
                    throw new DiceShieldError("-104",
                            "Failed to download license");
                }
            }

            // start download
            startDownloadCmd(itemId, parseUri(assetSpec.getUrl()));

            // keyId is non-null only when a valid action token led to a successful license
            // download.
            if (keyId != null) {
                dataManager.updateLicense(itemId, Base64.encodeToString(keyId, Base64.DEFAULT));
            }
        }
    }

    /**
     * Any exception from parsing is rethrown as -103 with the offending string in the message.
     */
    private Uri parseUri(String uriStr) throws DiceShieldError {
        Uri mpdUri;
        try {
            mpdUri = Uri.parse(uriStr);
        } catch (Exception e) {
            throw new DiceShieldError("-103",
                    "Invalid url: " + uriStr, e);
        }
        return mpdUri;
    }

    /**
     * Images are required: the first failed file aborts with -105, and the result maps each image
     * key to its local path.
     */
    private Map<String, String> downloadImages(String id, Map<String, String> imagesUrls) throws DiceShieldError {
        Map<String, String> localImages = null;
        try {
            localImages = downloadFiles(id, imagesUrls, true);
        } catch (IOException e) {
            throw new DiceShieldError("-105", e);
        }
        return localImages;
    }

    /**
     * Subtitles are optional: failed files are left out of the returned map, and an IOException
     * reaching here yields an empty map.
     */
    private Map<String, String> downloadSubtitles(String id, Map<String, String> subtitlesUrls) {
        Map<String, String> localSubtitles = null;
        try {
            localSubtitles = downloadFiles(id, subtitlesUrls, false);
        } catch (IOException e) {
            Log.d(TAG, "Failed to download subtitle: ", e);
            return Collections.emptyMap();
        }
        return localSubtitles;
    }

    /**
     * Download all files that are map values. Use command getFileName() to determine path of the file. If failure, will throw IOException in case shouldThrow is true
     * @return map of keys to local file paths
     */
    private Map<String, String> downloadFiles(String id, Map<String, String> subs, boolean shouldThrow) throws IOException {
        // Only keys whose file saved are put into the map; with shouldThrow false, failed entries
        // are skipped and the loop continues. A null input map gives an empty map.
        Map<String, String> fileList = new HashMap<>();
        if (subs != null) {
            for (Map.Entry<String, String> element : subs.entrySet()) {
                // The path is the external files dir, then downloadsImages, then the item id, then
                // key plus extension. Example: key "en" with URL ending "sub.vtt" gives
                // ".../downloadsImages/42/en.vtt".
                String fileName = getFileName(context, id, element.getKey(), getExt(element.getValue()));
                try {
                    File outputFile = new File(fileName);
                    downloadFile(element.getValue(), outputFile);
                    fileList.put(element.getKey(), fileName);
                }catch (IOException e) {
                    Log.d(TAG, "Failed to download file: " + element.getValue());
                    if (shouldThrow) {
                        throw e;
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Rebuilds the same paths downloadFiles would produce from the spec's remote URLs, so it
     * deletes files only when the spec's image and subtitle maps match those used during the add.
     */
    private void removeAssets(AssetSpec assetSpec) {
        List<String> paths = new ArrayList<>();
        Map<String, String> images = assetSpec.getImages();
        if (images != null) {
            for (Map.Entry<String, String> element : images.entrySet()) {
                String fileName = getFileName(context, assetSpec.getId(), element.getKey(), getExt(element.getValue()));
                paths.add(fileName);
            }
        }
        Map<String, String> subtitles = assetSpec.getSubtitles();
        if (subtitles != null) {
            for (Map.Entry<String, String> element : subtitles.entrySet()) {
                String fileName = getFileName(context, assetSpec.getId(), element.getKey(), getExt(element.getValue()));
                paths.add(fileName);
            }
        }

        removeFiles(paths);
    }

    /**
     * Deletes the local paths held as map values, as stored by updateImagesAndSubtitles.
     */
    private void removeFiles(Map<String, String> filePaths) {
        if (filePaths != null) {
            List<String> paths = new ArrayList<>(filePaths.values());
            removeFiles(paths);
        }
    }

    private void removeFiles(List<String> filePaths) {
        // Deletes each file, then the first file's parent folder. File.delete removes a directory
        // only when it is empty, so removeDownload's image call leaves the shared folder while
        // subtitles remain, and the subtitle call then removes it.
        if (filePaths != null && filePaths.size() > 0) {
            for (String path : filePaths) {
                new File(path).delete();
            }
            String folderPath = new File(filePaths.get(0)).getParentFile().getAbsolutePath();
            new File(folderPath).delete();
        }
    }

    private static String getFileName(Context context,
                                    String itemId,
                                    String language,
                                    String extend) {
        // appendPath percent-encodes each segment, so an id with a space yields "%20" in the
        // returned path; a null or empty extension adds nothing after the key.
        return new Uri.Builder().
                encodedPath(context.getExternalFilesDir(null).getAbsolutePath()).
                appendPath("downloadsImages").
                appendPath(itemId).
                appendPath(language + (TextUtils.isEmpty(extend) ? "" : extend)).build().toString();
    }

    /**
     * Returns the extension with its dot from the last path segment only. Example:
     * "a/b/poster.jpg?x=1" gives ".jpg" because the query is not part of the segment; a segment
     * without a dot gives null.
     */
    private static String getExt(String url) {
        if (url == null) {
            return null;
        }
        String extension = null;
        Uri uri = Uri.parse(url);
        if(uri != null) {
            String path = uri.getLastPathSegment();
            if(path != null) {
                int index = path.lastIndexOf(".");
                if(index >= 0) {
                    extension = path.substring(index);
                }
            }
        }
        return extension;
    }

    private void downloadFile(String url, File dest) throws IOException {
        // Executes a synchronous OkHttp call, so this must run off the main thread, as
        // internalAddDownload does on the IO scheduler.
        Request request = new Request.Builder().url(url).build();
        Response response = null;
        BufferedSource source = null;
        BufferedSink sink = null;
        try {
            response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            source = response.body().source();

            // Create the parent directories if the file does not exist yet
            if (!dest.exists()) {
                // Parent directories are created only when the destination file does not exist
                // yet.
                dest.getParentFile().mkdirs();
            }

            sink = Okio.buffer(Okio.sink(dest));
            Buffer buf = sink.buffer();
            // Each read moves up to 8192 bytes into the sink's buffer, and emit writes them out to
            // the file so the whole body never sits in memory.
            while (source.read(buf, 8192) != -1) {
                sink.emit();
            }
        } finally {
            // The sink is flushed and closed before the source and response, so buffered bytes
            // reach the file even when a read fails.
            endQuietly(sink);
            endQuietly(source);
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Flushes when the object is Flushable and then closes it; IOExceptions are swallowed so the
     * cleanup of later resources still runs.
     */
    private static void endQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                if (closeable instanceof Flushable) {
                    ((Flushable) closeable).flush();
                }
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Requires a valid action token (-107), then requests an offline license for the manifest's
     * first format. The headers sent are the custom ones, then action-token parameters, then
     * X-DRM-INFO. Expiry and playback durations are saved, and the returned key-set id bytes are
     * what callers store.
     */
    private byte[] downloadLicense(AssetSpec assetSpec, DrmDashDownloadHelper downloadHelper) throws DiceShieldError {
        ActionToken actionToken = assetSpec.getActionToken();
        if (actionToken == null || !actionToken.checkIsValid()) {
            throw new DiceShieldError("-107",
                    "Invalid or missing action token");
        }

        OfflineLicenseHelper offlineLicenseHelper = null;
        try {
            byte[] result;
            DashManifest dashManifest = downloadHelper.getManifest();
            Format format = DashManifestHelper.getFormats(dashManifest).get(0);

            DefaultHttpDataSource.Factory licenseDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(getUserAgent());
            Map<String, String> headersMap = new HashMap<>();
            // custom headers
            if (!headers.isEmpty()) {
                headersMap.putAll(headers);
            }

            // Token parameters are put after the custom headers, so a parameter with the same name
            // overrides the custom value.
            HashMap<String, String> args = Utils.getParams(actionToken);
            Log.d(TAG, "Arguments: " + (args != null ? args.keySet() : null));
            if (args != null) {
                headersMap.putAll(args);
            }

            List<String> defaultKIds = DashManifestHelper.getDefaultKIds(dashManifest);
            // Built from the token's DRM scheme and the manifest's default key ids, and put last
            // so it always wins over any same-named entry.
            headersMap.put("X-DRM-INFO", Utils.createXDrmInfoHeader(
                    Utils.getSystem(actionToken.getDrmScheme()), defaultKIds));

            licenseDataSourceFactory.setDefaultRequestProperties(headersMap);
            offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                    actionToken.getLicensingServerUrl(),
                    licenseDataSourceFactory,
                    new DrmSessionEventListener.EventDispatcher());
            result = offlineLicenseHelper.downloadLicense(format);
            Pair<Long, Long> licenseDuration = offlineLicenseHelper.getLicenseDurationRemainingSec(result);
            Log.d(TAG, "License duaration = " + licenseDuration);
            Log.d(TAG, "License keyId: " + result);

            AssetData downloadInfo = findForId(assetSpec.getId());
            Double progress = downloadInfo != null ? downloadInfo.getDownloadProgress() : 0.0;
            DownloadState downloadState =
                    downloadInfo == null ? DownloadState.NOT_DOWNLOADED :
                            progress < 1.0 ? DownloadState.DOWNLOADING : DownloadState.DOWNLOADED;

            // Expiry is stored in seconds: now plus the license remainder, with the playback
            // remainder passed alongside. Subscribers get the new date with a state derived from
            // the record's progress, or NOT_DOWNLOADED when no record exists.
            if (licenseDuration != null && licenseDuration.first != null) {
                Long expiryDate = System.currentTimeMillis() / 1000 + licenseDuration.first;
                dataManager.updateExpiryDate(assetSpec.getId(), expiryDate, licenseDuration.second);
                if (updatesSubscriber != null) {
                    updatesSubscriber.onNext(
                            new DownloadUpdateInfo(assetSpec.getId(), progress, downloadState, expiryDate));
                }
            }
            return result;
        } catch (DrmSession.DrmSessionException e) {
            // Only DRM session errors become -104; other exceptions propagate unchanged, and the
            // helper is released either way.
            throw new DiceShieldError("-104",
                    "Failed to download license", e);
        } finally {
            if (offlineLicenseHelper != null) {
                offlineLicenseHelper.release();
            }
        }
    }

    private String getUserAgent() {
        // The app label is URL-encoded into the user agent; UTF-8 is always supported, so the
        // non-word-stripping fallback exists only to satisfy the checked exception.
        final String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String encodedUserAgent = null;
        try {
            encodedUserAgent = URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedUserAgent = appName.replaceAll("[^\\w]", "");
        }
        return Util.getUserAgent(context, encodedUserAgent);
    }

    private void stopDownload(AssetData downloadInfo) throws DiceShieldError {
        // Shares the instance lock with startDownload. The stop command is sent only when a URL is
        // stored, but the record is removed in both cases; a parse failure throws -103 before
        // removal.
        synchronized (this) {
            Log.d(TAG, "Stop download and remove from db.");
            final String id = downloadInfo.getId();
            Uri downloadUri = null;
            String uriStr = downloadInfo.getUrl();
            if (uriStr != null) {
                downloadUri = parseUri(downloadInfo.getUrl());
                stopDownloadCmd(id, downloadUri);
            }

            dataManager.remove(id);
        }
    }

    /**
     * Reports the removal to the backend before touching local state, because logDownloadRemove
     * needs the record's download id and state. If that report fails with -211 the download is
     * kept. Otherwise the download stops, its files are deleted and subscribers get NOT_DOWNLOADED
     * at 0.0.
     */
    @Override
    public Observable<Ok> removeDownload(String id) {
        Log.d(TAG, "Remove download initiated.");

        final String sessionId = newSessionId();
        return Observable.just("")
                .flatMap( v -> logDownloadRemove(id, sessionId))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap( ignore -> Observable.<Ok>create( emitter ->
                        doAssetAction(id, emitter, assetData -> {
                            stopDownload(assetData);
                            removeFiles(assetData.getImagesMap());
                            removeFiles(assetData.getSubtitlesMap());
                        }, 0.0, DownloadState.NOT_DOWNLOADED)))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> pauseDownload(String id) {
        // The three-argument doAssetAction passes no state, so pausing emits no update event here;
        // state changes arrive later through handleDownloadStateUpdate.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap( v -> Observable.<Ok>create( emitter ->
                        doAssetAction(id, emitter, assetData -> pauseDownloadCmd(id))))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> resumeDownload(String id) {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap( v -> Observable.<Ok>create( emitter ->
                        doAssetAction(id, emitter, assetData -> resumeDownloadCmd(id))))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> pauseAllDownloads() {
        // Delegates to the base provider's pause-all command; only a thrown DiceShieldError
        // becomes an error.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap( v -> Observable.<Ok>create( emitter -> {
                    doSafeAction(emitter, DownloadProviderImpl.this::pauseAllDownloadsCmd);
                }))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> resumeAllDownloads() {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap( v -> Observable.<Ok>create( emitter -> {
                            // Resuming is refused with -116 while downloads are limited to Wi-Fi;
                            // pausing all has no such check.
                            if (hasDownloadCapabilities()) {
                                doSafeAction(emitter, DownloadProviderImpl.this::resumeAllDownloadsCmd);
                            } else {
                                emitter.onError(new DiceShieldError("-116",
                                        "Download limited to WiFi network only"));
                            }
                        }))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> cancelAllDownloads() {
        // The list of DOWNLOADING and PAUSED records is read when this method is called. Each
        // record is stopped and its files deleted, and a NOT_DOWNLOADED event is published even
        // when stopping failed; an empty list simply completes.
        return
            Observable
                    .fromIterable(dataManager.getAll(Arrays.asList(DownloadState.DOWNLOADING, DownloadState.PAUSED), true))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap( assetData -> Observable.<Ok>create( emitter -> {
                        doSafeAction(emitter, () -> {
                            stopDownload(assetData);
                            removeFiles(assetData.getImagesMap());
                            removeFiles(assetData.getSubtitlesMap());
                        });
                        if (updatesSubscriber != null) {
                            updatesSubscriber.onNext(new DownloadUpdateInfo(assetData.getId(), 0.0, DownloadState.NOT_DOWNLOADED));
                        }
                    }))
            .subscribeOn(Schedulers.io());
    }

    private void doAssetAction(String id, ObservableEmitter<Ok> emitter, AssetUnit action) {
        doAssetAction(id, emitter, action, null, null);
    }

    private void doAssetAction(String id, ObservableEmitter<Ok> emitter, AssetUnit action, Double progress,
                               DownloadState downloadState) {
        // A missing record fails with -100. Otherwise the action runs and, when a state is given,
        // the state event is published after the action, whether the action succeeded or not.
        AssetData downloadInfo = findForId(id);
        if (downloadInfo != null) {
            doSafeAction( emitter, () -> action.action(downloadInfo));
            if (updatesSubscriber != null && downloadState != null) {
                updatesSubscriber.onNext(new DownloadUpdateInfo(id, progress, downloadState));
            }
        } else {
            emitter.onError(new DiceShieldError("-100",
                    "No download for id = " + id));
        }
    }

    private void doSafeAction(ObservableEmitter<Ok> emitter, SafeUnit unit) {
        // Only DiceShieldError is caught and passed to onError; other runtime exceptions leave
        // this method, and Observable.create delivers them to the subscriber as errors.
        try {
            unit.action();
            emitter.onNext(new Ok());
            emitter.onComplete();
        } catch (DiceShieldError e) {
            emitter.onError(e);
        }
    }

    @Override
    public Observable<DownloadUpdateInfo> getDownloadsObservable() {
        // Returns the subject itself, so callers receive live events only from the moment they
        // subscribe.
        return updatesSubscriber;
    }

    @Override
    public Observable<String> getGlobalEventObservable() {
        return globalEventSubscriber;
    }

    @Override
    public Observable<ActionToken> getOfflineActionToken(String id) {
        // Wraps the stored Base64 offline license with the "widevine" scheme; a missing record
        // fails with -100.
        return getDownload(id).map(downloadInfo ->
                new ActionToken("widevine", downloadInfo.getOfflineLicense()));
    }

    private Observable<MediaInformation> internalGetMediaInformation(final String vodId, final VideoQuality quality, final Locale language, final String subtitleFormat, String sessionId, final String downloadId) {
        // Runs the backend requests on the sequential thread and parks the emitter under vodId
        // when loadMediaInformation returns false. Results are delivered on the main thread, and
        // doFinally drops the queue entry once the stream ends or is disposed.
        return Observable
                .just("")
                .observeOn(sequentialScheduler)
                .flatMap(v -> Observable.<MediaInformation>create(emitter -> {
                        if (checkApiParams(emitter)) {
                            // load media information, in case of errors will return false
                            if (!loadMediaInformation(vodId, quality, language, subtitleFormat, sessionId, downloadId, emitter)) {
                                mediaInfoQueue.put(vodId, new MediaInfoQueueItem(vodId, quality, language, subtitleFormat,sessionId, downloadId, emitter));
                            }
                        }
                    }))
                // handle response on main thread
                .observeOn(AndroidSchedulers.mainThread())
                // log errors
                .doOnError(throwable -> Log.w(TAG, "Media info request error id: " + vodId, throwable))
                // cleanup
                .doFinally(() -> {
                    Log.d(TAG, "Media info request finished id: " + vodId);
                    mediaInfoQueue.remove(vodId);
                });
    }

    private <T> boolean checkApiParams(ObservableEmitter<T> emitter) {
        // API settings are checked before the token, so when both are missing the error is -109.
        if (!hasApiParams()) {
            emitter.onError(new DiceShieldError("-109",
                    "Dice Api params are not initialized"));
        } else if (!hasToken()) {
            emitter.onError(new DiceShieldError("-110",
                    "Dice Api Token is not initialized"));
        } else {
            return true;
        }
        return false;
    }

    private <T> boolean checkDownloadCapabilities(ObservableEmitter<T> emitter) {
        // Wi-Fi restriction is checked first (-116), then the global pause (-209); each failure
        // emits its error and returns false.
        if(!hasDownloadCapabilities()) {
            emitter.onError(new DiceShieldError("-116",
                    "Download limited to WiFi network only"));
            return false;
        }
        if(downloadOnPause()) {
            emitter.onError(new DiceShieldError("-209",
                    "Downloads on pause"));
            return false;
        }
        return true;
    }

    /**
     * Makes two requests: the first returns a callback URL and tracking download id, the second
     * fetches that URL for playback, DRM and subtitle data. The download id from the first is
     * attached to the result. It returns false when the token flag is false (emitter failed with
     * -110) or on a 401 (emitter left open for replay).
     */
    private boolean loadMediaInformation(final String vodId,
                                         final VideoQuality quality,
                                         final Locale language,
                                         final String subtitleFormat,
                                         final String sessionId,
                                         final String downloadId,
                                         ObservableEmitter<MediaInformation> mediaInformationObservable) {
        boolean isTokenValid = this.isTokenValid;
        if (isTokenValid) {
            Pair<String, String> playerUrlCallback = null;
            String token = this.apiToken;
            try {
                playerUrlCallback = playerUrlCallbackRequest(vodId, quality, language, token, sessionId, downloadId);
                if (playerUrlCallback != null && playerUrlCallback.first != null) {
                    MediaInformation mediaInfo = mediaManifestRequest(vodId, playerUrlCallback.first, token, subtitleFormat);
                    if (mediaInfo != null) {
                        mediaInfo.setDownloadId(playerUrlCallback.second);
                        mediaInformationObservable.onNext(mediaInfo);
                        mediaInformationObservable.onComplete();
                    } else {
                        mediaInformationObservable.onError(
                                new DiceShieldError("Can't load media information."));
                    }
                } else {
                    mediaInformationObservable.onError(
                            new DiceShieldError("Can't load media playback Url."));
                }
            } catch (DiceUnauthorizedException exception) {
                // The emitter is deliberately left untouched, so the parked request can finish
                // after setToken replays it.
                isTokenValid = false;
                Log.d(TAG, "Error during loading media information", exception);
            } catch (DownloadConflictException exception) {
                // A 409 with a messages array fails immediately with -212 and the backend's first
                // message; it is not parked.
                mediaInformationObservable.onError(new DiceShieldError("-212", exception.getMessage(), exception));
            } catch (IOException | JSONException exception) {
                Log.d(TAG, "Error during loading media information", exception);
                mediaInformationObservable.onError(new DiceShieldError("-112", exception));
            }
        } else {
            mediaInformationObservable.onError(new DiceShieldError("-110",
                    "Can't load media information"));
        }
        return isTokenValid;
    }

    /**
     * Builds "<apiUrl>/api/v2/download/vod/<vodId>/<QUALITY>/<iso3>?sessionId=<uuid>", adding
     * "&downloadId=<id>" when one is given; the values are inserted without URL encoding. It
     * returns the callback URL and download id, or null for an empty callback or an unhandled
     * error status.
     */
    @WorkerThread
    private Pair<String, String> playerUrlCallbackRequest(String vodId, VideoQuality quality, Locale language, String token, String sessionId, final String downloadId) throws IOException, JSONException {
        final String urlStr = String.format(Locale.US, "%s/api/v2/download/vod/%s/%s/%s?sessionId=%s", apiUrl, vodId, quality.name(), language.getISO3Language(), sessionId);
        final Request.Builder requestBuilder = createRequestBuilder(TextUtils.isEmpty(downloadId) ? urlStr : String.format(Locale.US, "%s&downloadId=%s", urlStr, downloadId), token, true);
        final Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(requestBuilder.build()));
        try {
            if (!response.isSuccessful()) {
                // A 401 throws the unauthorized exception and a 409 with messages throws the
                // conflict exception; any other failure status falls through and returns null.
                checkResponseType(response, token);
                checkDownloadConflict(response);
            } else {
                ResponseBody body = response.body();
                if (body != null) {
                    String result = body.string();
                    JSONObject jsonObject = new JSONObject(result);
                    String callback = jsonObject.optString("playerUrlCallback");
                    // optString returns an empty string when downloadId is absent, so the pair's
                    // second value is never null once a callback is present.
                    String id = jsonObject.optString("downloadId");

                    if (!TextUtils.isEmpty(callback)) {
                        return new Pair<>(callback, id);
                    }
                }
            }
        } finally {
            response.close();
        }
        return null;
    }

    @WorkerThread
    private MediaInformation mediaManifestRequest(final String vodId, final String playerUrlCallback, final String token, final String subtitleFormat) throws IOException, JSONException {
        // Requests the callback URL and reads the dash object: url for playback, drm.url and
        // drm.jwtToken for licensing, plus subtitles matching the requested format. It returns
        // null unless a playback URL is present; a 401 throws instead.
        final Request.Builder requestBuilder = createRequestBuilder(playerUrlCallback, token, false);
        final Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(requestBuilder.build()));
        try {
            if (!response.isSuccessful()) {
                checkResponseType(response, token);
            } else {
                ResponseBody body = response.body();
                if (body != null) {
                    final String result = body.string();
                    final JSONObject jsonObject = new JSONObject(result);
                    final JSONObject dashObject = jsonObject.optJSONObject("dash");

                    if (dashObject != null) {
                        final String playbackUrl = dashObject.optString("url");
                        // Without a drm object the license server and token stay null, and
                        // addDownload then builds no action token.
                        final JSONObject drmObject = dashObject.optJSONObject("drm");

                        String licenseServer = null;
                        String croToken = null;
                        if (drmObject != null) {
                            licenseServer = drmObject.optString("url");
                            croToken = drmObject.optString("jwtToken");
                        }

                        final Map<String, String> subtitles = new ArrayMap<>();
                        // Subtitles are collected only when a format was requested; entries need a
                        // matching format plus a non-empty language and URL. A repeated language
                        // keeps the last URL.
                        if(!TextUtils.isEmpty(subtitleFormat)) {
                            final JSONArray subtitlesJson = dashObject.optJSONArray("subtitles");
                            if(subtitlesJson != null) {
                                for (int i = 0; i < subtitlesJson.length(); i++) {
                                    final JSONObject subtitleJson = subtitlesJson.getJSONObject(i);
                                    if (subtitleFormat.equals(subtitleJson.optString("format"))) {
                                        final String language = subtitleJson.optString("language");
                                        final String url = subtitleJson.optString("url");

                                        if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(url)) {
                                            subtitles.put(language, url);
                                        }
                                    }
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(playbackUrl)) {
                            return new MediaInformation(vodId, playbackUrl, licenseServer, croToken, subtitles);
                        }
                    }
                }

            }
        } finally {
            response.close();
        }
        return null;
    }

    private AccessLevel accessCheckRequest(String id, String token) throws IOException, JSONException {
        // Reads accessLevel from the first accessLevels entry. A missing or empty array, a
        // body-less response or a failure status other than 401 all yield DENIED.
        final String urlStr = String.format(Locale.US, "%s/api/v2/accesscheck?vodId=%s", apiUrl, id);
        final Request.Builder requestBuilder = createRequestBuilder(urlStr, token, false);
        final Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(requestBuilder.build()));
        try {
            if (!response.isSuccessful()) {
                checkResponseType(response, token);
            } else {
                ResponseBody body = response.body();
                if (body != null) {
                    String result = body.string();
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray array = jsonObject.optJSONArray("accessLevels");
                    if (array != null && array.length() > 0) {
                        return AccessLevel.fromString(array.getJSONObject(0).optString("accessLevel"));
                    }
                }
            }
        } finally {
            response.close();
        }
        return AccessLevel.DENIED;
    }

    private void checkDownloadConflict(Response response) throws IOException, JSONException {
        // Acts only on a 409 with a body; it throws the conflict exception with the first message
        // when a messages array exists, and otherwise returns so the caller yields null.
        if (response.code() == 409 && response.body() != null) {
            final JSONObject errorObject = new JSONObject(response.body().string());

            final JSONArray messagesArray = errorObject.optJSONArray("messages");

            if(messagesArray != null) {
                final String message = messagesArray.optString(0);
                throw new DownloadConflictException(message);
            }
        }
    }

    private void checkResponseType(Response response, String token) throws DiceUnauthorizedException {
        // Only 401 counts as expiry: it fires the expiry callback for this token, then throws so
        // callers can park or queue the work.
        if (response.code() == 401) {
            fireTokenExpired(token);
            throw new DiceUnauthorizedException("Token expired.");
        }
    }


    private Request.Builder createRequestBuilder(String urlStr, String token, boolean canLogToBe) {
        // Every backend request carries authorization, realm, API key and user agent. Custom
        // headers are added with addHeader, so one sharing a base header's name is sent in
        // addition rather than replacing it.
        final Request.Builder result = new Request.Builder()
                .url(urlStr)
                .addHeader("Authorization", Utils.getAuthorisation(token))
                .addHeader("Realm", apiRealm)
                .addHeader("x-api-key", apiKey)
                .addHeader("User-Agent", getUserAgent());
        // The device id header is sent only on the download-info and tracking requests, which pass
        // true.
        if(canLogToBe && !TextUtils.isEmpty(deviceId)) {
            result.addHeader("X-Device-Id", deviceId);
        }

        if (!headers.isEmpty()) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                if (value != null) {
                    result.addHeader(key, value);
                }
            }
        }
        return result;

    }

    private String getSession(String downloadId, boolean updateSession) {
        // updateSession always replaces the stored UUID; otherwise an existing one is reused and a
        // missing one is created and stored. Callers pass the video or asset id as the key.
        synchronized (sessionIDs) {
            String sessionId = sessionIDs.get(downloadId);
            if (updateSession || sessionId == null) {
                sessionId = newSessionId();
                sessionIDs.put(downloadId, sessionId);
            }
            return sessionId;
        }
    }

    private String newSessionId() {
        // Random UUID, used both for stored sessions and for one-off sessions in removeDownload
        // and renewLicense(String).
        return UUID.randomUUID().toString();
    }

    private void clearSessions() {
        // Called after reset has failed all parked requests, so later downloads start new
        // sessions.
        synchronized (sessionIDs) {
            sessionIDs.clear();
        }
    }

    /**
     * Logs download removal to BE.
     *
     * @param id an asset id to log removal.
     * @param sessionId a session id to log removal with.
     * @return an observable that emits once the removal logging step is done.
     */
    @NonNull
    private Observable<Ok> logDownloadRemove(final String id, final String sessionId) {
        // Resolves to Ok without any request when no record exists or the record is not
        // DOWNLOADED. It fails with -211 when the download id, API settings or token are missing.
        // The request itself runs only when the returned observable is subscribed.
        Log.d(TAG, "Logging download removal to BE.");
        final AssetData assetData = findForId(id);
        if (assetData == null) {
            Log.d(TAG, "No download asset found for: " + id);
            return Observable.just(new Ok());
        }

        final String downloadId = assetData.getDownloadId();
        if (assetData.getDownloadState() != DownloadState.DOWNLOADED) {
            Log.d(TAG, "Logging download removal skip - not in downloaded state.");
            return Observable.just(new Ok());
        }

        if (downloadId != null && hasApiParams() && hasToken()) {
            return Observable.fromCallable(() -> {
                final LogDownloadResult result = logDownloadRequest(apiToken, downloadId, sessionId, LogQueueItem.DownloadAction.DELETED);

                // Failure, add to queue to be sent when received new Auth token
                if (!result.succeed) {
                    // Expired-token and no-network failures are queued for replay by setToken and
                    // reported as success, so the local removal still goes ahead.
                    if (result.exception instanceof DiceUnauthorizedException) {
                        Log.d(TAG, "Logging download removal failed, token expired.");
                        logQueueManager.add(new LogQueueItem(downloadId, sessionId, LogQueueItem.DownloadAction.DELETED));
                        return new Ok();
                    } else if (result.exception instanceof UnknownHostException) {
                        Log.d(TAG, "Logging download removal failed, device is offline.");
                        logQueueManager.add(new LogQueueItem(downloadId, sessionId, LogQueueItem.DownloadAction.DELETED));
                        return new Ok();
                    } else {
                        Log.d(TAG, "Logging download removal failed.");
                        // Any other failure stops the removal chain with -211 and the failure's
                        // message.
                        throw new DiceShieldError("-211", result.getExceptionMessage());
                    }
                } else {
                    Log.d(TAG, "Logging download removal succeeded.");
                    return new Ok();
                }
            });
        } else {
            Log.d(TAG, "Logging download removal failed, missing api token.");
            return Observable.error(new DiceShieldError("-211", "Missing api token."));
        }
    }

    /**
     * Logs downloaded from vod asset to BE.
     *
     * @param downloadId a download id  of downloaded asset to logged.
     * @param sessionId a session id of downloaded asset to logged.
     */
    private void logDownloadAdd(final String downloadId, final String sessionId) {
        // Fire-and-forget on the IO scheduler: nothing is returned to callers. Only an
        // expired-token failure is queued for replay; offline or other failures are just logged.
        Log.d(TAG, "Logging download add to BE.");

        if (downloadId != null && hasApiParams() && hasToken()) {
            Observable.fromCallable(() -> {
                        final LogDownloadResult result = logDownloadRequest(apiToken, downloadId, sessionId, LogQueueItem.DownloadAction.DOWNLOADED);
                        // Failure, add to queue to be sent when received new Auth token
                        if (!result.succeed) {
                            if (result.exception instanceof DiceUnauthorizedException) {
                                logQueueManager.add(new LogQueueItem(downloadId, sessionId, LogQueueItem.DownloadAction.DOWNLOADED));
                            }
                        }
                        // The callable's value is only passed to a logging consumer, so it does
                        // not affect the outcome.
                        return Observable.just(new Ok());
                    })
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Log.d(TAG, "Logging download add succeeded."),
                        error -> Log.d(TAG, "Logging downloaded add failed for downloadId = " + downloadId + ", sessionId = " + sessionId, error));
        } else {
            Log.d(TAG, "Logging download add skipped, missing api token.");
            return;
        }
    }
    /**
     * Posts {"action": <name>, "sessionId": <id>} to
     * "<apiUrl>/api/v2/download/track/<downloadId>". When the token flag is false no request is
     * made and the result reports failure with no exception. Otherwise every exception is caught
     * and returned in the result.
     */
    @WorkerThread
    private LogDownloadResult logDownloadRequest(String token, String downloadId, String sessionId, LogQueueItem.DownloadAction action) {
        Exception exception = null;
        boolean succeed = isTokenValid;
        if (succeed) {
            final JSONObject jsonObject = new JSONObject();
            final String urlStr = String.format(Locale.US, "%s/api/v2/download/track/%s", apiUrl, downloadId);
            try {
                jsonObject.put("action", action.name());
                jsonObject.put("sessionId", sessionId);

                final Request.Builder requestBuilder = createRequestBuilder(urlStr, token, true);
                requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()));
                final Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(requestBuilder.build()));

                try {
                    if (!response.isSuccessful()) {
                        Log.d(TAG, "Can't log download: action = " + action.name() + ", downloadId = " + downloadId + ", sessionId = " + sessionId);
                        // A 401 throws the unauthorized exception, which callers use to queue the
                        // event; any other failure status throws -1.
                        checkResponseType(response, token);
                        throw new DiceShieldError("-1", "Logging response is not successful.");
                    }
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                exception = e;
                succeed = false;
                Log.e(TAG, "Exception during logging download request", exception);
            }
        }
        return new LogDownloadResult(succeed, exception);
    }
}
