/*
 * ReportsManager fires tracking beacon URLs on a single background thread and passes analytic
 * events to registered observers. fireBeacon checks suppression on the caller's thread, then
 * queues fire, which fills in macros for each URL, may switch http to https, and sends an HTTP
 * GET. Failed responses go to the TrackingFailCallback given at construction. Observer callbacks
 * run synchronously on the caller's thread, each wrapped so an exception from one observer is
 * logged and the rest still run. The mSuppress flag is set by suppressReports and read by
 * shouldSuppress and raiseAnalyticUpdateCallback; ReportingParams carries the playhead, asset URI
 * and extra macros for one report.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.YoLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * This class is responsible for processing playout analytics. Reports are fired in an asynchronous
 * thread.
 */
class ReportsManager {

    /**
     * Receives one TrackingErrors.Error for each beacon URL whose response is not successful; it
     * is invoked from the HttpConnection response handler rather than directly from fire.
     */
    public interface TrackingFailCallback {
        void handle(TrackingErrors.Error e);
    }

    private final Session.SessionProperties mProperties;
    private final TrackingFailCallback mTrackingFailCallback;

    /**
     * Having one worker means queued beacon tasks run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * CopyOnWriteArraySet lets observers be added or removed while a raise method is iterating,
     * and it ignores a second registration of an equal observer.
     */
    private final Collection<AnalyticEventObserver> mObservers = new CopyOnWriteArraySet<>();
    private final Random mRnd = new Random();
    /**
     * When true, reports whose category is not in the excluded mask are dropped; see
     * shouldSuppress.
     */
    private boolean mSuppress;

    ReportsManager(Session.SessionProperties props, TrackingFailCallback callback) {
        mProperties = props;
        mTrackingFailCallback = callback;
    }

    /**
     * Stops accepting new beacon tasks, though tasks already queued still run; later fireBeacon
     * calls are then rejected and only logged.
     */
    void shutdown() {
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }

    void addAnalyticObserver(AnalyticEventObserver observer) {
        mObservers.add(observer);
    }

    void removeAnalyticObserver(AnalyticEventObserver observer) {
        mObservers.remove(observer);
    }

    boolean isObserversEmpty() {
        return mObservers.isEmpty();
    }

    // Accepts multiple TrackingReports from nested events whose tracking urls need to be fired.
    // Fires all in one go by appending all Urls into one TrackingReport
    void fireBeacons(List<TrackingReport> reports, ReportingParams reportParams) {
        // The merged report has an empty event type, so suppression and any failure report see
        // that empty type rather than the types of the nested reports.
        String event = "";
        List<String> urls = new ArrayList<>();
        for (TrackingReport tr : reports) {
            urls.addAll(tr.getTrackingUrls());
        }
        fireBeacon(new TrackingReport(event, urls), reportParams);
    }

    void fireBeacon(TrackingReport report, ReportingParams reportParams) {
        // A null report or an empty URL list returns before anything is queued.
        if (null == report || report.getTrackingUrls().isEmpty()) return;

        if (!shouldSuppress(report.getEventType())) {
            try {
                mExecutor.execute(() -> {
                    try {
                        fire(report, reportParams);
                    } catch (Exception caught) {
                        YoLog.e(Constant.getLogTag(), "Unable to fire tracking Urls for report:" +
                                caught.getMessage());
                        // The exception propagates out of the task after logging; the
                        // single-thread executor still runs later tasks.
                        throw caught;
                    }
                });
            } catch (RejectedExecutionException caught) {
                // Reached after shutdown; the report is dropped.
                YoLog.e(Constant.getLogTag(),
                        "Unable to execute fire beacon task for report:" + caught.getMessage());
            }
        }
    }

    /**
     * Only "start" and "end" are dispatched, and any other value is ignored. Advert callbacks skip
     * the suppression check.
     */
    void raiseAdvertCallback(String event, Advert advert, Session session) {

        if ("start".equals(event)) {
            for (AnalyticEventObserver observer : mObservers) {
                try {
                    observer.onAdvertStart(advert, session);
                } catch (Exception caught) {
                    YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
                }
            }
        } else if ("end".equals(event)) {
            for (AnalyticEventObserver observer : mObservers) {
                try {
                    observer.onAdvertEnd(session);
                } catch (Exception caught) {
                    YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
                }
            }
        }
    }

