package com.velnodex.admanagement;

import android.text.TextUtils;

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
import java.util.Date;
import java.util.List;
import java.util.Map;

// SDK client interface for live playback sessions with DVR functions.
public final class SessionDVRLive extends SessionSeekable {

    private UrlPoller mAnalyticPoller;
    private UrlPoller mPausePoller;

    private String mPauseUrl;

    // Start of the data stream (Epoch milliseconds)
    private long mStreamStart = -1;

    // DVR window start time (milliseconds from start of stream)
    private long mWindowStart = -1;

    // DVR window end time (milliseconds from start of stream)
    private long mWindowEnd = -1;

    // DVR window size (milliseconds)
    private long mWindowSize = -1;

    private SessionDVRLive(final SessionProperties sp) {
        super(sp);
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.DVRLIVE));
    }

    /**
     * Construct a new playback session for the specified stream.
     */
    public static void create(final String url, final SessionProperties sp, final EventListener<Session> callback) {

        EXECUTOR.submit(() -> { SessionDVRLive session = new SessionDVRLive(sp); session.initialiseFromSession(url, callback); });
    }

    /**
     * Reconstruct a SessionDVRLive object from within a {@link SessionFactory}.
     *
     * @param callback  Callback to receive the session data
     * @param sp        Initialisation parameters
     * @param payload   Response payload obtained from PROXY stream request
     * @param statusCode    Response payload status code from PROXY stream request
     * @param url   Url of the original call
     */
    static void createFromProxy(final EventListener<Session> callback, final SessionProperties sp, final PlaylistPayload payload, int statusCode, final String url){

        EXECUTOR.submit(() -> {

            SessionDVRLive session = new SessionDVRLive(sp);

            // Only 2xx and 3xx statuses with a parsed payload count as success. Anything else,
            // including a success status with no payload, goes to handleCreateError.
            if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_BAD_REQUEST && payload != null) {

                session.initialiseFromProxy(payload, url);

                // initialiseFromPayload may leave the session as NO_ANALYTICS. Pollers are created
                // only when it reached INITIALISED.
                if (session.getSessionState() == SessionState.INITIALISED) { session.initialisePoller(); }

            } else {
                handleCreateError(session, payload, statusCode);
            }

            // The callback always fires on the executor thread, whether initialisation succeeded
            // or failed, so callers must check the session state.
            callback.handle(new Event<>(session));
        });
    }

    /**
     * Handle error code if the HTTP create request / retrieval of the HLS playlist/DASH manifest fails.
     * @param payload   Response payload.
     */
    private static void handleCreateError(SessionDVRLive session, final PlaylistPayload payload, int statusCode) {

        // Only an exact 200 with no payload counts as an unreadable playlist/manifest. Every other
        // status reaching here is stored as the result code with state FAILED.
        if (statusCode == HttpURLConnection.HTTP_OK && payload == null) {

            session.setState(SessionState.NO_ANALYTICS);
            session.setResultCode(UNKNOWN_FORMAT);
            YoLog.w(Constant.getLogTag(), "Playlist/manifest processing unsuccessful");
        }
        else{
            // Extract the status code form the HTTP response.
            session.setState(SessionState.FAILED);
            session.setResultCode(statusCode);
            YoLog.e(Constant.getLogTag(), "DVRLive proxy initialisation failed (" + session.getResultCode() +")");
        }
    }

    /* Package unit-test constructor - DO NOT USE. */
    SessionDVRLive(final SessionProperties sp, final String url) {
        this(sp);

        // Set analytic url
        setAnalyticsUrl(url);
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.DVRLIVE));
    }

    /**
     * Complete setup of the session with target URL obtained from the proxy server after HLS master playlist/DASH manifest parsed.
     * @param payload Playlist details obtained from the callback.
     * @param url URL of the original stream (NB, not the target URL)
     */
    private void initialiseFromProxy(final PlaylistPayload payload, final String url){

        if (payload == null) { return; }

        YoLog.trace("sdk initFromProxy");

        // Set playback url
        setPlaybackUrl(payload.getLocation());

        initialiseFromPayload(payload, url);
    }

    /**
     * Complete setup of the session.
     * @param url The url to analyse.
     * @param callback The object that will be called when the session is initialised.
     */
    private void initialiseFromSession(final String url, final EventListener<Session> callback){

        YoLog.trace("sdk init");

        Map<String, String> headers = getSessionProperties().getCustomHttpHeaders();
        headers.put("Sdk-Version", "3.8.1");

        HttpConnection.get(new HttpRequest(url, headers, getSessionProperties().getUserAgent(), getSessionProperties().getRequestTimeout()),event -> {

            PlaylistPayload payload;
            final HttpResponse response = event.getPayload();
            if (response.isSuccess()) {

                // The JSON branch hands off to initialiseFromJsonResponse and does not create
                // pollers here.
                if (JSONParser.isJSON(response.getContentType())) {
                    initialiseFromJsonResponse(response);
                }
                else {
                    payload = parseManifestResponse(response, url);

                    // Set playback url
                    setPlaybackUrl(url);

                    initialiseFromPayload(payload, url);

                    if (getSessionState() == SessionState.INITIALISED) {
                        initialisePoller();
                    }
                }
            }
            else {
                YoLog.e(Constant.getLogTag(), "Primary Url request failed: " + url + ", status: " + response.getStatus() + ", error: " + response.getErrorCode());

                // An error code value of 0 means no transport error was recorded, so the HTTP
                // status becomes the result code, for example 404.
                int rc = response.getErrorCode().getValue();
                completeWithStatus(SessionState.FAILED, rc == 0 ? response.getStatus() : rc);
            }

            // Runs for both the success and failure branches, on the thread that delivers the HTTP
            // response.
            callback.handle(new Event<>(SessionDVRLive.this));
        });
    }

    /**
     * Gets the duration of the stream in milliseconds, i.e. the end of the DVR window.
     *
     * @return int - The duration of the stream.
     */
    @Override
    public int getDuration() {
        // This is -1 until an analytic payload with PDT start and end arrives. The cast is exact
        // only while the window end stays below 2,147,483,647 ms, about 24.8 days from stream
        // start.
        return (int)mWindowEnd;
    }

    /**
     * Gets the time that this stream started.
     *
     * @return long - The epoch time of the stream start in milliseconds.
     */
    public long getStreamStart() {
        return mStreamStart;
    }

    /**
     * Gets the time that the current 'windows' stream starts. The beginning of the 'DVR window'.
     *
     * @return long - The delay in milliseconds from stream start to the start of the 'windows' stream.
     */
    public long getWindowStart() {

        return mWindowStart;
    }

    /**
     * Gets the time that the current 'windows' stream ends. The end of the 'DVR window'.
     *
     * @return long - The delay in milliseconds from stream start to the end of the 'windows' stream.
     */
    public long getWindowEnd() {
        return mWindowEnd;
    }

    /**
     * Gets the size of the current DVR window in milliseconds.
     *
     * @return long - The size of the current DVR window.
     */
    public long getWindowSize() {
        return mWindowSize;
    }

    /**
     * Set the ad break inactive for any adbreaks that are prior to the given mark.
     *
     * @param mark - The time in milliseconds from stream start
     */
    @Override
    public void setAdBreaksInactivePriorTo(long mark){
        super.setAdBreaksInactivePriorTo(mark);
    }

    /**
     * Release all resources.
     * Last call to this object.
     */
    @Override
    public synchronized void shutdown() {
        super.shutdown();

        // Nulling the pollers makes the later playback callbacks skip them, because every poller
        // use checks for null.
        if (mAnalyticPoller != null) { mAnalyticPoller.shutdown(); mAnalyticPoller = null; }
        if (mPausePoller != null) { mPausePoller.shutdown(); mPausePoller = null; }

        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "resources released");
    }

    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.DVRLIVE;
    }

    // Initialise the pollers for the analytic and pause urls
    void initialisePoller() {

        // All three conditions must hold. Otherwise both pollers stay null, and onPlaybackStart
        // returns without calling super or starting analytics.
        if (getAnalyticsUrl() == null || mPauseUrl == null || getSessionState() != SessionState.INITIALISED) { return; }

        mAnalyticPoller = new UrlPoller(getAnalyticsUrl(),this::onResponse, getSessionProperties().getRequestTimeout(), UrlPoller.PollerType.ANALYTIC_POLLER);
        // Pause poller responses are discarded. Only the analytic poller feeds onResponse.
        mPausePoller = new UrlPoller(mPauseUrl, (byte[] result, int status, int duration) -> {}, getSessionProperties().getRequestTimeout(), UrlPoller.PollerType.PAUSE_POLLER);
    }

    /**
     * Stream has no fixed end-point. Thus however valid the ad-breaks retrieved from analytics, older ads should be 'falloff' as the size of the DVR window changes.
     * Update ad break status accordingly.
     *
     * Called on subsequent analytic update to move/set the stream window.
     */
    void removeExpiredBreaks() {

        // Until the stream start is known, the playhead is the cut-off. After that the DVR window
        // start is used. Both are milliseconds from stream start.
        final long start = mStreamStart == -1 ? getPlayhead() : mWindowStart;

        final AdBreak current = getAdBreakForPlayhead(getPlayhead());

        AdBreak ab;

        // Iterating backwards lets remove(i) run without shifting entries that have not been
        // visited yet.
        for (int i = mLinearAdBreaks.size() - 1; i >= 0; i--) {
            ab = mLinearAdBreaks.get(i);

            // A break expires once its end is at or before the cut-off. For example, start 10000
            // plus duration 30000 ends at 40000, so it is removed when the cut-off is 40000.
            if ( (ab.getStart() + ab.getDuration()) <= start) {

                YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Removing adbreak, start:" + ab.getStart() + ", duration:" + ab.getDuration());

                // Remove current ad break
                if (ab == current) {

                    YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Removing the current adbreak");

                    // End the current ad if active.
                    Advert adv = current.getAdvert(getPlayhead());
                    // The playhead can sit inside the break but outside every advert, in which
                    // case there is no advert to deactivate.
                    if (adv != null) {
                        adv.setInactive();
                    }

                    onAdvertEnd();
                    onAdvertBreakEnd();
                }

                mLinearAdBreaks.remove(i);
            }
        }
    }

    /* Package unit-test method - DO NOT USE */
    void updatePayload(byte[] payload) {
        parseAnalyticPayload(payload);
    }

    /* Package unit-test method - DO NOT USE */
    void setStreamStart(long stream_start) { this.mStreamStart = stream_start; }

    /* Package unit-test method - DO NOT USE */
    void setWindowStart(long window_start) { this.mWindowStart = window_start; }

    /* Package unit-test method - DO NOT USE */
    void setWindowEnd(long window_end) { this.mWindowEnd = window_end; }

    /* Package unit-test method - DO NOT USE */
    String getPauseUrl() { return mPauseUrl; }

    /* Package unit-test method - DO NOT USE */
    UrlPoller getPoller(UrlPoller.PollerType type) {

        if (UrlPoller.PollerType.ANALYTIC_POLLER == type) return mAnalyticPoller;

        if (UrlPoller.PollerType.PAUSE_POLLER == type) return mPausePoller;

        return null;
    }

    /* Package unit-test method - DO NOT USE */
    void setPoller(UrlPoller.PollerType type, UrlPoller poller) {

        if (UrlPoller.PollerType.ANALYTIC_POLLER.equals(type)) {
            mAnalyticPoller = poller;
        }
        else if (UrlPoller.PollerType.PAUSE_POLLER.equals(type)) {
            mPausePoller = poller;
        }
    }

    /**
     * Response has arrived for the polled url.
     *
     * @param payload Response payload.
     * @param status HTTP status.
     * @param targetDuration Milliseconds processing should wait until next poll iteration.
     */
    void onResponse(final byte[] payload, final int status, final int targetDuration) {

        // A 400 ends the session. The target duration is not updated and the payload is not
        // parsed.
        if (status == HttpURLConnection.HTTP_BAD_REQUEST) { // HTTP 400 - bad request usually means session has timed out at the server end

            onSessionTimeout();
            return;
        }

        // The target duration is applied even when the payload is empty. The payload must not be
        // null.
        setTargetDuration(targetDuration);

        if (payload.length > 0) { // Anything arrived to process?

            parseAnalyticPayload(payload);
        }
    }

    // Examine analytic payload and if suitable, raise onAnalyticUpdate() callback
    synchronized void parseAnalyticPayload(byte[] payload) {

        // Errors are cleared per payload, so the PARSING_ERROR callback below reflects only this
        // parse. It is raised even when no data results.
        getParsingErrorsList().clear();

        AnalyticPayload data = AnalyticParser.parse(payload, SessionDVRLive.this);

        if (!mParsingErrors.isEmpty()) {
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR, this);
        }

        if (data == null) {
            YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Analytic Poll complete, no data");
            return;
        }

        YoLog.d(YoLog.DEBUG_POLLING, Constant.getLogTag(), "Analytic Poll complete, data received");

        // Compare the parsed analytic with the previous analytic, if it's identical, analytic update will not be delivered.
        if (data.equals(getLastAnalyticUpdate())) {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Content unchanged, analytic update not delivered");

            return;
        }

        // Set stream start, if not already set
        if (mStreamStart == -1 && data.getPdtInitial() != null) {
            mStreamStart = data.getPdtInitial().getTime();
        }

        // Adjust window timings if early return given.
        // Note, if analytic start time is set, this will be overridden when DVR window calculated.
        adjustForEarlyReturn(data.getEarlyReturn());

        // Moved the sliding window - do this now so analytics can be tidied, eg. remove old preroll
        boolean window_moved = moveDVRWindow(data);

        // Keep a count of the new ad breaks for logging
        List<AdBreak> alinear = data.getLinearAdBreaks();
        List<AdBreak> anonlinear = data.getNonLinearAdBreaks();
        List<AdBreak> adisplay = data.getDisplayAdBreaks();
        int adbreakslinear = alinear.size();
        int adbreaksnon = anonlinear.size();
        int adbreaksdisp = adisplay.size();

        // Add 'new' ad-breaks to the session.
        mLinearAdBreaks.addAll(alinear);
        mNonLinearAdBreaks.addAll(anonlinear);
        mDisplayAdBreaks.addAll(adisplay);

        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), data.toString(true));

        if (mStreamStart == -1) {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Received: " + adbreakslinear + " linear, " + adbreaksnon + " nonlinear, " + adbreaksdisp + " display ad breaks");
        }
        else {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Received: " + adbreakslinear + " linear, " + adbreaksnon + " nonlinear, " + adbreaksdisp + " display ad breaks, new window start:" + mWindowStart + ", end:" + mWindowEnd + " (total:" + mWindowSize + ")");
        }

        // This runs after the new breaks are added, so breaks received already outside the window
        // are dropped too.
        removeExpiredBreaks();

        // The last update is recorded only when this condition holds. A payload that fails it is
        // not stored, so an identical one arriving next is processed again.
        if ((mStreamStart != -1 && window_moved) || data.hasAdBreaks() || (data.getEarlyReturn() > 0)) {

            YoLog.trace("sdk analytics " + adbreakslinear + " " + adbreaksnon + " " + adbreaksdisp + " " + getDuration()); // Only log if new adverts or if window move.

            setLastAnalyticUpdate(data);

            getReportsManager().raiseAnalyticUpdateCallback(this);
        }
    }

    /** 
     * Move the start and end of the DVR window according to the PDT values of the analytic payload.
     * Called on subsequent analytic update. 
     *
     * @return true if the window has changed.
     */
    private boolean moveDVRWindow(final AnalyticPayload payload) {
        
        final Date start = payload.getPdtStart();
        final Date end = payload.getPdtEnd();
        
        boolean changed = false;
        
        // A payload missing either PDT value leaves the window untouched and reports no change.
        if ( !(start == null || end == null) ) {

            long window_start = start.getTime();
            long window_end = end.getTime();

            // Set stream start, if not already set
            if (mStreamStart == -1) {
                mStreamStart = window_start;
            }

            // Window values are relative to stream start. With a stream start of 1,000,000, a PDT
            // start of 1,060,000 and a PDT end of 1,180,000, the window is 60,000 to 180,000 with
            // size 120,000. If the stream start came from this PDT start, the window start is 0.
            window_start -= mStreamStart;
            window_end -= mStreamStart;
        
            // Have the analytics moved the window?
            if (window_start != mWindowStart || window_end != mWindowEnd) {
                
                mWindowStart = window_start;
                mWindowEnd = window_end;
                mWindowSize = window_end - window_start;
                changed = true;
            }
        }
        else {
            YoLog.w(Constant.getLogTag(), "PDT start/end value(s) invalid or missing");
        }
        
        return changed;
    }

    /**
     * Parse playlist HLS/DASH manifest and obtain PlaylistPayload for further processing.
     *
     * @param response Response from received from the URL if status is 200.
     * @param url The url to analyse.
     * @return payload The response.
     */
    private static PlaylistPayload parseManifestResponse(final HttpResponse response, final String url){

        PlaylistPayload payload;

        // Decoded with the platform default charset.
        final String playlist_content = new String(response.getContent());

        if (HlsManifestParser.isHlsManifest(playlist_content)) {
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Processing HLS master manifest: " + url);
            payload = HlsManifestParser.parse(playlist_content);
        }
        else {  // Assume DASH
            YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), "Processing DASH manifest: " + url);
            payload = DashManifestParser.parse(playlist_content.getBytes());
        }

        return payload;
    }

    /**
     * Analyse payload received from the URL and finalise the creation of the session
     *
     * @param payload Response payload.
     * @param url The url to analyse.
     */
    void initialiseFromPayload(final PlaylistPayload payload, final String url) {

        // checkPayloadErrors sets the state and result code itself when it returns true.
        if (checkPayloadErrors(payload, url)) {
            // If errors are present, they will be checked and the code set before returning!
            return;
        }

        // Set playback url
        setPlaybackUrl(payload.getLocation());

        // A DVR live session needs a pause URL. Without one the analytics URL and pause URL stay
        // unset, so initialisePoller does nothing.
        if (TextUtils.isEmpty(payload.getPauseUrl())){
            YoLog.e(Constant.getLogTag(), "Pause URL not found in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, NO_DVRLIVE);
        }
        else if (HttpConnection.getUrl(payload.getPauseUrl()) == null) {
            YoLog.e(Constant.getLogTag(), "Malformed pause URL in manifest payload");
            completeWithStatus(SessionState.NO_ANALYTICS, NO_DVRLIVE);
        }
        else {
            setIdentifier(payload.getSessionIdentifier());
            setAnalyticsUrl(payload.getAnalyticUrl());
            mPauseUrl = payload.getPauseUrl();

            // The fields are set before the state becomes INITIALISED, because callers create
            // pollers as soon as they see that state.
            completeWithStatus(SessionState.INITIALISED, 0);

            YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Successful, url: " + getPlaybackUrl());
        }
    }

    /* Tell the user that the playback stream has reported that it is ready.
     * Start fetching analytics so that AdBreak data is ready when START reported.
     */
    @Override
    public void onPlaybackReady() {
        super.onPlaybackReady();

        // Fetch analytic
        if (!isPlaying() && mAnalyticPoller != null) {
            mAnalyticPoller.request();
        }
    }

    /**
     * Called by the Integration when it sees actual playback start.
     * If the session is already playing, ignore the request
     * @param stream_time Playhead position at START.
     */
    @Override
    public synchronized void onPlaybackStart(long stream_time) {

        // Each early return skips super.onPlaybackStart, so a duplicate START, an uninitialised
        // session or one without pollers never reports START upward.
        if (isPlaying()) {
            YoLog.w(Constant.getLogTag(), "Reporting START when start has already been reported");
            return;
        }
        if (getSessionState() != SessionState.INITIALISED) {
            YoLog.w(Constant.getLogTag(), "Reporting START when session is not initialised");
            return;
        }
        else if (mAnalyticPoller == null) {
            return;
        }

        super.onPlaybackStart(stream_time);

        // Start fetching analytics.
        mAnalyticPoller.start();
    }

    /**
     * Called by the Integration when it sees actual playback pause.
     *
     *  Between a PAUSE and first heartbeat new advert breaks may have been inserted OR the ones that were there may have been extended.
     *  If this is the case their nonlinears/companions should be fetched BEFORE the user attempts to resume.
     *  This method starts polling to do just that.
     */
    @Override
    public synchronized void onPlaybackPause() {

        // isPlaying is read before super.onPlaybackPause runs, so the pause poller starts only
        // when a pause interrupts active playback.
        if (isPlaying() && mPausePoller != null && getSessionState() == SessionState.INITIALISED) {

            mPausePoller.start();
        }

        super.onPlaybackPause();
    }

    /**
     * Called by the Integration when it sees actual playback resume following a pause.
     *
     * Following playback resumption it is likely that the user will jump to a position outside of the current active advert.
     * However, it is not helpful to tell the tracker about the advert while neither the integrator nor the user can see it.
     * So we stop polling and will re-establish which advert is active on the next heartbeat.
     */
    @Override
    public synchronized void onPlaybackResume() {

        // Stop pause polling if playback is not active
        if (!isPlaying() && mPausePoller != null) {
            mPausePoller.stop();
        }

        super.onPlaybackResume();
    }

    /* Stop polling for analytic/pause url as playback is stopped.
     *
     */
    @Override
    synchronized void onPlaybackStop() {
        super.onPlaybackStop();

        if (mAnalyticPoller != null) { mAnalyticPoller.stop(); }

        if (mPausePoller != null) { mPausePoller.stop(); }
    }

    /*
     * Inspect events from the player to stop us from changing the active Advert.
     *
     * @param event The event.
     * @param playhead The playhead time.
     */
    @Override
    public void onPlayerEvent(final PlaybackEventHandler.PlayerEvent event, final long playhead) {

        // Seeks, skips and rewinds set mDidSeek before the base class handles the event.
        if (event == PlaybackEventHandler.PlayerEvent.SEEK || event == PlaybackEventHandler.PlayerEvent.ADVERT_SKIP || event == PlaybackEventHandler.PlayerEvent.ADVERT_REWIND) {
            mDidSeek = true;
        }

        super.onPlayerEvent(event, playhead);
    }

    /**
     * Called by the Integration on an indication of how far through ad break we have progressed.
     * Ultimately drives calls into the analytics reporting subsystem.
     *
     * @param stream_time Playhead position at the signal.
     */
    @Override
    public void onPlayheadUpdate(final long stream_time) {

        // Playhead is moving.

        handleHeartbeat(stream_time);

        super.onPlayheadUpdate(stream_time);
    }

    /**
     * Asks if the user is allowed to pause playback.
     *
     * @return boolean - true if this is the case.
     */
    @Override
    public boolean canPause() {
        try {
            // Pausing is refused until a stream start is known. If the policy handler throws, the
            // default handler decides instead.
            if ( mStreamStart == -1 ) {
                return false;
            }
            return super.canPause();
        }
        catch (Exception ex) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", ex);
        }

        return mDefaultPlaybackPolicyHandler.canPause(getPlayhead(), mLinearAdBreaks);
    }

    /**
     * Asks if the user is allowed to skip adverts.
     *
     * @return int - the number of seconds after which they are allowed to skip the currently running Advert or zero if they can skip.
     *
     * When an advert is active, the user will be permitted to skip it after a number of seconds specified to the SDK.
     * Call this to find out the time (in seconds) when they can.  0 indicates that they can now. -1 indicates they can't at all.
     */
    @Override
    public int canSkip() {
        try {
            // -1 means the advert cannot be skipped at all. It is returned until a stream start is
            // known.
            if ( mStreamStart == -1 ) {
                return -1;
            }
            return mPolicyHandler.canSkip(getPlayhead(), mLinearAdBreaks, getDuration());
        }
        catch (Exception ex) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", ex);
        }

        return mDefaultPlaybackPolicyHandler.canSkip(getPlayhead(), mLinearAdBreaks, getDuration());
    }

    /**
     * Tells the application if a particular seek operation is possible.
     *
     * @param offset Delta value to seek
     * @return long Permitted delta value to seek, or current playhead, if seek to target is denied.
     *
     * The application should call this rather than to discover what where they will be moved to if they initiate a seek.
     */
    @Override
    public long willSeekTo(long offset) {
        try {
            // Returning the current playhead denies the seek until a stream start is known.
            if ( mStreamStart == -1 ) {
                return getPlayhead();
            }
            return super.willSeekTo(offset);
        }
        catch (Exception ex) {
            YoLog.e(Constant.getLogTag(), "Exception caught from policy handler", ex);
        }

        return mDefaultPlaybackPolicyHandler.willSeekTo(offset, mLinearAdBreaks, getPlayhead());
    }
}
