/*
 * Sends periodic heartbeats about the content being watched to a beacon service, plus one final
 * heartbeat when the player is released. videoLoaded starts an Rx loop that reads realm and API
 * keys from storage, gets an auth token, posts a heartbeat and then waits the interval the
 * response returns before the next one. paused and playing set or clear a pause timestamp that
 * lets local mock responses stand in for real requests. Results arrive on the main thread, which
 * updates the shared interval, position and first-request fields, and errors that end the loop
 * reach the listener as an error code.
 */
package com.telrorix.video.dorisui.plugin;

import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.AuthenticationProvider;
import com.telrorix.video.beacon.BeaconException;
import com.telrorix.video.beacon.Storage;
import com.telrorix.video.beacon.api.BeaconAPI;
import com.telrorix.video.beacon.entity.BeaconError;
import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.BeaconResponse;
import com.telrorix.video.beacon.entity.BeaconWatchContext;
import com.telrorix.video.beacon.entity.StoreKeys;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.plugin.Plugin;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BeaconPlugin implements Plugin {
    private static final String TAG = BeaconPlugin.class.getName();
    private final String beaconServiceUrl;
    private final String authServiceUrl;
    /**
     * Context value from the tracking map, parsed to an int with 0 as fallback.
     */
    private final int ctx;
    /**
     * Passed into every request body as given; null when the tracking map has no watchContext
     * entry.
     */
    @Nullable
    private final List<BeaconWatchContext> watchContext;
    private final BeaconAPI endpoint;
    private final AuthenticationProvider authProvider;
    private final Storage storage;
    private final UUID cid;
    private boolean isLive;
    private Disposable subscription;
    private long currentPositionMs;
    private boolean sentFirstRequest;
    /**
     * Set when the heartbeat loop ends with an error, so released() then skips the final
     * heartbeat.
     */
    private boolean skipLastBeaconRequest;
    /**
     * Seconds until the next heartbeat; starts at 30, is replaced after each response and is
     * reused when a failed request is turned into a mock response.
     */
    private int lastHeartbeatIntervalSec = 30;
    /**
     * Progress in seconds of the last handled response; -1 means none yet, so the paused check in
     * heartbeat() cannot match a real position before the first response.
     */
    private int lastHeartbeatPosition = -1;
    /**
     * elapsedRealtime at the moment of pausing, or C.TIME_UNSET while playing; isPaused tests this
     * value.
     */
    private long pausedTimeMs = C.TIME_UNSET;
    private final int contentId;
    /**
     * Wall-clock creation time, sent unchanged in every request body, so all heartbeats of this
     * instance share one start time.
     */
    private long startedAt;
    private final BeaconListener listener;

    public interface BeaconListener {
        void onBeaconError(BeaconError error);
    }

    /**
     * Reads url, authUrl, ctx and watchContext from the tracking map; url becomes the Retrofit
     * base URL when the endpoint is built here in the constructor.
     */
    public BeaconPlugin(RNDiceAppContext appContext,
                        boolean isLive,
                        String contentId,
                        UUID clientId,
                        Map<String, Object> tracking,
                        BeaconListener listener){
        this.isLive = isLive;
        this.contentId = parseContentId(contentId);
        this.beaconServiceUrl = (String) tracking.get("url");
        this.authServiceUrl = (String) tracking.get("authUrl");
        this.ctx = parseCtx(tracking.get("ctx"), 0);
        // Unchecked cast: the list is stored without checking its element type.
        this.watchContext = (List<BeaconWatchContext>) tracking.get("watchContext");
        this.startedAt = System.currentTimeMillis();
        this.authProvider = new AuthenticationProvider(appContext, authServiceUrl);
        this.storage = new Storage(appContext);
        this.endpoint = createBeaconEndpoint();
        this.cid = clientId;
        this.listener = listener;
    }

    @Override
    public void videoLoaded(VideoType videoType) {
        start();
    }

    @Override
    public void paused() {
        pausedTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void playing() {
        resetPausedTime();
    }

    @Override
    public void videoEnded() {
        stop();
    }

    @Override
    public void released() {
        Log.d(TAG, "Released");
        // Clearing the pause first makes the final heartbeat reach the server even when playback
        // was paused, because heartbeat() only mocks while isPaused is true.
        resetPausedTime();
        // Disposes the periodic loop before the final request so no further regular heartbeat
        // follows it.
        stop();
        sendLastRequest();
    }

    @Override
    public void currentPlaybackTimeChanged(long videoDate, long playbackTimeMs, long bufferedPositionMs, long videoDurationMs) {
        // Only the position is kept; createBeaconRequestBody reads it when the next body is built.
        this.currentPositionMs = playbackTimeMs;
    }

    private void start() {
        Log.d(TAG, "Start beacon plugin");
        // Returns early while a loop is active, so a second videoLoaded does not start a duplicate
        // timer chain.
        if (this.subscription != null && !this.subscription.isDisposed()) {
            return;
        }

        // Holds the delay in ms before the next heartbeat; the default 0 fires the first heartbeat
        // at once.
        BehaviorSubject<Integer> timerSubject = BehaviorSubject.createDefault(0);

        // switchMap drops any pending timer when a new delay arrives, so only one wait is active;
        // an interval of 30 from a response becomes a 30000 ms timer.
        timerSubject.switchMap(delay -> {
            if (delay > 0) {
                return Observable.timer(delay, TimeUnit.MILLISECONDS);
            } else {
                return Observable.just(0L);
            }
        }).flatMap(l -> getKeys()).flatMap(keys ->
                authProvider.getToken(false).flatMap(token -> {
                    // Built once per cycle so a retry after a token refresh sends the same body
                    // and progress.
                    BeaconRequestBody bodyParams = createBeaconRequestBody(false);
                    return heartbeat(token, keys, bodyParams).onErrorResumeNext(throwable -> {
                        // HTTP 403 and 409 pass through as errors and end the loop via onError.
                        if (shouldTerminate(throwable)) {
                            return Observable.error(throwable);
                        }

                        // On 401 the token is fetched again with a forced refresh and the same
                        // heartbeat is retried once; if that retry fails, the loop ends.
                        if (isAccessForbidden(throwable)) {
                            Log.d(TAG, "Access forbidden, refreshing token.");
                            return authProvider.getToken(true)
                                    .flatMap(newToken -> heartbeat(newToken, keys, bodyParams));
                        }

                        // Any other error becomes a mock response carrying the last interval and
                        // this body's progress, so the loop keeps running and tries again after
                        // that interval.
                        return Observable.fromCallable(() -> BeaconResponse.mock(lastHeartbeatIntervalSec,
                                bodyParams.getProgress()));
                    });
                })
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<BeaconResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Stored so start() and stop() can see and dispose the running loop.
                        BeaconPlugin.this.subscription = d;
                    }

                    @Override
                    public void onNext(@NonNull BeaconResponse beaconResponse) {
                        Log.d(TAG, "Beacon request sent: " + currentPositionMs);
                        // While paused, the returned interval is shortened by the time already
                        // spent paused; 30 s after 12 s of pause schedules the next heartbeat in
                        // 18 s.
                        lastHeartbeatIntervalSec = getRemainHeartbeatInterval(beaconResponse.getHeartbeatInterval());
                        // Pushing the delay in ms into the subject restarts the timer and with it
                        // the next cycle.
                        timerSubject.onNext(lastHeartbeatIntervalSec * 1000);
                        lastHeartbeatPosition = beaconResponse.getProgress();
                        // Mock responses also set this, so later bodies drop the FIRST marker
                        // after the first completed cycle of any kind.
                        sentFirstRequest = true;
                    }

                    @Override
                    public void onError(@NonNull Throwable throwable) {
                        Log.e(TAG, "Beacon error", throwable);
                        // Set before stop() so the later release skips the final heartbeat.
                        skipLastBeaconRequest = true;
                        stop();
                        handleError(throwable);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void stop() {
        Log.d(TAG, "Beacon plugin stop");
        if (this.subscription != null && !this.subscription.isDisposed()) {
            this.subscription.dispose();
            this.subscription = null;
        }
    }

    private void sendLastRequest() {
        if (skipLastBeaconRequest) {
            return;
        }

        Log.d(TAG, "Send last beacon request");

        // Unlike the loop, this request has no mock fallback: only a 401 gets one retry with a
        // refreshed token, and any other error is only logged.
        getKeys().flatMap(keys ->
                authProvider.getToken(false).flatMap(token -> {
                    BeaconRequestBody bodyParams = createBeaconRequestBody(true);
                    return heartbeat(token, keys, bodyParams).onErrorResumeNext(throwable -> {
                        if (isAccessForbidden(throwable)) {
                            Log.d(TAG, "Access forbidden, refreshing token.");
                            return authProvider.getToken(true)
                                    .flatMap(newToken -> heartbeat(newToken, keys, bodyParams));
                        }

                        return Observable.error(throwable);
                    });
                })
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(beaconResponse -> {
                    Log.d(TAG, "Last beacon request was sent.");
                }, throwable -> {
                    Log.e(TAG, "Last beacon error:", throwable);
                });
    }

    private void handleError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException ex = (HttpException) throwable;
            int statusCode = ex.code();
            // 401, 403, 404 and 409 are reported to the listener; other HTTP codes end the loop
            // without notifying it.
            boolean shouldStop = statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || statusCode == HttpURLConnection.HTTP_FORBIDDEN
                    || statusCode == HttpURLConnection.HTTP_NOT_FOUND
                    || statusCode == HttpURLConnection.HTTP_CONFLICT;

            if (shouldStop && listener != null) {
                listener.onBeaconError(BeaconError.error(statusCode));
            }
        } else if (throwable instanceof BeaconException) {
            if (listener != null) {
                listener.onBeaconError(BeaconError.error(HttpURLConnection.HTTP_INTERNAL_ERROR));
            }
        } else {
            if (listener != null) {
                listener.onBeaconError(BeaconError.error(BeaconError.UNKNOWN));
            }
        }
    }

    /**
     * True only for HTTP 401, which triggers a token refresh and one retry.
     */
    private boolean isAccessForbidden(Throwable throwable) {
        return (throwable instanceof HttpException)
                && (((HttpException) throwable).code() == HttpURLConnection.HTTP_UNAUTHORIZED);
    }

    /**
     * True for HTTP 403 or 409, the codes the loop neither retries nor mocks.
     */
    private boolean shouldTerminate(Throwable throwable) {
        return throwable instanceof HttpException && (((HttpException) throwable).code() == HttpURLConnection.HTTP_FORBIDDEN
                || ((HttpException) throwable).code() == HttpURLConnection.HTTP_CONFLICT);
    }

    private BeaconRequestBody createBeaconRequestBody(boolean lastHeartbeat) {
        // Progress in whole seconds for VOD, so 45300 ms gives 45; live bodies carry null
        // progress.
        Integer progress = !isLive ? (int) currentPositionMs / 1000 : null;
        int type = isLive ? BeaconRequestBody.ACTION_LIVE : BeaconRequestBody.ACTION_VOD;
        long startedAt = this.startedAt;
        int contentId = this.contentId;
        String cid = this.cid.toString();
        @Nullable String pos = null;
        // LAST takes precedence over FIRST; pos stays null for regular heartbeats after the first.
        if (lastHeartbeat) {
            pos = "LAST";
        } else if (!sentFirstRequest) {
            pos = "FIRST";
        }
        int ctx = this.ctx;
        List<BeaconWatchContext> watchContext = this.watchContext;

        return new BeaconRequestBody(type, startedAt, contentId, cid, progress, pos, ctx, watchContext);
    }

    private Observable<BeaconResponse> heartbeat(String token, Pair<String, String> keys, BeaconRequestBody bodyParams) {
        // While paused, a live stream or a VOD whose progress equals the last handled progress
        // makes no network call and gets a mock carrying the remaining interval.
        if (isPaused() && (isLive || lastHeartbeatPosition == bodyParams.getProgress())) {
            return Observable.just(BeaconResponse.mock(getRemainHeartbeatInterval(lastHeartbeatIntervalSec), bodyParams.getProgress()));
        }

        // This body's progress is set on the server response, and onNext stores it as
        // lastHeartbeatPosition for the paused check.
        return endpoint.heartbeat("Bearer " + token, keys.first, keys.second, "dice", bodyParams)
                .map(beaconResponse -> beaconResponse.setProgress(bodyParams.getProgress()));
    }

    /**
     * While paused, subtracts the rounded seconds since the pause from intervalSec but never goes
     * below 1; 30 s after 40 s of pause gives max(1, -10) = 1.
     */
    private int getRemainHeartbeatInterval(int intervalSec) {
        if (isPaused()) {
            return Math.max(1, intervalSec - Math.round((SystemClock.elapsedRealtime() - pausedTimeMs) / 1000f));
        }
        return intervalSec;
    }

    private boolean isPaused() {
        return pausedTimeMs != C.TIME_UNSET;
    }

    private void resetPausedTime() {
        pausedTimeMs = C.TIME_UNSET;
    }

    private BeaconAPI createBeaconEndpoint() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();
        // Retrofit needs a base URL ending in '/', so one is appended to the configured url.
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(beaconServiceUrl + "/")
                .client(client)
                .build();
        return retrofit.create(BeaconAPI.class);
    }

    /**
     * Reads realm and apiKey from storage and pairs them as (realm, apiKey), which heartbeat()
     * sends as two separate request values.
     */
    private Observable<Pair<String, String>> getKeys() {
        return storage.getKeys(Arrays.asList(StoreKeys.realm.name(), StoreKeys.apiKey.name()))
                .map(map -> new Pair<>(map.get(StoreKeys.realm.name()), map.get(StoreKeys.apiKey.name())))
                .subscribeOn(Schedulers.io());
    }

    /**
     * A null or non-numeric id yields 0.
     */
    private int parseContentId(String contentId) {
        try {
            return Integer.parseInt(contentId);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Parsing via toString and parseDouble accepts both numbers such as a Double 3.0 and strings
     * such as "3.7", truncating both to 3; null or unparseable input returns defaultValue.
     */
    private int parseCtx(Object ctx, int defaultValue) {
        try {
            return (int)Double.parseDouble(ctx.toString());
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