    /**
     * Works like raiseAdvertCallback but for ad breaks; it is also never suppressed.
     */
    void raiseAdBreakCallback(String event, AdBreak adbreak, Session session) {

        if ("start".equals(event)) {
            for (AnalyticEventObserver observer : mObservers) {
                try {
                    observer.onAdvertBreakStart(adbreak, session);
                } catch (Exception caught) {
                    YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
                }
            }
        } else if ("end".equals(event)) {
            for (AnalyticEventObserver observer : mObservers) {
                try {
                    observer.onAdvertBreakEnd(session);
                } catch (Exception caught) {
                    YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
                }
            }
        }
    }

    void raiseTrackingCallback(String event, Session session) {

        // Tracking events use the same category-based suppression as beacons.
        if (!shouldSuppress(event)) {
            for (AnalyticEventObserver observer : mObservers) {
                try {
                    observer.onTrackingEvent(event, session);
                } catch (Exception caught) {
                    YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
                }
            }
        }
    }

    void raiseAnalyticUpdateCallback(Session session) {
        // Reads the raw flag, so excluded categories do not exempt analytic updates from
        // suppression.
        if (!mSuppress) {
            for (AnalyticEventObserver observer : mObservers) {
                try {
                    observer.onAnalyticUpdate(session);
                } catch (Exception caught) {
                    YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
                }
            }
        }
    }

    /**
     * Early-return, session-error and tracking-error callbacks are never suppressed.
     */
    void raiseEarlyReturnCallback(AdBreak adbreak, Session session) {
        YoLog.trace("earlyreturn");
        for (AnalyticEventObserver observer : mObservers) {
            try {
                observer.onEarlyReturn(adbreak, session);
            } catch (Exception caught) {
                YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
            }
        }
    }

    void raiseSessionErrorCallback(AnalyticEventObserver.SessionError error, Session session) {
        YoLog.trace(String.format("sessionerror %d", error.ordinal()));
        for (AnalyticEventObserver observer : mObservers) {
            try {
                observer.onSessionError(error, session);
            } catch (Exception caught) {
                YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
            }
        }
    }

    void raiseTrackingErrorCallback(TrackingErrors.Error error, Session session) {
        for (AnalyticEventObserver observer : mObservers) {
            try {
                observer.onTrackingError(error, session);
            } catch (Exception caught) {
                YoLog.e(Constant.getLogTag(), "Exception caught from analytic observer", caught);
            }
        }
    }

