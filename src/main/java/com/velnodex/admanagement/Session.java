package com.velnodex.admanagement;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.internal.JSONParser;
import com.velnodex.admanagement.internal.PlaylistPayload;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Abstract representation of an ad session ready for playback.
 */
//A playback session is triggered when a user requests media for playback. The session is then subsequently
//described by the playback formats of the content. The three available formats are Live, DVRLive and Video
//On Demand.
public abstract class Session implements PlaybackEventHandler,
        PlaybackPolicy,
        AnalyticBroker {

    public static final int BREAK_EVENTS = 1;

    /**
     * Result code when the connection failed.
     */
    public static final int CONNECTION_ERROR = -1;

    /**
     * Result code when the connection timed out.
     */
    public static final int CONNECTION_TIMEOUT = -2;

    /**
     * Result code when the playback URL was taken from a fallback response.
     */
    public static final int FALLBACK_URL = -21;

    /**
     * This shares the value -1 with CONNECTION_ERROR, so the two cannot be told apart by value
     * alone.
     */
    public static final int INVALID_WINDOW = -1;

    /**
     * Result code when a URL could not be parsed.
     */
    public static final int MALFORMED_URL = -3;

    public static final int NO_DVRLIVE = -11;

    public static final int PARTIAL_VMAP = -22;

    public static final int PROXY_ERROR = -12;

    public static final int TIMELINE_EVENTS = 2;

    /**
     * Result code when the manifest could not be processed.
     */
    public static final int UNKNOWN_FORMAT = -20;

    /**
     * One executor is shared by all sessions, so tasks submitted to it run one at a time, in the
     * order they were submitted.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private ReportsManager mReportsManager;


    //separate queues for linear, non-linear and display ad breaks
    final List<AdBreak> mLinearAdBreaks = Collections.synchronizedList(new ArrayList<AdBreak>());
    final List<AdBreak> mNonLinearAdBreaks = Collections.synchronizedList(new ArrayList<AdBreak>());
    final List<AdBreak> mDisplayAdBreaks = Collections.synchronizedList(new ArrayList<AdBreak>());
    private boolean mPlaybackBuffering = false;
    private boolean mPlaying = false;

    //Set when a session initialises. A session playback URL may be unpacked to a different value, defined in the manifest/segment. Always use this
    //URL for playback
    private String mPlaybackUrl;

    private String mIdentifier = "";
    private AdBreak mCurrentAdBreak;
    private Advert mCurrentAdvert;

    //During initialisation a manifest will be loaded, from which an analytics URL can be extracted
    private String mAnalyticsUrl;

    //The analytics payload which corresponds to the most recent one loaded for the current ad break.
    private AnalyticPayload mLastAnalyticUpdate = null;

    //A playback session playhead is the position of the ad session, from 0 (in milliseconds), corresponding to the current
    //position within the content.
    private long mPlayhead = 0;

    //Previous playhead state
    private long mLastPlayed = 0;

    //Periodic playhead place holder in debug traces
    private long mLastTraced = 0;

    private SessionState mSessionState = SessionState.NONE;
    private int mResultCode = 0;

    PlaybackPolicyHandler mPolicyHandler = null;
    PlaybackPolicyHandler mDefaultPlaybackPolicyHandler = null;

    /**
     * This is the default target duration in milliseconds, and it also caps the consecutive break
     * tolerance.
     */
    private int mTargetDuration = 11000;

    ParsingErrors mParsingErrors = new ParsingErrors();
    UnresolvedBreakErrors mUnresolvedBreakErrors = new UnresolvedBreakErrors();

    private final SessionProperties mSessionProperties;

    Session(SessionProperties sessionProperties) {
        // The properties are copied so that later changes to the caller's object do not affect
        // this session. A null argument leaves the defaults in place.
        mSessionProperties = new SessionProperties(sessionProperties);
        // The callback looks up the reports manager through getReportsManager() when it fires, not
        // when it is built, so a manager installed later with setReportsManager() still receives
        // tracking error callbacks for this session.
        mReportsManager = new ReportsManager(mSessionProperties, errorType -> getReportsManager().raiseTrackingErrorCallback(errorType, this));
        // getPlaybackMode() runs here, before any subclass constructor body, so subclass
        // implementations must not rely on their own instance fields.
        Log.d(Constant.getLogTag(), String.format("Velnodex AdManagement SDK for Android v%s (%s)", "3.8.1", getPlaybackMode()));
        YoLog.trace(String.format("sdk android %s %s", "3.8.1", getPlaybackMode()));
        Log.d(Constant.getLogTag(), "Debug flag(s): " + YoLog.resolveDebugFlags());
        Log.d(Constant.getLogTag(), mSessionProperties.toString());
    }

    public abstract PlaybackMode getPlaybackMode();

    String getAnalyticsUrl() {
        return mAnalyticsUrl;
    }

    AnalyticPayload getLastAnalyticUpdate() {
        return mLastAnalyticUpdate;
    }

    long getPlayhead() {
        return mPlayhead;
    }

    long getLastPlayed() {
        return mLastPlayed;
    }

    ReportsManager getReportsManager() {
        return mReportsManager;
    }

    void setAnalyticsUrl(String analyticsUrl) {
        mAnalyticsUrl = analyticsUrl;
    }

    void setLastAnalyticUpdate(AnalyticPayload lastAnalyticUpdate) {
        mLastAnalyticUpdate = lastAnalyticUpdate;
    }

    synchronized void setCurrentAdBreak(AdBreak currentAdBreak) {
        mCurrentAdBreak = currentAdBreak;
    }

    synchronized void setCurrentAdvert(Advert currentAdvert) {
        mCurrentAdvert = currentAdvert;
    }

    void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    void setPlaybackUrl(String url) {
        mPlaybackUrl = url;
    }

    void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    void setPlayhead(long offset) {
        mPlayhead = offset;
    }

    void setState(SessionState state) {
        mSessionState = state;
    }

    boolean isPlaybackBuffering() {
        return mPlaybackBuffering;
    }

    boolean isPlaying() {
        return mPlaying;
    }

    int getTargetDuration() {
        return mTargetDuration;
    }

    void setTargetDuration(int milliseconds) {
        mTargetDuration = milliseconds;
    }

    void completeWithStatus(SessionState result, int errCode) {
        setState(result);
        setResultCode(errCode);
        if (result == SessionState.INITIALISED) {
            // define point of time when session has been started (initialized)
            YoLog.trace("sessionStart");
        }
    }

    //Utility method for handling a JSON response from which only the playback URL can be taken
    void initialiseFromJsonResponse(HttpResponse response) {
        try {
            // Even when parsing succeeds the session gets no analytics, and FALLBACK_URL is
            // reported either way. On failure the playback URL is left as it was.
            setPlaybackUrl(JSONParser.parseUrl(new String(response.getContent(),
                    StandardCharsets.UTF_8)).toString());
            completeWithStatus(SessionState.NO_ANALYTICS, FALLBACK_URL);
        } catch (JSONException | MalformedURLException e) {
            YoLog.e(Constant.getLogTag(), "Could not parse URL from JSON", e);
            completeWithStatus(SessionState.FAILED, FALLBACK_URL);
        }
    }

    /**
     * Interpret an error status within a service response.
     *
     * @param response A response which did not return {@code HTTP_STATUS_OK}. If present, the response error code has precedence
     *                 over the HTTP status.
     * @return {@link Session#CONNECTION_ERROR}, {@link Session#CONNECTION_TIMEOUT} or HTTP status.
     */
    static int getResponseErrorStatus(HttpResponse response) {
        int errorStatus = response.getErrorCode().getValue();
        // An error code of 0 means the response carries none, so the HTTP status is reported
        // instead.
        if (errorStatus == 0)
            errorStatus = response.getStatus();
        return errorStatus;
    }

    /**
     * Use this method to add an {@code AnalyticEventObserver}. Analytic callbacks will notify registered observers on delivery state of tracking beacons or events.
     * It is recommended that the same instance is passed to {@see removeAnalyticObserver}. For simplicity, an anonymous class may be used for the observer.
     * <p>
     * Parsing errors which are signalled via {@link AnalyticEventObserver.SessionError} may be fetched using
     * {@link Session#getParsingErrors()}.
     *
     * @param observer An object implementing the methods defined by the {@code AnalyticEventObserver} interface. If {@code observer} is null, the input parameter
     *                 will be ignored.
     */
    @SuppressWarnings("WeakerAccess")
    public void addAnalyticObserver(AnalyticEventObserver observer) {
        if (observer != null) {
            mReportsManager.addAnalyticObserver(observer);
            // Parsing errors are kept, so every newly added observer is told about them again.
            if (!mParsingErrors.isEmpty()) {
                getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR, this);
            }
            // Unresolved break errors are cleared before the callback, so only the first observer
            // added after they occur is notified of them.
            if (!mUnresolvedBreakErrors.isEmpty()) {
                mUnresolvedBreakErrors.clear();
                getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.UNRESOLVED_BREAK, this);
            }
        } else {
            YoLog.e(Constant.getLogTag(), "addAnalyticObserver: observer was null");
        }
    }

    /**
     * For valid sessions this method may be used to fetch the current ad breaks available for playback.
     * The list is returned as an unmodifiable list.
     *
     * @param breakType One of the supported {@link com.velnodex.admanagement.AdBreak.BreakType} enumerated types.
     * @return List of {@code AdBreak} objects of the given type, or an empty list for any other type.
     */
    @SuppressWarnings("WeakerAccess")
    public List<AdBreak> getAdBreaks(AdBreak.BreakType breakType) {
        // A null break type throws here, because switching on a null enum fails.
        switch (breakType) {
            case LINEAR:
                // This is a read-only view of the live list, not a copy, so it reflects later
                // changes. Callers iterating it should synchronize on the returned list.
                return Collections.unmodifiableList(mLinearAdBreaks);
            case NONLINEAR:
                return Collections.unmodifiableList(mNonLinearAdBreaks);
            case DISPLAY:
                return Collections.unmodifiableList(mDisplayAdBreaks);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Notifies the SDK that the particular ad break can no longer be used for display.
     * The ad break is removed from both the non-linear and the display ad breaks.
     *
     * @param adBreak Reference to a non-linear or display {@link AdBreak} object.
     */
    @SuppressWarnings("WeakerAccess")
    public void removeNonLinearAdBreak(AdBreak adBreak) {
        // The break is removed from both lists because callers need not say which one holds it. A
        // list without it is left unchanged.
        mNonLinearAdBreaks.remove(adBreak);
        mDisplayAdBreaks.remove(adBreak);
    }

    /**
     * This method removes all non-linear and display ad breaks.
     */
    @SuppressWarnings("WeakerAccess")
    public void removeAllNonLinearAdBreaks() {
        mNonLinearAdBreaks.clear();
        mDisplayAdBreaks.clear();
    }

    /**
     * Fetch the current ad break in progress.
     *
     * @return Instance of the current ad break for the session or null if there is no ad break playing.
     */
    @SuppressWarnings("WeakerAccess")
    public synchronized AdBreak getCurrentAdBreak() {
        return mCurrentAdBreak;
    }

    /**
     * Fetch the current advert in progress.
     *
     * @return Instance of the ad for current session or null if there is no active ad playing.
     */
    @SuppressWarnings("WeakerAccess")
    public synchronized Advert getCurrentAdvert() {
        return mCurrentAdvert;
    }

    /**
     * Obtain the reason for session initialisation.
     *
     * @return Return code from initialisation. This can be one of several states, listed here as HTTP status or SDK defined codes.</br>
     * <b>Values:</b></br>
     * <ul>
     * <li>>= 200</li>
     * <li>{@link Session#CONNECTION_ERROR}</li>
     * <li>{@link Session#CONNECTION_TIMEOUT}</li>
     * <li>{@link Session#MALFORMED_URL}</li>
     * <li>{@link Session#PROXY_ERROR}</li>
     * <li>{@link Session#NO_DVRLIVE}</li>
     * <li>{@link Session#UNKNOWN_FORMAT}</li>
     * <li>{@link Session#FALLBACK_URL}</li>
     * </ul>
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * Obtain the stream identifier expressed in the stream manifest
     *
     * @return An identifier defining the current media stream
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Obtain the artifact for playback.
     *
     * @return the playback url for content. This value may change during the normal course of a session.
     */
    @SuppressWarnings("WeakerAccess")
    public String getPlaybackUrl() {
        return mPlaybackUrl;
    }

    /**
     * A {@link UUID} is assigned to a session through its {@link SessionProperties} and may be used to shutdown a session
     * using {@link SessionFactory#shutdown(UUID)}
     *
     * @return Retrieve the {@link UUID} assigned to this {@link Session} instance
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public UUID getToken() {
        return mSessionProperties.mToken;
    }

    /**
     * Query the current session state.
     *
     * @return One of the {@link SessionState} values; {@link SessionState#SHUTDOWN} if the session has been shutdown
     */
    @SuppressWarnings("unused")
    public SessionState getSessionState() {
        return mSessionState;
    }

    /**
     * Use this method to remove an instance from the observer list. Note the the observer list is maintained on a background thread,
     * therefore there could be asynchronous thread issues if an attempt is made to remove the instance inside one of the
     * {@see AnalyticEventObserver} callback methods.
     *
     * @param observer An object implementing the methods defined by the {@code AnalyticEventObserver} interface, currently present within the observer list
     */
    @SuppressWarnings("unused")
    public void removeAnalyticObserver(AnalyticEventObserver observer) {
        mReportsManager.removeAnalyticObserver(observer);
    }

    /**
     * You may set a custom policy handler object by passing one to this function. Passing a null object will reset the handler back to the default.
     * The passed object's {@see setPlaybackMode} method will be called immediately.
     *
     * @param handler A custom object implementing the methods defined by the {@code PlaybackPolicyHandler} protocol, or null to reset to default
     */
    @SuppressWarnings("unused")
    public void setPlaybackPolicyHandler(PlaybackPolicyHandler handler) {
        //Either this is a custom object or the default one
        if (handler == null)
            handler = mDefaultPlaybackPolicyHandler;
        // The handler is stored before setPlaybackMode is called, so it stays installed even if
        // that call throws.
        mPolicyHandler = handler;

        try {
            handler.setPlaybackMode(getPlaybackMode());
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
        }

        // keep the built-in policy handler as fallback for exceptions thrown from a user-defined policy
        if (mPolicyHandler instanceof DefaultPlaybackPolicyHandler)
            mDefaultPlaybackPolicyHandler = mPolicyHandler;
    }

    /**
     * SDK emitted warnings generated whilst parsing documents for this session.
     *
     * @return A copy of the list containing warnings emitted whilst parsing the main manifest in addition to any subsequent documents resolved for this session.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public List<ParsingErrors.Error> getParsingErrors() {
        return mParsingErrors.copy();
    }

    /**
     * Shutdown the session, clearing all pending reports and clearing the current active session.
     */
    @SuppressWarnings("unused")
    public synchronized void shutdown() {
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Session shutdown");
        // Playback is stopped first so that a closeLinear beacon can still be fired before the
        // reports manager is shut down.
        onPlaybackStop();
        mReportsManager.shutdown();
        setState(SessionState.SHUTDOWN);
        // The state is set to SHUTDOWN before the factory is told, so the session already reports
        // SHUTDOWN when it is removed by token.
        SessionFactory.shutdown(getToken());
        // define point of time when session has been shutdown
        YoLog.trace("sessionEnd");
    }

    /**
     * If instructed to suppress analytics, reports will be queued against the appropriate events. On restoration of analytic events,
     * the SDK will de-queue all suppressed reports.
     * <p>
     * On disabling suppression, the breakStart report of the current ad break, if any, is fired.
     *
     * @param suppressed Set On to suppress analytic beacons or Off to de-queue
     */
    @SuppressWarnings("unused")
    public void suppressAnalytics(boolean suppressed) {
        // Suppression is changed first so that the breakStart beacon fired below is not queued as
        // a suppressed report.
        mReportsManager.suppressReports(suppressed);
        if (!suppressed) {
            // A local copy is used so the null check and the use refer to the same break, even if
            // another thread replaces mCurrentAdBreak in between.
            AdBreak current = mCurrentAdBreak;
            if (current != null) {
                //Obtain the tracking report for breakStart and fire it at the current playhead
                final TrackingReport breakStart = current.getTrackingReport("breakStart", true);
                getReportsManager().fireBeacon(breakStart, new ReportsManager.ReportingParams(getPlayhead()));
            }
        }
    }

    /**
     * Indication of suppressed state.
     *
     * @return {@code true} if reports are suppressed, {@code false} otherwise.
     */
    @SuppressWarnings("unused")
    public boolean analyticsSuppressed() {
        return mReportsManager.reportsSuppressed();
    }

    /**
     * Core playback timeline event handler
     *
     * @param playhead The ad break playhead
     */
    void signalTimelineTrackingEvents(final long playhead) {
        // The advert is read once into a local variable so that a concurrent setCurrentAdvert()
        // cannot swap it between the checks and the reporting below.
        final Advert currentAdvert = mCurrentAdvert;
        if (currentAdvert != null && currentAdvert.isActive() && !currentAdvert.isFiller()) {
            final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(),
                    currentAdvert.getStart(),
                    currentAdvert.getLinearCreative().getAssetUri(),
                    currentAdvert.getMacroSubstitutions());

            // Keys are collected and removed after the loop rather than during it, so the schedule
            // is not changed while it is being iterated. Each entry that fires is removed, so a
            // later playhead update cannot fire it again.
            final ArrayList<Integer> scheduleKeys = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : currentAdvert.getTrackingSchedule().entrySet()) {
                // test whether the playhead has reached a time offset (expressed in tracking schedule)
                // at which any tracking event should have been fired... e.g. firstQuartile,
                // midpoint, thirdQuartile, complete, progress
                // a 10 ms allowance is added to the playhead
                if (playhead + 10 >= entry.getKey()) {
                    YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), String.format(Locale.ROOT, "Tracking entry retrieved: %s at:%dms", entry.getValue(), playhead + 10));
                    scheduleKeys.add(entry.getKey());
                    final TrackingReport report = currentAdvert.getTrackingReportLinear(entry.getValue());
                    // report could be null, where no beacon is available for this event
                    if (report != null) {
                        mReportsManager.fireBeacon(report, reportingParams);
                    }
                    String event = entry.getValue();
                    // The schedule key keeps its suffix for the beacon lookup above, but observers
                    // only ever receive the plain "progress" name.
                    if (entry.getValue().contains("progress")) {
                        // progress events carry a suffix in the tracking schedule
                        // to allow identification of the different beacon urls
                        event = "progress";
                    }
                    YoLog.trace("timelineEvent " + event);
                    mReportsManager.raiseTrackingCallback(event, this);
                }
            }
            // This removes the keys from whatever mCurrentAdvert holds at this point, which is
            // read again rather than taken from the local snapshot.
            removeKeysFromTrackingSchedule(scheduleKeys);
        }
    }

    void removeKeysFromTrackingSchedule(final List<Integer> keys) {
        for (final Integer key : keys) {
            mCurrentAdvert.removeFromTrackingSchedule(key);
        }
    }

    /**
     * Signal a tracking event beacon based on a user action for the current advert.
     *
     * @param action    Name of the user interaction tracking event
     */
    private void signalActionTrackingEvent(final String action) {
        final Advert currentAdvert = mCurrentAdvert;
        // Observers receive the action callback even when the advert has no beacons for it. A null
        // or empty action is ignored.
        if (currentAdvert != null && currentAdvert.isActive() && !currentAdvert.isFiller() && !TextUtils.isEmpty(action)) {
            YoLog.trace("actionEvent " + action);
            final List<TrackingReport> reports = currentAdvert.getTrackingReports(action);
            final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(),
                    currentAdvert.getStart(),
                    currentAdvert.getLinearCreative().getAssetUri(),
                    currentAdvert.getMacroSubstitutions());
            if (!reports.isEmpty()) {
                mReportsManager.fireBeacons(reports, reportingParams);
            }
            mReportsManager.raiseTrackingCallback(action, this);
        }
    }

    /**
     * Fire the impressions report associated with current advert
     */
    @SuppressWarnings("unused")
    void fireImpressionReport() {
        final Advert currentAdvert = mCurrentAdvert;
        if (currentAdvert != null && currentAdvert.isActive()) {
            final TrackingReport impressions = currentAdvert.getImpressions(true);
            if (impressions != null) {
                // The beacon is fired from a copy because the original report loses its URLs just
                // below. Copying first keeps the URLs in the beacon while making sure a second
                // call for the same advert has nothing left to send.
                final TrackingReport report = new TrackingReport(impressions); //copy impressions tracking report
                final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(),
                        currentAdvert.getStart(),
                        currentAdvert.getLinearCreative().getAssetUri(),
                        currentAdvert.getMacroSubstitutions());
                mReportsManager.fireBeacon(report, reportingParams);

                // impressions report is fired only once; remove attached tracking urls to impressions for
                // advert, maintaining tracking report
                impressions.removeTrackingUrls();
                YoLog.trace("impression");
            }
        }
    }

    /**
     * Fetch advert associated with creative instance
     *
     * @param creative creative instance
     * @return advert associated with this creative;
     * otherwise null
     */
    Advert getAdvertForCreative(final Creative creative) {
        final Advert currentAdvert = mCurrentAdvert;
        // Creatives are matched by identity, not by equals().
        if (currentAdvert != null && currentAdvert.isActive() && currentAdvert.getLinearCreative() == creative) {
            return currentAdvert;
        } else if (creative.isNonLinear()) {
            Advert advert = getAdvertForCreative(creative, mNonLinearAdBreaks);
            if (advert != null)
                return advert;
            // otherwise look within the display breaks
            return getAdvertForCreative(creative, mDisplayAdBreaks);
        } else if (creative instanceof LinearCreative) {
            // A linear creative that is not the current advert's creative yields null without
            // searching the linear breaks. Only creatives that are neither non-linear nor
            // LinearCreative reach the search below.
            return null; // not associated with currently playing ad, as current advert is tested above
        }
        // if all else fails
        return getAdvertForCreative(creative, mLinearAdBreaks);
    }

    void setReportsManager(ReportsManager reportsManager) {
        mReportsManager = reportsManager;
    }

    void clearLinearAdBreaks() {
        mLinearAdBreaks.clear();
    }

    void addLinearAdBreak(AdBreak adBreak) {
        mLinearAdBreaks.add(adBreak);
    }

    void onSessionTimeout() {
        YoLog.e(Constant.getLogTag(), "Velnodex Session has expired");
        setState(SessionState.SHUTDOWN);
        getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.TIMEOUT, this);
    }

    /**
     * Fetch ad break containing the supplied playhead
     *
     * @param playhead playhead default zero, or breakStart
     * @return expected break for supplied playhead value.
     */
    protected synchronized AdBreak getAdBreakForPlayhead(long playhead) {
        // Returns the first break whose half-open range [start, start + duration) holds the
        // playhead. For example, a break at 30000 lasting 15000 covers 30000 to 44999, and a
        // playhead of 45000 is outside it.
        for (AdBreak adBreak : mLinearAdBreaks) {
            if (adBreak.getStart() <= playhead) {
                if (playhead < adBreak.getStart() + adBreak.getDuration())
                    return adBreak;
            }
        }

        return null;
    }

    /**
     * Rationalise effects of an early return on the ad break containing the supplied playhead
     *
     * @param playhead playhead default zero, or breakStart
     */
    void adjustForEarlyReturn(final long playhead) {
        // A playhead of 0 means there is no early return to handle, so nothing is looked up.
        if (playhead != 0) {
            final AdBreak adBreak = getAdBreakForPlayhead(playhead);
            if (adBreak != null && adBreak.adjustForEarlyReturn(playhead)) {
                getReportsManager().raiseEarlyReturnCallback(adBreak, this);
                //remove the ad break if it is no longer valid after the adjustment
                if (!adBreak.isValid()) {
                    // A break that the adjustment left invalid is dropped so that it cannot be
                    // found again by playhead.
                    mLinearAdBreaks.remove(adBreak);
                }
            }
        }
    }

    /**
     * Fetch the advert within the supplied ad break collection which is associated with the creative instance.
     *
     * @param breaks  collection of ad breaks
     * @param creative creative to look for
     * @return associated advert, or null if none is found
     */
    private static Advert getAdvertForCreative(final Creative creative, final List<AdBreak> breaks) {
        for (AdBreak adBreak : breaks) {
            final Advert advert = adBreak.getAdvertForCreative(creative);
            if (advert != null) {
                return advert;
            }
        }
        return null;
    }

    @Override
    public ParsingErrors getParsingErrorsList() {
        return mParsingErrors;
    }

    /**
     * Fire submitted tracking report externally, using the current advert, if any, for the reporting parameters.
     *
     * @param report tracking report instance
     */
    @Override
    public void fireTrackingReport(TrackingReport report) {
        // Without a current advert the beacon still fires, with offset 0 and no asset URI or macro
        // substitutions.
        final Advert currentAdvert = getCurrentAdvert();
        String assetUri = null;
        long offset = 0;
        Map<String, String> macroSubstitutions = null;
        if (currentAdvert != null) {
            offset = currentAdvert.getStart();
            macroSubstitutions = currentAdvert.getMacroSubstitutions();
            if (currentAdvert.getLinearCreative() != null) {
                assetUri = currentAdvert.getLinearCreative().getAssetUri();
            }
        }
        // define API usage that has been called to fire tracking report
        YoLog.trace("trackingEvent " + report.getEventType());
        final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(), offset, assetUri, macroSubstitutions);
        mReportsManager.fireBeacon(report, reportingParams);
    }

    /**
     * Fire submitted tracking report externally for the advert associated with the creative.
     *
     * @param report  tracking report instance
     * @param creative the creative with which this event beacon is associated; nothing is fired if no advert
     *                is associated with it.
     */
    @Override
    public void fireTrackingReport(final TrackingReport report, final Creative creative) {
        final Advert advert = getAdvertForCreative(creative);
        if (advert != null) {
            String assetUri = null;
            if (advert.getLinearCreative() != null) {
                assetUri = advert.getLinearCreative().getAssetUri();
            }
            // define API usage that has been called to fire tracking report
            YoLog.trace("trackingEvent " + report.getEventType());
            final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(), advert.getStart(), assetUri, advert.getMacroSubstitutions());
            mReportsManager.fireBeacon(report, reportingParams);
        }
    }

    /**
     * Fire submitted tracking report externally for an icon of the current advert.
     *
     * @param report tracking report instance
     * @param icon   the icon with which this event beacon is associated; this needs to be associated with
     *               current advert instance.
     */
    @Override
    public void fireTrackingReport(final TrackingReport report, final IndustryIcon icon) {
        final Advert currentAdvert = mCurrentAdvert;
        // The icon must belong to the current, active advert, or nothing is fired.
        if (currentAdvert != null && currentAdvert.isActive() && currentAdvert.containsIcon(icon)) {
            String assetUri = null;
            if (currentAdvert.getLinearCreative() != null) {
                assetUri = currentAdvert.getLinearCreative().getAssetUri();
            }
            // define API usage that has been called to fire tracking report
            YoLog.trace("trackingEvent " + report.getEventType());
            final ReportsManager.ReportingParams reportingParams = new ReportsManager.ReportingParams(getPlayhead(), currentAdvert.getStart(), assetUri, currentAdvert.getMacroSubstitutions());
            mReportsManager.fireBeacon(report, reportingParams);
        }
    }

    /**
     * To be called when a creative event has been raised. The callback is only raised when the creative
     * is associated with an advert.
     *
     * @param trackingEvent identifier for callback to be raised
     * @param adCreative    identifier for creative associated with the callback
     */
    @Override
    public void notifyTrackingEvent(final String trackingEvent, final Creative adCreative) {
        final Advert advert = getAdvertForCreative(adCreative);
        // The callback is raised only if the creative can be tied to an advert.
        if (advert != null) {
            // define API usage that has been called to fire tracking report
            YoLog.trace("trackingEvent " + trackingEvent);
            mReportsManager.raiseTrackingCallback(trackingEvent, this);
        }
    }

    @Override
    public SessionProperties getSessionProperties() {
        return mSessionProperties;
    }


    /**
     * Detect back-to-back linear breaks with the same position: a new break starting before the end of the last break,
     * or within the consecutive break tolerance (limited by the target duration) after it, is moved to the end of the last break.
     */
    @Override
    public long normaliseAdBreakStart(final long start, final String position) {
        // Only the last linear break in the list is compared, so breaks must be added in start
        // order for this to catch back-to-back breaks. For example, with a last break at 60000
        // lasting 30000 (end 90000), a tolerance of 6000 and a target duration of 11000, a start
        // of 85000 or 94000 becomes 90000, while 97000 is kept as it is.
        if (!mLinearAdBreaks.isEmpty()) {
            final AdBreak lastBreak = mLinearAdBreaks.get(mLinearAdBreaks.size() - 1);
            final String normalisedPosition = AdBreak.normalisePosition(position, start, AdBreak.BreakType.LINEAR);
            if (lastBreak.getPosition().equalsIgnoreCase(normalisedPosition)) {
                final long lastBreakEnd = lastBreak.getStart() + lastBreak.getDuration();
                // The tolerance is capped by the target duration, so a large tolerance cannot
                // merge breaks that are further apart than one target duration. With the default
                // tolerance of 0, only overlapping starts are moved.
                final long minSeparation = Math.min(mSessionProperties.getConsecutiveBreakTolerance(), getTargetDuration());
                if (lastBreakEnd > start) {
                    return lastBreakEnd;
                } else if (lastBreakEnd < start && (start - lastBreakEnd) < minSeparation) {
                    return lastBreakEnd;
                }
            }
        }
        return start;
    }

    /**
     * Protected method for all {@link Session} instances for processing of manifest payload and verifying success
     * or failure of the initialization process.
     *
     * @param payload manifest payload for processing
     * @return true if manifest processing is unsuccessful, false if manifest
     * processing is a success; as setting error code in this method,
     * all instances of the caller should safely return depending on return state
     */
    protected boolean checkPayloadErrors(PlaylistPayload payload, String playbackUrl) {
        // on failure the supplied playback url is used and the result code
        // gives the reason for the failure

        if (payload == null) {
            setPlaybackUrl(playbackUrl);
            YoLog.w(Constant.getLogTag(), "Manifest processing unsuccessful");
            completeWithStatus(SessionState.NO_ANALYTICS, UNKNOWN_FORMAT);
            return true;
        }

        if (TextUtils.isEmpty(payload.getAnalyticUrl())) {
            setPlaybackUrl(playbackUrl);
            YoLog.w(Constant.getLogTag(), "Analytics URL not found in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, 0);
            return true;
        }

        if (HttpConnection.getUrl(payload.getAnalyticUrl()) == null) {
            setPlaybackUrl(playbackUrl);
            YoLog.w(Constant.getLogTag(), "Malformed analytics URL in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, MALFORMED_URL);
            return true;
        }

        if (TextUtils.isEmpty(payload.getLocation())) {
            setPlaybackUrl(playbackUrl);
            YoLog.w(Constant.getLogTag(), "Unable to build playback URL from manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, 0);
            return true;
        }

        if (HttpConnection.getUrl(payload.getLocation()) == null) {
            setPlaybackUrl(playbackUrl);
            YoLog.w(Constant.getLogTag(), "Malformed playback URL in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, MALFORMED_URL);
            return true;
        }
        return false;
    }

    /* ###############################################################################
     *
     * LINEAR PLAYBACK EVENT HANDLERS
     * AND QUERIES TO NEGOTIATE SEAMLESS TRANSITION AND BLOCKING EVENTS
     *
     *  ##############################################################################*/
    @Override
    public void onPlayerEvent(PlayerEvent event, long eventTime) {
        YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), "New player event: " + event + " at:" + eventTime);
        // Events not listed here are ignored.
        switch (event) {
            case READY:
                onPlaybackReady();
                break;
            case START:
                onPlaybackStart(eventTime);
                break;
            case STOP:
                onPlaybackStop();
                break;
            case PAUSE:
                onPlaybackPause();
                break;
            case RESUME:
                onPlaybackResume();
                break;
            case STALL:
                onPlaybackStall();
                break;
            case CONTINUE:
                onPlaybackContinue();
                break;
            case ADVERT_REWIND:
                onPlaybackRewind(eventTime);
                break;
            case ADVERT_SKIP:
                onAdvertSkip(eventTime);
                break;
            case SEEK:
                onPlaybackSeek(eventTime);
                break;
        }
        YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), "Playing: " + mPlaying + ", Buffering:" + mPlaybackBuffering);
    }

    @Override
    public void onTimedMetadata(TimedMetadata metadata) {
        //Stub for subclasses to override
    }

    @Override
    public void onPlayheadUpdate(long mediaTime) {

        // A trace is written on the first update, whenever the playhead goes backwards, or after
        // at least 5000 ms of progress. For example, after a trace at 10000, 14999 is skipped and
        // 15000 is traced.
        if(mLastTraced == 0 || (mediaTime < mLastTraced || (mediaTime - mLastTraced) >= 5000L)) {
            YoLog.trace("sdk playhead " + mediaTime);
            mLastTraced = mediaTime;
        }

        //During mPlayhead update, this is set to the value of previous old playhead position
        mLastPlayed = mPlayhead;
        mPlayhead = mediaTime;
    }

    @Override
    public void onViewSizeChange(ViewSize size) {
        switch (size) {
            case EXPANDED:
                signalActionTrackingEvent("playerExpand");
                break;
            case COLLAPSED:
                signalActionTrackingEvent("playerCollapse");
                break;
        }
    }

    @Override
    public void onVolumeChange(boolean muted) {
        if (muted) {
            signalActionTrackingEvent("mute");
        } else {
            signalActionTrackingEvent("unmute");
        }
    }

    public void onPlaybackReady() {
        // READY only writes a trace; it changes no playback state.
        if (!isPlaying()) {
            if (mSessionState == SessionState.INITIALISED) {
                // define API usage that has been called to inform SDK
                YoLog.trace("playbackEvent ready");
            } else {
                YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), getPlaybackMode() + " reporting READY when session is not initialised");
            }
        } else {
            YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), getPlaybackMode() + " reporting READY when start has already been reported");
        }
    }

    public synchronized void onPlaybackStart() {
        if (!mPlaying) {
            mPlaying = true;
            // define API usage that has been called to inform SDK
            YoLog.trace("playbackEvent start");
        } else {
            YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), "Reporting START when already playing");
        }
    }

    abstract void onPlaybackStart(long playhead);

    synchronized void onPlaybackStop() {
        // Stop acts only while playing. It also clears buffering, and the closeLinear beacon is
        // fired only for a current advert that has one.
        if (mPlaying) {
            mPlaying = false;
            mPlaybackBuffering = false;
            // define API usage that has been called to inform SDK
            YoLog.trace("playbackEvent stop");
            final Advert currentAdvert = mCurrentAdvert;
            if (currentAdvert != null) {
                final TrackingReport report = currentAdvert.getTrackingReportLinear("closeLinear");
                if (report != null) {
                    fireTrackingReport(report);
                }
            }
        }
    }

    synchronized void onPlaybackPause() {
        if (mPlaying) {
            mPlaying = false;
            signalActionTrackingEvent("pause");
        } else {
            YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), "Reporting PAUSE when already paused");
        }
    }

    synchronized void onPlaybackResume() {
        if (!mPlaying) {
            mPlaying = true;
            signalActionTrackingEvent("resume");
        } else {
            YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), "Reporting RESUME when already playing");
        }
    }

    synchronized void onPlaybackStall() {
        // Stall counts only while playing and not already buffering, so it is reported at most
        // once until CONTINUE.
        if (mPlaying && !mPlaybackBuffering) {
            mPlaybackBuffering = true;
            // define API usage that has been called to inform SDK
            YoLog.trace("playbackEvent stall");
        } else {
            YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), "Reporting STALL when already buffering");
        }
    }

    synchronized void onPlaybackContinue() {
        if (mPlaybackBuffering) {
            mPlaybackBuffering = false;
            // define API usage that has been called to inform SDK
            YoLog.trace("playbackEvent continue");
        } else {
            YoLog.d(YoLog.DEBUG_PLAYBACK, Constant.getLogTag(), "Reporting CONTINUE when not buffering");
        }
    }

    synchronized void onPlaybackRewind(long playhead) {
        signalActionTrackingEvent("rewind");
        // The rewind beacon is signalled before the playhead moves, so its reporting parameters
        // carry the position from before the rewind.
        mPlayhead = playhead;
    }

    synchronized void onAdvertSkip(long playhead) {
        signalActionTrackingEvent("skip");
        try {
            // mPlayhead still holds the position from before the skip here, so both the skip
            // beacon and the policy handler see the old position and the new one. It is updated
            // only at the end. If the default handler also throws, the exception propagates to the
            // caller.
            mPolicyHandler.didSkip(mPlayhead, playhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            mDefaultPlaybackPolicyHandler.didSkip(mPlayhead, playhead, mLinearAdBreaks);
        }
        mPlayhead = playhead;
    }

    synchronized void onPlaybackSeek(long playhead) {
        try {
            // As with skip, the policy receives the old mPlayhead and the seek target. The
            // playhead is moved only after the policy has run.
            mPolicyHandler.didSeek(mPlayhead, playhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            mDefaultPlaybackPolicyHandler.didSeek(mPlayhead, playhead, mLinearAdBreaks);
        }
        // define API usage that has been called to inform SDK
        YoLog.trace("playbackEvent seek " + playhead);
        mPlayhead = playhead;

    }

    @Override
    public boolean canStop() {
        try {
            // Every policy query below follows the same pattern: the custom handler is asked
            // first, and if it throws, the default handler answers instead.
            return mPolicyHandler.canStop(mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canStop(mPlayhead, mLinearAdBreaks);
        }
    }

    @Override
    public boolean canPause() {
        try {
            return mPolicyHandler.canPause(mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canPause(mPlayhead, mLinearAdBreaks);
        }
    }

    @Override
    public int canSkip() {
        try {
            return mPolicyHandler.canSkip(mPlayhead, mLinearAdBreaks, 0);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canSkip(mPlayhead, mLinearAdBreaks, 0);
        }
    }

    @Override
    public long willSeekTo(final long position) {
        try {
            return mPolicyHandler.willSeekTo(position, mLinearAdBreaks, mPlayhead);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.willSeekTo(position, mLinearAdBreaks, mPlayhead);
        }
    }

    @Override
    public boolean canChangeVolume(boolean muted) {
        try {
            return mPolicyHandler.canChangeVolume(muted, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canChangeVolume(muted, mPlayhead, mLinearAdBreaks);
        }
    }

    @Override
    public boolean canResize(boolean expand) {
        try {
            return mPolicyHandler.canResize(expand, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canResize(expand, mPlayhead, mLinearAdBreaks);
        }
    }

    @Override
    public boolean canResizeCreative(final boolean expand) {
        try {
            return mPolicyHandler.canResizeCreative(expand, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canResizeCreative(expand, mPlayhead, mLinearAdBreaks);
        }
    }

    @Override
    public boolean canClickThrough(String assetUri) {
        try {
            return mPolicyHandler.canClickThrough(assetUri, mPlayhead, mLinearAdBreaks);
        } catch (Exception e) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", e);
            return mDefaultPlaybackPolicyHandler.canClickThrough(assetUri, mPlayhead, mLinearAdBreaks);
        }
    }

    public String getVersion() {
        // This must match the version strings written in the constructor's log and trace lines.
        return "3.8.1";
    }

    /**
     * The views represent all possible states of current session.
     */
    @SuppressWarnings("unused")
    public enum SessionState {
        /**
         * Returned from {@link com.velnodex.admanagement.Session#getSessionState()} when the session is yet to start.
         */
        NONE,
        /**
         * Returned from {@link com.velnodex.admanagement.Session#getSessionState()} when the session has successfully completed.
         */
        INITIALISED,
        /**
         * Returned from {@link com.velnodex.admanagement.Session#getSessionState()} when the session could not resolve content associated with the {@code playbackUrl} provided.
         */
        FAILED,
        /**
         * Returned from {@link com.velnodex.admanagement.Session#getSessionState()} when a playback URL is available
         * but no analytics could be obtained for the session.
         */
        NO_ANALYTICS,
        /**
         * Returned from {@link com.velnodex.admanagement.Session#getSessionState()} when the session has been shutdown.
         */
        SHUTDOWN
    }

    /**
     * The playback modes represent all session formats.
     */
    public enum PlaybackMode {
        /**
         * Session has not started.
         */
        NONE,
        /**
         * Session represents live content.
         */
        LIVE,
        /**
         * Session represents DVR content.
         */
        DVRLIVE,
        /**
         * Session represents Video On Demand content.
         */
        VOD
    }


    /**
     * An API object that represents the current session and its configuration.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class SessionProperties {
        private int mRequestTimeout = 5000;
        private int mResourceTimeout = 5000;
        private String mUserAgent = "";
        private String mProxyUserAgent = "";
        private boolean mKeepProxyAlive = false;
        private boolean mPrefetchResources = false;
        private boolean mFireHistoricalBeacons = true;
        private boolean mApplyEncryptedTracking = false;
        private int mEventCategories = 0;
        private int mConsecutiveBreakTolerance = 0;
        // A fresh random token is assigned to each new instance unless one is set.
        private UUID mToken = UUID.randomUUID();
        // Header names are compared without regard to case, so "Accept" and "accept" share one
        // entry.
        private final Map<String, String> mCustomHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


        /**
         * Constructs an {@code SessionProperties} with customizable parameters.
         */
        public SessionProperties() {
        }

        /**
         * Copy constructor
         * @param sessionProperties properties to copy; defaults are kept if null
         */
        protected SessionProperties(SessionProperties sessionProperties) {
            if(sessionProperties != null) {
                mRequestTimeout = sessionProperties.mRequestTimeout;
                mResourceTimeout = sessionProperties.mResourceTimeout;
                mUserAgent = sessionProperties.mUserAgent;
                mProxyUserAgent = sessionProperties.mProxyUserAgent;
                mKeepProxyAlive = sessionProperties.mKeepProxyAlive;
                mPrefetchResources = sessionProperties.mPrefetchResources;
                mFireHistoricalBeacons = sessionProperties.mFireHistoricalBeacons;
                mApplyEncryptedTracking = sessionProperties.mApplyEncryptedTracking;
                mEventCategories = sessionProperties.mEventCategories;
                mConsecutiveBreakTolerance = sessionProperties.mConsecutiveBreakTolerance;
                mToken = sessionProperties.mToken;
                // The headers are copied into this object's own map, while the token is shared, so
                // a copy shuts down under the same UUID as its source.
                mCustomHeaders.putAll(sessionProperties.mCustomHeaders);
            }
        }

        /**
         * Set whether resources should be fetched ahead of use and cached locally.
         *
         * @param prefetchResources true to prefetch resources. By default {@code prefetchResources} is set to {@code False}.
         */
        public void setPrefetchResources(boolean prefetchResources) {
            mPrefetchResources = prefetchResources;
        }

        /**
         * Set the flag to fire any beacons that have not been previously reported since session start time, or resumption
         * from suppressed analytic state.
         *
         * @param fireHistoricalBeacons true (default) to enable, or false to disable
         */
        public void setFireHistoricalBeacons(boolean fireHistoricalBeacons) {
            mFireHistoricalBeacons = fireHistoricalBeacons;
        }

        /**
         * Set whether encrypted tracking should be applied to tracking beacons instead of the raw urls
         * from the manifest payload.
         *
         * @param applyEncryptedTracking true to enable, or false (default) to disable
         */
        public void setApplyEncryptedTracking(boolean applyEncryptedTracking) {
            mApplyEncryptedTracking = applyEncryptedTracking;
        }

        /**
         * By default no tolerance is added to the SDK's linear ad break back-to-back handling.
         * This property allows the SDK to treat a linear ad break starting shortly after the end of the previous break with
         * the same position as back-to-back. The value used is limited by the target duration of the stream.
         *
         * @param value the value of time in milliseconds.
         */
        public void setConsecutiveBreakTolerance(int value) {
            mConsecutiveBreakTolerance = value;
        }

        /**
         * Sets the number of milliseconds to wait for a connection.
         *
         * @param request The timeout value to be used when measuring request connections. Defaults to 5000ms.
         */
        public void setRequestTimeout(int request) {
            mRequestTimeout = request;
        }

        /**
         * Sets the number of milliseconds to wait for ad resources caching.
         *
         * @param resource The timeout value to be used when caching resources. Defaults to 5000ms.
         */
        public void setResourceTimeout(int resource) {
            mResourceTimeout = resource;
        }

        /**
         * Sets the User-Agent for http requests. Shall be set by current running application if requests should to be sent with it.
         *
         * @param userAgent user agent.
         */
        public void setUserAgent(String userAgent) {
            mUserAgent = userAgent;
        }

        /**
         * Sets the User-Agent for proxied http requests.
         * <p>
         * <b>Examples:</b>
         * <ul>
         * <li>{@code "Mozilla/5.0 (iPhone; CPU iPhone OS 8_1 like Mac OS X)"}</li>
         * <li>{@code "Mozilla/5.0 (iPad; CPU OS 8_1 like Mac OS X)"}</li>
         * <li>{@code "Dalvik/2.1.0 (Linux; U; Android 6.0.1; Android SDK built for x86 Build/MASTER)"}</li>
         * </ul>
         *
         * @param proxyUserAgent user agent.
         */
        public void setProxyUserAgent(String proxyUserAgent) {
            mProxyUserAgent = proxyUserAgent;
        }

        /**
         * Set whether the proxy connection remains available after session shutdown.
         *
         * @param keepProxyAlive Specifies if the proxy connection remains available after session shutdown. Set On to keep the proxy
         *                       alive otherwise set Off to close the proxy following shutdown request
         */
        public void setKeepProxyAlive(boolean keepProxyAlive) {
            mKeepProxyAlive = keepProxyAlive;
        }

        /**
         * When crossing ad break boundaries it may be inappropriate to suppress certain actions / tracking events.
         * This allows them to be exempted from report suppression.
         *
         * @param excludeFromSuppression A bitwise value of the event categories to exclude; 0 (default) lets all beacons be suppressed
         */
        public void excludeFromSuppression(int excludeFromSuppression) {
            mEventCategories = excludeFromSuppression;
        }

        /**
         * {@link UUID} that identifies the session; a unique value will be assigned if not specifically supplied.
         *
         * @param token session token identifier
         **/
        public void setToken(UUID token) {
            mToken = token;
        }

        /**
         * Set any custom headers that will be used for HTTP requests, replacing any previously set.
         *
         * @param customHeaders The headers to use
         */
        public void setCustomHttpHeaders(Map<String, String> customHeaders) {
            // The existing headers are cleared before the new ones are added, so a null map throws
            // only after they have already been removed.
            mCustomHeaders.clear();
            mCustomHeaders.putAll(customHeaders);
        }

        /**
         * Exposed in the API as "static" to permit the setting of debug flags post-instance.
         *
         * @param flags A bitwise value of debug flags
         */
        public static void setDebugFlags(int flags) {
            YoLog.setDebugFlags(flags);
        }

        /**
         * See {@link #setDebugFlags(int)}.
         */
        public static int getDebugFlags() {
            return YoLog.getDebugFlags();
        }

        /* getters */
        public boolean getPrefetchResources() {
            return mPrefetchResources;
        }

        public boolean getFireHistoricalBeacons() {
            return mFireHistoricalBeacons;
        }

        public boolean getApplyEncryptedTracking() {
            return mApplyEncryptedTracking;
        }

        public int getConsecutiveBreakTolerance() {
            return mConsecutiveBreakTolerance;
        }

        public int getRequestTimeout() {
            return mRequestTimeout;
        }

        public int getResourceTimeout() {
            return mResourceTimeout;
        }

        public String getUserAgent() {
            return mUserAgent;
        }

        public String getProxyUserAgent() {
            return mProxyUserAgent;
        }

        @SuppressWarnings("unused")
        public boolean getKeepProxyAlive() {
            return mKeepProxyAlive;
        }

        public int getExcludedCategories() {
            return mEventCategories;
        }

        public UUID getToken() {
            return mToken;
        }

        public Map<String,String> getCustomHttpHeaders() {
            // This returns the internal map itself, so changes made through it apply to these
            // properties.
            return mCustomHeaders;
        }

        @Override
        public String toString() {
            return "\n--------------- SessionProperties ---------------\n" +
                    " timeout: " + mRequestTimeout + "\n" +
                    " resourceTimeout: " + mResourceTimeout + "\n" +
                    " keepProxyAlive: " + mKeepProxyAlive + "\n" +
                    " userAgent: " + mUserAgent + "\n" +
                    " proxyUserAgent: " + mProxyUserAgent + "\n" +
                    " prefetchResources: " + mPrefetchResources + "\n" +
                    " fireHistoricalBeacons: " + mFireHistoricalBeacons + "\n" +
                    " applyEncryptedTracking: " + mApplyEncryptedTracking + "\n" +
                    " excludeFromSuppression: " + mEventCategories + "\n" +
                    " consecutiveBreakTolerance: " + mConsecutiveBreakTolerance + "\n" +
                    " token: " + mToken + "\n" +
                    " customHeaders: " + (mCustomHeaders.isEmpty() ? "NONE" : mCustomHeaders);
        }
    }
}
