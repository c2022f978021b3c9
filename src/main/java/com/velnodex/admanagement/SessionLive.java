/*
 * Runs a live ad-tracking session. It is created from a resolver URL or a proxy playlist payload
 * and then polls an analytics URL for ad breaks. Timed metadata from the player is matched against
 * those breaks to drive advert and ad-break start and end callbacks and tracking beacons. A
 * single-thread watchdog timer ends the current advert or break when metadata stops arriving. Most
 * state changes run in synchronized methods, so poller responses, player events and watchdog runs
 * are applied one at a time.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.internal.DashManifestParser;
import com.velnodex.admanagement.internal.HlsManifestParser;
import com.velnodex.admanagement.internal.JSONParser;
import com.velnodex.admanagement.internal.PlaylistPayload;
import com.velnodex.admanagement.internal.UrlPoller;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The live playback policy and the poller-driven break list (mLinearAdBreaks) are the state that
 * the metadata handlers below act on.
 */
final public class SessionLive extends Session
{
    /**
     * PLAYED_OUT makes onAdvertEnd signal tracking up to the advert's full duration. The other two
     * values strip the remaining tracking schedule instead. NEW_ADVERT_STARTING also leaves the
     * watchdog running and skips scheduling a break-end timer.
     */
    private enum AdvertStatus {
        PLAYED_OUT,
        NOT_PLAYED_OUT,
        NEW_ADVERT_STARTING
    }

    /**
     * Runs the watchdog tasks. It is set to null in shutdown, and the schedule methods check for
     * that, so they do nothing after shutdown.
     */
    private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * At most one watchdog is pending, because both schedule methods cancel the previous task
     * before storing a new one.
     */
    private Future<?> mAdvertEndWatchdog;
    /**
     * Gap allowed between segments, in milliseconds. It starts at 2700 and is replaced by the
     * playlist payload's value once initialisation succeeds.
     */
    private int mInterSegmentTimeout;
    /**
     * First-in-sequence metadata whose advert was not yet known from analytics; it is replayed by
     * processPendingMetadata after the next analytic payload.
     */
    private TimedMetadata mPendingTimedMetadata;
    /**
     * Last accepted metadata, used by onTimedMetadata for duplicate and sequence checks.
     */
    private TimedMetadata mLastTimedMetadata;
    /**
     * Pending metadata whose advert's sequence ended before analytics arrived;
     * processHistoricalData fires its beacons late and then empties the list.
     */
    private final List<TimedMetadata> mHistoricalTimedMetadata;

    private UrlPoller mAnalyticPoller;

    /**
     * Guards break start and end so each callback is raised once per break, even if metadata
     * triggers them repeatedly.
     */
    private boolean mInAdBreak;