    /**
     * Logs only on an actual change, so a repeated call with the same value does nothing.
     */
    void suppressReports(boolean suppress) {
        if (mSuppress != suppress) {
            mSuppress = suppress;
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), suppress ? "Suppress reports" : "Unsuppress reports");
        }
    }

    boolean reportsSuppressed() {
        return mSuppress;
    }

    private void fire(TrackingReport report, ReportingParams params) {
        // Substitution runs once per URL, so each URL gets its own cache buster and timestamp.
        for (String url : report.getTrackingUrls()) {
            String trackingUrl = performMacroSubstitutionForUrl(url, params);
            trackingUrl = applyEncryptedTracking(trackingUrl);
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), "Firing report url: " + trackingUrl);
            HttpConnection.get(new HttpRequest(trackingUrl,
                                        mProperties.getUserAgent(),
                                        mProperties.getResourceTimeout()),
                    event -> {
                        HttpResponse response = event.getPayload();
                        if (!response.isSuccess()) {
                            // A transport-level error code takes precedence over the HTTP status.
                            // For example, a 404 response whose error code is NONE reports 404.
                            int errorCode = Constant.ResponseErrorCode.NONE != response.getErrorCode() ?
                                            response.getErrorCode().getValue() : response.getStatus();
                            // The error reports the url as given, before macro substitution
                            TrackingErrors.Error trackingError =
                                new TrackingErrors.Error(url,
                                                         errorCode,
                                                         report.getEventType(),
                                                         report.getAdbreakIdentifier(),
                                                         report.getMediaIdentifier());
                            // Called once for each failing URL, with the report's event type and
                            // identifiers.
                            mTrackingFailCallback.handle(trackingError);
                        }
                    });
        }
    }

    /**
     * Built-in macros are replaced first, then the caller's macros, then the catch-all. Each macro
     * is matched in both its bracketed and its percent-encoded form, such as [TIMESTAMP] and
     * %5BTIMESTAMP%5D.
     */
    String performMacroSubstitutionForUrl(String url, ReportingParams params) {

        String timestamp = ConversionUtils.millisToTimestamp(System.currentTimeMillis());
        String playhead = ConversionUtils.millisToTimeString(params.getPlayhead());
        String advertPlayhead;

        // -1 means there is no advert playhead (see ReportingParams), and it is inserted as the
        // literal "-1" rather than as a time string.
        if (-1 == params.getAdvertPlayhead()) {
            advertPlayhead = "-1";
        } else {
            advertPlayhead = ConversionUtils.millisToTimeString(params.getAdvertPlayhead());
        }

        String assetUri;
        try {
            assetUri = URLEncoder.encode(params.getAssetUri(), "UTF-8");
            timestamp = URLEncoder.encode(timestamp, "UTF-8");
            playhead = URLEncoder.encode(playhead, "UTF-8");
            advertPlayhead = URLEncoder.encode(advertPlayhead, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            assetUri = params.getAssetUri();
        }

        // nextInt(100000000) returns 0 to 99,999,999, so the cache buster ranges from 10,000,000
        // to 109,999,999. For example, a draw of 5 gives "10000005".
        String cacheBuster = Integer.toString(10000000 + mRnd.nextInt(100000000));

        url = url
            .replace("[ASSETURI]", assetUri)
            .replace("%5BASSETURI%5D", assetUri)
            .replace("[CACHEBUSTING]", cacheBuster)
            .replace("%5BCACHEBUSTING%5D", cacheBuster)
            .replace("[TIMESTAMP]", timestamp)
            .replace("%5BTIMESTAMP%5D", timestamp)
            .replace("[CONTENTPLAYHEAD]", playhead)
            .replace("%5BCONTENTPLAYHEAD%5D", playhead)
            .replace("[MEDIAPLAYHEAD]", playhead)
            .replace("%5BMEDIAPLAYHEAD%5D", playhead)
            .replace("[ADPLAYHEAD]", advertPlayhead)
            .replace("%5BADPLAYHEAD%5D", advertPlayhead);

        // Caller macros run after the built-ins, so a key such as ASSETURI cannot override one
        // that is already replaced. Values are inserted as given, without URL encoding.
        for (Map.Entry<String, String> substitution : params.getMacroSubstitutions().entrySet()) {
            url = url
                .replace(String.format("[%s]", substitution.getKey()), substitution.getValue())
                .replace(String.format("%%5B%s%%5D", substitution.getKey()), substitution.getValue());
        }

        // Any macro left unresolved is replaced with -1
        return url
            .replaceAll("\\[(.*?)]", "-1")
            .replaceAll("%5B(.*?)%5D", "-1");
    }

    /**
     * When enabled, String.replace rewrites every "http:" in the URL, including any inside query
     * parameters.
     */
    String applyEncryptedTracking(String url) {
        return mProperties.getApplyEncryptedTracking() ?
            url.replace("http:", "https:"):
            url;
    }

    boolean shouldSuppress(String eventType) {
        // A report is suppressed only while suppression is on and its category shares no bit with
        // the excluded mask. For example, a mask of 0b0100 and a category of 0b0100 give a nonzero
        // AND, so that report still fires.
        return (0 == (TrackingReport.categoryForEvent(eventType) & mProperties.getExcludedCategories()))
                && mSuppress;
    }

    /**
     * Holds the playback state for one report, fixed at construction.
     */
    static class ReportingParams {
        private final long mPlayhead;
        private final long mAdvertPlayhead;
        private final String mAssetUri;
        private final HashMap<String, String> mMacroSubstitutions;

        ReportingParams(long playhead) {
            // Uses no advert playhead (-1), an empty asset URI and no extra macros.
            this(playhead, -1, null, null);
        }

        ReportingParams(long playhead, long advertStart, String assetUri, Map<String, String> macroSubstitutions) {
            mPlayhead = playhead;
            // advertStart is on the same timeline as playhead. A playhead of 95000 with a start of
            // 90000 gives 5000, and any negative start gives -1.
            mAdvertPlayhead = advertStart >= 0 ? (mPlayhead - advertStart) : -1;
            // A null URI becomes "", so URLEncoder.encode never receives null.
            mAssetUri = assetUri != null ? assetUri : "";
            // Copying the map keeps later changes to the caller's map from affecting this report.
            mMacroSubstitutions = (macroSubstitutions != null) ?
                    new HashMap<>(macroSubstitutions):new HashMap<>();
        }

        long getPlayhead() {
            return mPlayhead;
        }

        long getAdvertPlayhead() {
            return mAdvertPlayhead;
        }

        String getAssetUri() {
            return mAssetUri;
        }

        Map<String, String> getMacroSubstitutions() {
            // Returns a read-only view, so callers cannot change the stored macros.
            return Collections.unmodifiableMap(mMacroSubstitutions);
        }
    }
}