    SessionLive(final SessionProperties properties)
    {
        super(properties);
        mInterSegmentTimeout = 2700;
        mHistoricalTimedMetadata = new ArrayList<>();
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.LIVE));
    }

    /**
     * Instantiate a new SessionLive object. The given {@code url} can either be a playlist Url, a
     * manifest Url, or an analytics Url.
     *
     * @param url Either a playlist url, a manifest Url, or an analytics url.
     * @param properties Object containing optional properties which can be used to configure the
     *                   runtime behaviour of the session object.
     * @param listener An event listener that will receive an event when the SessionLive object is
     *                 ready.
     */
    public static void create(final String url, final SessionProperties properties,
        final EventListener<Session> listener)
    {
        // Construction and the resolver request run on the shared executor; the listener is called
        // later from the HTTP callback in initialiseFromSession.
        EXECUTOR.submit(() ->
        {
            final SessionLive session = new SessionLive(properties);
            session.initialiseFromSession(url, listener);
        });
    }

    /**
     * The session is always handed to the listener, whether it initialised, failed or has no
     * analytics; callers must check its state.
     */
    static void createFromProxy(final EventListener<Session> listener,
        final SessionProperties properties, final PlaylistPayload payload, final int resultCode,
        final String resolverUrl)
    {
        EXECUTOR.submit(() ->
        {
            final SessionLive session = new SessionLive(properties);
            // Only 2xx and 3xx results that come with a payload are treated as success; for
            // example 404 goes to handleCreateError.
            if((resultCode >= HttpURLConnection.HTTP_OK) &&
               (resultCode <  HttpURLConnection.HTTP_BAD_REQUEST) &&
                payload != null)
            {
                session.initialiseFromProxy(payload, resolverUrl);
                if(session.getSessionState() == SessionState.INITIALISED) {
                    session.initialisePoller();
                }
            }
            else
            {
                handleCreateError(session, payload, resultCode);
            }
            listener.handle(new Event<>(session));
        });
    }

    /**
     * A 200 with no payload means the playlist could not be parsed, so playback can go on without
     * analytics (NO_ANALYTICS). Any other code fails the session with that code. For example, a
     * 201 with a null payload ends up FAILED with result code 201.
     */
    private static void handleCreateError(SessionLive session, PlaylistPayload payload,
        int resultCode)
    {
        if((resultCode == HttpURLConnection.HTTP_OK) && payload == null) {
            session.setState(SessionState.NO_ANALYTICS);
            session.setResultCode(UNKNOWN_FORMAT);
            YoLog.w(Constant.getLogTag(), "Playlist/manifest processing unsuccessful");
        }
        else {
            session.setState(SessionState.FAILED);
            session.setResultCode(resultCode);
            YoLog.e(Constant.getLogTag(),
                "Live proxy initialisation failed (" + session.getResultCode() + ")");
        }
    }

    /**
     * Used when the analytics URL is already known, so no resolver request is made here.
     */
    SessionLive(final SessionProperties properties, final String url)
    {
        this(properties);
        setAnalyticsUrl(url);
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.LIVE));
    }

    /**
     * Copies the session identifier, analytics URL and playback location from a parsed playlist;
     * the payload must not be null.
     */
    void setPlaylistProperties(final PlaylistPayload payload)
    {
        setIdentifier(payload.getSessionIdentifier());
        setAnalyticsUrl(payload.getAnalyticUrl());
        setPlaybackUrl(payload.getLocation());
    }

    private void initialiseFromProxy(final PlaylistPayload payload, final String resolverUrl)
    {
        if (payload != null) {
            YoLog.trace("sdk initFromProxy");
            setPlaylistProperties(payload);

            // State becomes INITIALISED only when checkPayloadErrors reports no error; otherwise
            // the state is left to that check.
            if(!checkPayloadErrors(payload, resolverUrl)) {
                mInterSegmentTimeout = payload.getIntersegmentTimeout();
                completeWithStatus(SessionState.INITIALISED, 0);
            }
        }
    }

    private void initialiseFromSession(final String resolverUrl,
        final EventListener<Session> listener)
    {
        YoLog.trace("sdk init");
        final Map<String, String> headers = getSessionProperties().getCustomHttpHeaders();
        // The header is added to the map returned by the session properties before the request is
        // built.
        headers.put("Sdk-Version", "3.8.1");
        final HttpRequest encoded =
            new HttpRequest(resolverUrl, headers, getSessionProperties().getUserAgent(),
                getSessionProperties().getRequestTimeout());
        // Every outcome ends in the listener call at the end of this callback.
        HttpConnection.get(encoded, event ->
        {
            final HttpResponse response = event.getPayload();
            if (response.isSuccess())
            {
                // A JSON content type is handed to the JSON initialiser; any other body is parsed
                // as an HLS or DASH manifest, and only a successful manifest gets a poller here.
                if ((JSONParser.isJSON(response.getContentType()))) {
                    this.initialiseFromJsonResponse(response);
                } else {
                    parseManifestResponse(response, response.getResponseUrl());
                    if (getSessionState() == SessionState.INITIALISED) {
                        initialisePoller();
                    }
                }
            }
            else
            {
                YoLog.e(Constant.getLogTag(),
                    "Primary Url request failed: " + resolverUrl + ", status: " +
                        response.getStatus() + ", error: " + response.getErrorCode());
                // An error value of 0 means no transport-level error, so the HTTP status is used
                // as the result code; for example, a 404 with error 0 gives FAILED with 404.
                final int errorCode = response.getErrorCode().getValue();
                completeWithStatus(SessionState.FAILED,
                    errorCode == 0 ? response.getStatus() : errorCode);
            }
            listener.handle(new Event<>(this));
        });
    }

    /**
     * The watchdog is cancelled before the executor is shut down and nulled. After this, the
     * schedule methods and poller callbacks find null fields and skip their work.
     */
    @Override
    synchronized public void shutdown()
    {
        super.shutdown();
        cancelScheduleWatchdog();
        if(mAnalyticPoller != null)
        {
            mAnalyticPoller.shutdown();
            mAnalyticPoller = null;
            YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Analytic poller cancelled");
        }
        if(mExecutor != null)
        {
            mExecutor.shutdown();
            mExecutor = null;
            YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "ScheduledExecutorService shutdown");
        }
    }

    @Override
    public PlaybackMode getPlaybackMode()
    {
        return PlaybackMode.LIVE;
    }

    /**
     * A poller is created only with an analytics URL and an INITIALISED state; its responses
     * arrive in onResponse.
     */
    void initialisePoller()
    {
        if(getAnalyticsUrl() != null && getSessionState() == SessionState.INITIALISED)
        {
            mAnalyticPoller =
                new UrlPoller(getAnalyticsUrl(), this::onResponse,
                    getSessionProperties().getRequestTimeout(), UrlPoller.PollerType.ANALYTIC_POLLER);
        }
    }

    /**
     * The field is cleared before the replay. Otherwise onTimedMetadata would see the metadata as
     * a duplicate of itself, and isMetadataInSequence would treat it as out of sequence.
     */
    void processPendingMetadata()
    {
        if(mPendingTimedMetadata != null)
        {
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                "Process pending metadata: " + mPendingTimedMetadata);
            final TimedMetadata metadata = mPendingTimedMetadata;
            mPendingTimedMetadata = null;
            onTimedMetadata(metadata);
        }
    }

    UrlPoller getPoller()
    {
        return mAnalyticPoller;
    }

    void setPoller(UrlPoller poller) { mAnalyticPoller = poller; }

    /**
     * If a break is already open, this only refires the breakStart report of the advert's break,
     * with no callback and no change of current break. With a null advert and no open break, it
     * opens a break whose current AdBreak is null.
     */
    synchronized private void onAdvertBreakStart(final Advert advert)
    {
        final AdBreak adBreak = getAdBreakForAdvert(advert);
        if (mInAdBreak)
        {
            if (adBreak != null) {
                ReportsManager.ReportingParams params = new ReportsManager.ReportingParams(getPlayhead());
                TrackingReport event = adBreak.getTrackingReport("breakStart", true);
                getReportsManager().fireBeacon(event, params);
            }
            return;
        }
        mInAdBreak = true;
        setCurrentAdBreak(adBreak);
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "AdBreak count: " + mLinearAdBreaks.size());
        YoLog.trace("adbreakStart");
        getReportsManager().raiseAdBreakCallback("start", adBreak, this);
        if (adBreak != null) {
            ReportsManager.ReportingParams params = new ReportsManager.ReportingParams(getPlayhead());
            // Whether the breakStart report is enabled depends on report suppression here, unlike
            // the already-in-break path above.
            boolean enabled = !getReportsManager().reportsSuppressed();
            TrackingReport event = adBreak.getTrackingReport("breakStart", enabled);
            getReportsManager().fireBeacon(event, params);
        }
    }

    /**
     * Does nothing unless a break is open, so a second watchdog or metadata trigger cannot raise a
     * second end callback.
     */
    synchronized private void onAdvertBreakEnd()
    {
        if (!mInAdBreak) {
            return;
        }
        final AdBreak currentAdbreak = getCurrentAdBreak();
        if (currentAdbreak != null) {
            ReportsManager.ReportingParams params = new ReportsManager.ReportingParams(getPlayhead());
            TrackingReport event = currentAdbreak.getTrackingReport("breakEnd", true);
            getReportsManager().fireBeacon(event, params);
        }
        mInAdBreak = false;
        YoLog.trace("adbreakEnd");
        getReportsManager().raiseAdBreakCallback("end", null, this);
        // Removes the head of the list. It relies on getFirstAdvertRemovingAllPrevious having
        // trimmed earlier breaks, so that the current break is first.
        if (!mLinearAdBreaks.isEmpty()) {
            mLinearAdBreaks.remove(0);
            YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(),
                "Removed AdBreak, remaining: " + mLinearAdBreaks.size());
        }
        // Pending and historical metadata belong to the ended break and must not be replayed into
        // the next one.
        mPendingTimedMetadata = null;
        mHistoricalTimedMetadata.clear();
        setCurrentAdvert(null);
        setCurrentAdBreak(null);
    }

    /**
     * The order matters. The previous advert is ended first without touching the watchdog, then
     * the break is opened, and only then is the advert's break looked up and made current. If no
     * break holds the advert, it is not made current.
     */
    synchronized private void onAdvertStart(final Advert advert, final long playhead)
    {
        advert.setStart(playhead);
        onAdvertEnd(AdvertStatus.NEW_ADVERT_STARTING);
        onAdvertBreakStart(advert);
        setCurrentAdBreak(getAdBreakForAdvert(advert));
        if (getCurrentAdBreak() == null)
        {
            YoLog.e(Constant.getLogTag(), "*** AdBreak is NULL ***");
            return;
        }
        setCurrentAdvert(advert);
        YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(),
            String.format(Locale.ROOT, "%s %s, duration:%d, trackingSchedule:%s",
                advert.isActive() ? "active" : "inactive",
                advert.isFiller() ? "filler" : "advert", advert.getDuration(),
                advert.getTrackingSchedule()));
        // With reports suppressed, the schedule is removed so no timeline beacons fire for this
        // advert.
        if (getReportsManager().reportsSuppressed()) {
            advert.removeTrackingSchedule();
        }
        YoLog.trace("advertStart");
        getReportsManager().raiseAdvertCallback("start", advert, this);
        fireImpressionReport();
        signalTimelineTrackingEvents(5L);
    }

    /**
     * Does nothing without a current advert. After the advert ends, an inactive break is closed at
     * once; an active one gets a break-end watchdog, unless a new advert is starting and will
     * reuse the break.
     */
    synchronized private void onAdvertEnd(AdvertStatus status)
    {
        if (getCurrentAdvert() == null)
        {
            return;
        }
        if (status != AdvertStatus.NEW_ADVERT_STARTING) {
            cancelScheduleWatchdog();
        }
        else
        {
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                "onAdvertEnd(): new ad starting, not firing adbreak watchdog timer");
        }
        if (status == AdvertStatus.PLAYED_OUT) {
            signalTimelineTrackingEvents(getCurrentAdvert().getDuration());
        }
        else
        {
            YoLog.w(Constant.getLogTag(), "Advert did not play out: ending now");
            getCurrentAdvert().removeTrackingSchedule();
        }
        getCurrentAdvert().setInactive();
        YoLog.trace("advertEnd");
        getReportsManager().raiseAdvertCallback("end", null, this);
        setCurrentAdvert(null);
        // The current break must be set whenever a current advert exists, since isActive is called
        // on it here.
        if (!getCurrentAdBreak().isActive()) {
            onAdvertBreakEnd();
        }
        else if (status != AdvertStatus.NEW_ADVERT_STARTING)
        {
            scheduleAdvertBreakEnd(mInterSegmentTimeout);
        }
    }

    synchronized private void cancelScheduleWatchdog()
    {
        if(mAdvertEndWatchdog != null)
        {
            // Passing false lets a watchdog that is already running finish rather than
            // interrupting it.
            mAdvertEndWatchdog.cancel(false);
            mAdvertEndWatchdog = null;
            YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Cancelled watchdog timer");
        }
    }

    /**
     * Returns the first break in list order that contains the advert's media identifier, or null
     * for a null advert or an empty list.
     */
    private AdBreak getAdBreakForAdvert(final Advert advert)
    {
        if (advert != null && !mLinearAdBreaks.isEmpty()) {
            final String mediaIdentifier = advert.getMediaIdentifier();
            for (AdBreak adBreak : mLinearAdBreaks) {
                if (adBreak.getAdvertFromIdentifier(mediaIdentifier) != null) {
                    return adBreak;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active advert with the given media identifier. Adverts passed over
     * while searching are set inactive, and the ad breaks preceding the one holding the found
     * advert are removed.
     *
     * @param mediaId The identifier of the advertisement.
     */
    synchronized private Advert getFirstAdvertRemovingAllPrevious(final String mediaId)
    {
        if (mLinearAdBreaks.isEmpty())
        {
            return null;
        }
        // For example, with breaks [A(a1, a2), B(b1)] and mediaId b1, a1 and a2 are set inactive,
        // index becomes 1 and A is removed. If nothing matches, every advert is set inactive, null
        // is returned and no break is removed.
        Advert advert = null;
        int index = -1;
        for (int ii = 0; ii < mLinearAdBreaks.size(); ii++)
        {
            for (final Advert candidate : mLinearAdBreaks.get(ii).getAdverts())
            {
                // An inactive advert with the same identifier is passed over, so an advert that
                // already ended cannot be matched again.
                if (candidate.getMediaIdentifier().equals(mediaId) && candidate.isActive())
                {
                    index = ii;
                    advert = candidate;
                    break;
                }
                candidate.setInactive();
            }
            if (advert != null)
            {
                break;
            }
        }
        if (index > 0) {
            mLinearAdBreaks.subList(0, index).clear();
        }
        return advert;
    }

    /**
     * Result is in milliseconds, as the schedule call uses it. Metadata that is last in its
     * segment gets mInterSegmentTimeout. Otherwise it is half of (target duration + 1000), floored
     * at 2500: a target of 6000 gives 3500, and 2000 gives 1500, which is raised to 2500.
     */
    int getMetadataTimeout(final TimedMetadata metadata)
    {
        if (metadata != null && metadata.isLastInSegment()) {
            return mInterSegmentTimeout;
        }
        return Math.max((getTargetDuration() + 1000) >> 1, 2500);
    }

    /**
     * The inter-segment timeout is added to elapsed time, so an advert counts as expired one gap
     * early. For example, start 0, playhead 28000, timeout 2700 gives 30700, which is at least a
     * duration of 30000, so it has expired.
     */
    private boolean hasAdvertExpired(final Advert advert, final TimedMetadata metadata)
    {
        YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
            "(" + (advert.isFiller() ? "FILLER" : "ADVERT") + " CHECK) " +
            "Ad duration:" + advert.getDuration() + ", elapsed: " + ((metadata.getPlayhead() -
                advert.getStart()) + mInterSegmentTimeout));
        return ((metadata.getPlayhead() - advert.getStart()) + mInterSegmentTimeout) >=
            advert.getDuration();
    }

    /**
     * While metadata is pending, every new metadata is treated as out of sequence.
     */
    private boolean isMetadataInSequence(final TimedMetadata previous, final TimedMetadata metadata)
    {
        if (mPendingTimedMetadata != null) {
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "Pending metadata");
            return false;
        }
        return metadata.isInSequence(previous);
    }

    void onResponse(final byte[] response, final int statusCode, final int targetDuration)
    {
        // A 400 from the analytics URL is treated as the session having timed out. An empty body
        // only updates the target duration.
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            onSessionTimeout();
            return;
        }
        setTargetDuration(targetDuration);
        if(response.length > 0) {
            parseAnalyticPayload(response);
        }
    }

    synchronized void parseAnalyticPayload(final byte[] response)
    {
        // Errors are cleared first so the error callback reflects only this payload.
        getParsingErrorsList().clear();
        final AnalyticPayload payload = AnalyticParser.parse(response, this);
        if (!mParsingErrors.isEmpty()) {
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR, this);
        }
        if (payload == null) {
            YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Analytic Poll complete, no data");
            return;
        }
        YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Analytic Poll complete, data received");
        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), payload.toString(false));
        // An identical payload is dropped before it can re-add the same breaks to the lists.
        if (payload.equals(getLastAnalyticUpdate())) {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(),
                "Content unchanged, analytic update not delivered");
            return;
        }
        setLastAnalyticUpdate(payload);
        adjustForEarlyReturn(payload.getEarlyReturn());
        boolean update = false;
        // A payload without breaks raises an analytic update only before playback starts.
        if (!payload.hasAdBreaks()) {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "No ad breaks in payload, discarding");
            if (!isPlaying()) {
                YoLog.trace("sdk analytics 0 0 0");
                getReportsManager().raiseAnalyticUpdateCallback(this);
            }
            return;
        }
        YoLog.trace("sdk analytics " +
            payload.getLinearAdBreaks().size() + " " +
            payload.getNonLinearAdBreaks().size() + " " +
            payload.getDisplayAdBreaks().size());
        for (AdBreak adbreak : payload.getLinearAdBreaks()) {
            // A linear break with no adverts cannot be matched by metadata, so its start and end
            // beacons fire at once and it is not stored.
            if (adbreak.getAdverts().isEmpty()) {
                ReportsManager.ReportingParams params = new ReportsManager.ReportingParams(getPlayhead());
                TrackingReport event = adbreak.getTrackingReport("breakStart", true);
                getReportsManager().fireBeacon(event, params);
                event = adbreak.getTrackingReport("breakEnd", true);
                getReportsManager().fireBeacon(event, params);
            }
            else {
                mLinearAdBreaks.add(adbreak);
                update = true;
            }
        }
        for (AdBreak adbreak : payload.getNonLinearAdBreaks()) {
            mNonLinearAdBreaks.add(adbreak);
            update = true;
        }
        for (AdBreak adbreak : payload.getDisplayAdBreaks()) {
            mDisplayAdBreaks.add(adbreak);
            update = true;
        }
        // While metadata is pending, the update callback is held back; processPendingMetadata
        // replays that metadata now that breaks may exist.
        if (update && (mPendingTimedMetadata == null)) {
            getReportsManager().raiseAnalyticUpdateCallback(this);
        }
        // Pending metadata is replayed first because it may start an advert and set the current
        // break, which processHistoricalData needs.
        processPendingMetadata();
        processHistoricalData();
    }

    private void parseManifestResponse(final HttpResponse response, final String resolverUrl)
    {
        // The body is decoded with the platform default charset; content that is not recognised as
        // HLS is parsed as DASH.
        final String responseString = new String(response.getContent());
        final PlaylistPayload playlistPayload;
        if (HlsManifestParser.isHlsManifest(responseString))
        {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(),
                "Processing HLS master manifest: " + resolverUrl);
            playlistPayload = HlsManifestParser.parse(responseString);
        }
        else
        {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Processing DASH manifest: " + resolverUrl);
            playlistPayload = DashManifestParser.parse(responseString.getBytes());
        }
        if(!checkPayloadErrors(playlistPayload, resolverUrl))
        {
            setPlaylistProperties(playlistPayload);
            setPlaybackUrl(playlistPayload.getLocation());
            mInterSegmentTimeout = playlistPayload.getIntersegmentTimeout();
            completeWithStatus(SessionState.INITIALISED, 0);
            YoLog.d(YoLog.DEBUG_LIFECYCLE,
                Constant.getLogTag(), "Successful, url: " + getPlaybackUrl());
        }
    }

    /**
     * Historical metadata only fires beacons when its media identifier is in the current break.
     * The list is cleared in every case, so unmatched entries are dropped.
     */
    synchronized private void processHistoricalData()
    {
        final AdBreak adBreak = getCurrentAdBreak();
        if (adBreak != null)
        {
            for (final TimedMetadata metadata : mHistoricalTimedMetadata)
            {
                final String mediaId = metadata.getMediaId();
                final Advert advert = adBreak.getAdvertFromIdentifier(mediaId);
                if (advert != null) {
                    YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(),
                        "Firing Beacons for historical advert: " + mediaId);
                    final ReportsManager.ReportingParams params =
                        new ReportsManager.ReportingParams(getPlayhead(), advert.getStart(),
                        advert.getLinearCreative().getAssetUri(), advert.getMacroSubstitutions());
                    final List<Integer> keys = new ArrayList<>();
                    final Map<Integer, String> tracking = advert.getTrackingSchedule();
                    // Every remaining scheduled report of the advert fires at once, and the
                    // collected keys are then removed from the schedule so later timeline signals
                    // do not fire them again.
                    for (Map.Entry<Integer, String> event : tracking.entrySet()) {
                        keys.add(event.getKey());
                        final TrackingReport report = advert.getTrackingReportLinear(event.getValue());
                        if(report != null)
                        {
                            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(),
                                "Firing Beacons(s) for event: " + event.getValue());
                            getReportsManager().fireBeacon(report, params);
                        }
                    }
                    removeKeysFromTrackingSchedule(keys);
                }
            }
        }
        mHistoricalTimedMetadata.clear();
    }

    /**
     * A break-end watchdog replaces any advert-end watchdog; when it fires, the whole break ends.
     */
    synchronized private void scheduleAdvertBreakEnd(final int timeout)
    {
        cancelScheduleWatchdog();
        if(mExecutor != null)
        {
            mAdvertEndWatchdog = mExecutor
                .schedule(new MetadataWatchdog(true), timeout, TimeUnit.MILLISECONDS);
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                "Scheduled adbreak end watchdog timer: " + timeout + "ms");
        }
    }

    /**
     * Rescheduled on each metadata, so the advert ends only if metadata stops for the computed
     * timeout; null metadata gives the target-duration-based timeout.
     */
    synchronized private void scheduleAdvertEnd(final TimedMetadata metadata)
    {
        cancelScheduleWatchdog();
        if(mExecutor != null)
        {
            int timeout = getMetadataTimeout(metadata);
            mAdvertEndWatchdog = mExecutor
                .schedule(new MetadataWatchdog(false), timeout, TimeUnit.MILLISECONDS);
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                "Scheduled advert end watchdog timer: " + timeout + "ms");
        }
    }

    @Override
    public void onPlaybackReady()
    {
        super.onPlaybackReady();
        // One analytics request is made before playback starts, so breaks can be known before the
        // first metadata.
        if (!isPlaying() && mAnalyticPoller != null) {
            mAnalyticPoller.request();
        }
    }

    /**
     * Starts periodic polling only on the first start of an initialised session; repeated or early
     * starts only log.
     */
    @Override
    synchronized public void onPlaybackStart(long playhead)
    {
        if (isPlaying()) {
            YoLog.w(Constant.getLogTag(), "Reporting START when start has already been reported");
        }
        else if (getSessionState() != SessionState.INITIALISED) {
            YoLog.w(Constant.getLogTag(), "Reporting START when session is not initialised");
        }
        else
        {
            super.onPlaybackStart();
            mAnalyticPoller.start();
        }
    }

    @Override
    synchronized void onPlaybackStop()
    {
        super.onPlaybackStop();
        if (mAnalyticPoller != null) {
            mAnalyticPoller.stop();
        }
    }

    /**
     * Stopping the watchdog during a pause keeps an advert or break from being ended while no
     * metadata can arrive.
     */
    @Override
    synchronized public void onPlaybackPause()
    {
        super.onPlaybackPause();
        cancelScheduleWatchdog();
    }

    @Override
    synchronized public void onPlaybackResume()
    {
        // The checks run before the superclass call. A fresh watchdog is set for the current
        // advert, or for an open break that has no current advert.
        if (!isPlaying()) {
            if (!isPlaybackBuffering())
            {
                if (getCurrentAdvert() != null) {
                    scheduleAdvertEnd(null);
                }
                else if (getCurrentAdBreak() != null) {
                    scheduleAdvertBreakEnd(mInterSegmentTimeout);
                }
            }
        }
        super.onPlaybackResume();
    }

    /**
     * Like a pause, a stall cancels the watchdog; onPlaybackContinue restores it.
     */
    @Override
    synchronized public void onPlaybackStall()
    {
        super.onPlaybackStall();
        cancelScheduleWatchdog();
    }

    @Override
    synchronized public void onPlaybackContinue()
    {
        if (isPlaybackBuffering()) {
            if (getCurrentAdvert() != null) {
                scheduleAdvertEnd(null);
            }
            else if (getCurrentAdBreak() != null) {
                scheduleAdvertBreakEnd(mInterSegmentTimeout);
            }
        }
        super.onPlaybackContinue();
    }

    /**
     * Metadata is ignored while buffering or not playing. Otherwise the watchdog is rescheduled,
     * duplicates are dropped and the advert is found, trimming earlier breaks. The metadata is
     * then routed by whether it follows the last accepted one.
     */
    @Override
    synchronized public void onTimedMetadata(final TimedMetadata metadata)
    {
        YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
            "(Session:" + Integer.toHexString(System.identityHashCode(this)) +
            ") Received metadata: " + metadata + ", timestamp: " + metadata.getTimestamp());
        YoLog.trace(String.format("timedmetadata %s%d:%d %s",
            metadata.getType(), metadata.getSegmentNumber(),
            metadata.getSegmentCount(), metadata.getMediaId()));
        if (isPlaybackBuffering()) {
            YoLog.w(Constant.getLogTag(), "Playback buffering - should not be receiving timed metadata");
            return;
        }
        if (!isPlaying()) {
            YoLog.w(Constant.getLogTag(), "Playback not playing - should not be receiving timed metadata");
            return;
        }
        // The reschedule comes before the duplicate check, so repeated metadata still keeps the
        // current advert alive.
        scheduleAdvertEnd(metadata);
        if (metadata.isDuplicate(mLastTimedMetadata) || metadata.isDuplicate(mPendingTimedMetadata)) {
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "Duplicate metadata: " + metadata);
            return;
        }
        final String mediaIdentifier = metadata.getMediaId();
        final Advert advert = getFirstAdvertRemovingAllPrevious(mediaIdentifier);
        if (advert == null) {
            // When the advert is unknown, first-in-sequence metadata is kept as pending and an
            // immediate poll is requested. Last-in-sequence metadata, if historical beacons are
            // enabled, moves the pending entry to the historical list. A break is then opened with
            // no advert.
            if (metadata.isFirstInSequence()) {
                YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                    "FIRST pending metadata for advert: " + mediaIdentifier);
                mPendingTimedMetadata = metadata;
                mLastTimedMetadata = null;
                if (mAnalyticPoller != null) {
                    mAnalyticPoller.request();
                }
            }
            else if (metadata.isLastInSequence() &&
                getSessionProperties().getFireHistoricalBeacons() &&
                mPendingTimedMetadata != null) {
                YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                    "LAST pending metadata for advert: " + mediaIdentifier +
                        ", moving to historical list");
                mHistoricalTimedMetadata.add(mPendingTimedMetadata);
                mPendingTimedMetadata = null;
            }
            onAdvertBreakStart(null);
            return;
        }
        // Accepted metadata becomes the new last metadata in both paths. The out-of-sequence path
        // also drops any pending metadata.
        if (isMetadataInSequence(mLastTimedMetadata, metadata)) {
            mLastTimedMetadata = metadata;
            handleMetadataInSequence(advert, metadata);
        }
        else
        {
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "Metadata out of sequence");
            mPendingTimedMetadata = null;
            mLastTimedMetadata = metadata;
            handleMetadataOutOfSequence(advert, metadata);
        }
    }

    /**
     * First metadata starts the advert. Last metadata ends it, except a filler that has not yet
     * expired. Metadata in between signals elapsed time, clamped at 0 if the playhead is before
     * the advert start. With no current advert, it only opens the break.
     */
    private void handleMetadataInSequence(final Advert advert, final TimedMetadata metadata)
    {
        final Advert currentAdvert = getCurrentAdvert();
        if (metadata.isFirstInSequence()) {
            onAdvertStart(advert, metadata.getPlayhead());
        }
        else if (metadata.isLastInSequence()) {
            if (currentAdvert == null) {
                return;
            }
            if (!currentAdvert.isFiller() || hasAdvertExpired(currentAdvert, metadata)) {
                onAdvertEnd(AdvertStatus.PLAYED_OUT);
            }
        }
        else
        {
            if (currentAdvert != null)
            {
                // Filler and truncated adverts can end at a segment boundary before their last
                // metadata, so expiry is checked there.
                if (metadata.isLastInSegment() &&
                    (currentAdvert.isFiller() || currentAdvert.isTruncated()))
                {
                    if (hasAdvertExpired(currentAdvert, metadata))
                    {
                        YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                            "Filler expired or truncated advert completed, ending advert " +
                                "and break");
                        onAdvertEnd(AdvertStatus.PLAYED_OUT);
                    }
                    else
                    {
                        final long startTime = metadata.getPlayhead() - currentAdvert.getStart();
                        signalTimelineTrackingEvents(Math.max(startTime, 0));
                    }
                }
                else
                {
                    final long startTime = metadata.getPlayhead() - currentAdvert.getStart();
                    signalTimelineTrackingEvents(Math.max(startTime, 0));
                }
            }
            else
            {
                onAdvertBreakStart(advert);
            }
        }
    }

    /**
     * With no current advert, a first metadata starts the advert, and anything else arms the
     * break-end watchdog. A different current advert is ended as not played out. Metadata for the
     * same advert changes nothing here.
     */
    private void handleMetadataOutOfSequence(final Advert advert, final TimedMetadata metadata)
    {
        final Advert currentAdvert = getCurrentAdvert();
        if (currentAdvert == null)
        {
            if (metadata.isFirstInSequence()) {
                onAdvertStart(advert, metadata.getPlayhead());
            }
            else {
                scheduleAdvertBreakEnd(mInterSegmentTimeout);
            }
        }
        else if (!currentAdvert.getMediaIdentifier().equals(advert.getMediaIdentifier()))
        {
            onAdvertEnd(AdvertStatus.NOT_PLAYED_OUT);
            if (metadata.isFirstInSequence()) {
                onAdvertStart(advert, metadata.getPlayhead());
            }
            else
            {
                // The new advert is only marked inactive, with no start callback, when its
                // sequence is already over or its time has expired. The break closes if no active
                // adverts remain.
                if (metadata.isLastInSequence() ||
                    ((advert.isFiller() || advert.isTruncated()) &&
                     (metadata.isLastInSegment() && hasAdvertExpired(advert, metadata))))
                {
                    advert.setInactive();
                    if (getCurrentAdBreak() != null && !getCurrentAdBreak().isActive()) {
                        onAdvertBreakEnd();
                    }
                }
            }
        }
    }

    /**
     * Runs on mExecutor; it calls synchronized methods, so its work is serialised with the player
     * and poller callbacks.
     */
    class MetadataWatchdog implements Runnable
    {
        final private boolean mEndBreak;

        MetadataWatchdog(final boolean endBreak)
        {
            mEndBreak = endBreak;
        }

        @Override
        public void run()
        {
            YoLog.w(Constant.getLogTag(), "Watchdog timer expired before metadata was received");
            // Pending metadata means the expected advert never became known, so the whole break is
            // ended rather than a single advert.
            if (mEndBreak || mPendingTimedMetadata != null) {
                onAdvertBreakEnd();
            }
            else {
                onAdvertEnd(AdvertStatus.NOT_PLAYED_OUT);
            }
        }
    }
}
