/*
 * Builds a video-on-demand ad session from a server response and keeps it in step with the player.
 * The create method runs setup on the shared executor. It issues the initial request, then hands a
 * JSON body or the raw analytic payload to the matching parser, which fills the duration, playback
 * URL and the linear, non-linear and display break lists. When the payload holds placeholder
 * breaks, playback start triggers one fetch of the last available ad tag URI, and the returned
 * breaks are merged by matching start times. Seek-type player events set the inherited flag that
 * makes the next heartbeat run post-seek handling, and two helpers convert between playhead and
 * content time.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.internal.JSONParser;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A seekable class that extends {@link SessionSeekable}, implementing the session interfaces
 * for a VOD scenario.
 */

public class SessionVOD extends SessionSeekable {

    private static final Pattern PATTERN_SCHEME = Pattern.compile("(.+?://)");

    /**
     * Set only when the parsed payload contains a placeholder break; onPlaybackStart reads it and
     * clears it after submitting the fulfilment fetch.
     */
    private boolean mResolveOnStart = false;

    /**
     * A constructor which takes the session properties as a parameter.
     */
    protected SessionVOD(SessionProperties properties) {
        super(properties);
        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.VOD));
    }

    /**
     * This method starts an asynchronous content information request to the ad
     * server.
     *
     * @param url   Source url for analytic object.
     * @param props session properties, including the user agent and request timeout
     * @param handler the EventListener to invoke when the server has responded.
     */
    public static void create(final String url, final SessionProperties props,
            final EventListener<Session> handler) {

        // Construction and the initial request both run on the executor, so create returns before
        // any response arrives and the caller receives the session only through the handler.
        EXECUTOR.submit(() -> {
            SessionVOD session = new SessionVOD(props);
            session.initialiseSession(url, handler);
        });
    }

    void initialiseSession(String url, EventListener<Session> listener) {
        YoLog.trace("sdk init");
        setPlaybackUrl(url);

        Map<String, String> headers = getSessionProperties().getCustomHttpHeaders();
        headers.put("Sdk-Version", "3.8.1");

        HttpRequest request = new HttpRequest(url, headers, getSessionProperties().getUserAgent(),
                getSessionProperties().getRequestTimeout());

        HttpConnection.get(request, httpRespEvent -> {
            HttpResponse response = httpRespEvent.getPayload();

            // A successful response is routed by content type: JSON goes to the JSON initialiser,
            // and any other body is parsed as an analytic payload from its raw bytes.
            if (response.isSuccess()) {
                if (JSONParser.isJSON(response.getContentType())) {
                    initialiseFromJsonResponse(response);
                }
                else {
                    parseAnalyticPayload(response.getContent());
                }
            }
            else {
                YoLog.e(Constant.getLogTag(), "VMAP request failed, url: " +
                        url + ", status: " + response.getStatus() + ", error: " +
                        response.getErrorCode());
                // On a failed request, the session completes as FAILED with a status derived from
                // the response.
                completeWithStatus(SessionState.FAILED, getResponseErrorStatus(response));
            }

            // Reached after every branch has set a completion status, so the listener gets the
            // session whether setup succeeded or failed.
            listener.handle(new Event<>(this));
        });
    }

    void parseAnalyticPayload(byte[] content) {
        // Clearing first means the error list reflects only this parse.
        getParsingErrorsList().clear();
        AnalyticPayload vmap = AnalyticParser.parse(content, this);

        // Both outcomes end as NO_ANALYTICS. A payload that could not be parsed at all reports
        // UNKNOWN_FORMAT, while a parsed but invalid one reports 0.
        if ((vmap == null) || !vmap.isValid()) {
            logVmapParseWarning(vmap);
            if (vmap == null) {
                completeWithStatus(SessionState.NO_ANALYTICS, UNKNOWN_FORMAT);
            }
            else { // valid = false
                completeWithStatus(SessionState.NO_ANALYTICS, 0);
            }
        }
        else {
            // The scheme comes from the requested URL and is prefixed to the payload's host node
            // and suffix to form the new playback URL.
            String scheme = findScheme(getPlaybackUrl());
            initialiseFromAnalyticData(vmap, scheme);

            // A partial payload still counts as initialised but carries PARTIAL_VMAP. Resolving
            // the placeholders is left until playback starts.
            if (vmap.hasPlaceholderAdBreak()) {
                completeWithStatus(SessionState.INITIALISED, PARTIAL_VMAP);
                mResolveOnStart = true;
            }
            else {
                completeWithStatus(SessionState.INITIALISED, 0);
            }
        }
    }

    static void logVmapParseWarning(AnalyticPayload vmap) {
        // Each field prints as "null" when no payload was produced, and %n gives platform line
        // breaks.
        String message = String.format(
                "Unable to parse VMAP data:%n - Stream duration:%s%n - Host node:%s%n" +
                        "Host suffix:%s", (vmap != null) ? vmap.getStreamDuration() : "null",
                (vmap != null) ? vmap.getHostNode() : "null",
                (vmap != null) ? vmap.getHostSuffix() : "null");
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), message);
    }

    void fetchPlaceholderFulfilment() {
        YoLog.d(YoLog.DEBUG_LIFECYCLE, Constant.getLogTag(), "Found partial VMAP");

        String adTagUri = null;

        // Use the ad tag URI of the last break that has one
        ListIterator<AdBreak> it = mLinearAdBreaks.listIterator(mLinearAdBreaks.size());
        // Walks backwards, so the last break with a non-empty URI wins. If none has one, adTagUri
        // holds whatever the first break returned, or null for an empty list.
        while (it.hasPrevious()) {
            AdBreak br = it.previous();
            adTagUri = br.getAdTagURI();
            if (!TextUtils.isEmpty(adTagUri)) {
                break;
            }
        }

        // An empty or malformed URI is rejected before any request and reported as an unresolved
        // break.
        if (HttpConnection.getUrl(adTagUri) == null) {
            YoLog.e(Constant.getLogTag(), "adTagURI for partial ad break empty or malformed");
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError
                    .UNRESOLVED_BREAK,this);

            // An error entry is queued only when no observer is registered to receive the
            // callback.
            if (getReportsManager().isObserversEmpty()) {
                mUnresolvedBreakErrors.add(new UnresolvedBreakErrors.Error());
            }
        }
        else {
            Map<String, String> headers = getSessionProperties().getCustomHttpHeaders();
            headers.put("Sdk-Version", "3.8.1");

            HttpRequest request = new HttpRequest(adTagUri, headers,
                    getSessionProperties().getUserAgent(),
                    getSessionProperties().getRequestTimeout());

            // The fetch is asynchronous. A successful body is merged into the placeholders, and a
            // failure takes the same unresolved-break path as a bad URI.
            HttpConnection.get(request, httpRespEvent ->  {
                HttpResponse response = httpRespEvent.getPayload();
                if (response.isSuccess()) {
                    handlePlaceholderWithBreak(response.getContent());

                } else {
                    getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError
                            .UNRESOLVED_BREAK, this);

                    if (getReportsManager().isObserversEmpty()) {
                        mUnresolvedBreakErrors.add(new UnresolvedBreakErrors.Error());
                    }
                }
            });
        }
    }

    void handlePlaceholderWithBreak(byte[] content) {
        boolean resolvedAllAdBreaks = false;

        AnalyticPayload vmap = AnalyticParser.parse(content, false, this);
        // Parse errors raise PARSING_ERROR, but merging still goes ahead with whatever payload was
        // returned.
        if (!mParsingErrors.isEmpty()) {
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError
                    .PARSING_ERROR, this);
        }

        if (vmap != null) {
            resolvedAllAdBreaks = replacePlaceholderAdbreaks(vmap.getLinearAdBreaks());
            // The update callback fires only when every placeholder was resolved. A null payload
            // or a partial merge falls through to the unresolved-break error instead.
            if (resolvedAllAdBreaks) {
                getReportsManager().raiseAnalyticUpdateCallback(this);
            }
        }

        if (!resolvedAllAdBreaks) {
            YoLog.e(Constant.getLogTag(), "Merging into placeholder ad break(s) failed");
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError
                    .UNRESOLVED_BREAK, this);

            if (getReportsManager().isObserversEmpty()) {
                mUnresolvedBreakErrors.add(new UnresolvedBreakErrors.Error());
            }
        }
    }

    boolean replacePlaceholderAdbreaks(List<AdBreak> newAdbreaks) {
        boolean resolvedAllAdBreaks = true;

        // Only placeholders are touched. Each one merges with the first new break whose start
        // matches exactly. For example, placeholders at 0 and 60000 with new breaks only at 0
        // leave the second one unresolved, so the method returns false.
        for (int i = 0; i < mLinearAdBreaks.size(); i++) {
            AdBreak currentBreak = mLinearAdBreaks.get(i);
            if (currentBreak.isPlaceholder()) {

                for (AdBreak aBreak: newAdbreaks) {
                    if (aBreak.getStart() == currentBreak.getStart()) {
                        currentBreak.merge(aBreak);
                        break;
                    }
                }

                // The break is checked again after any merge, so a placeholder with no matching
                // start, or one the merge leaves unresolved, makes the result false.
                if (mLinearAdBreaks.get(i).isPlaceholder()) {
                    resolvedAllAdBreaks = false;
                }
            }
        }

        if (!resolvedAllAdBreaks) {
            YoLog.e(Constant.getLogTag(), "At least one placeholder ad break was not " +
                    "fulfilled");
        }

        return resolvedAllAdBreaks;
    }

    static String findScheme(String url) {
        Matcher matcher = PATTERN_SCHEME.matcher(url);
        String scheme;
        if (matcher.find()) {
            scheme = matcher.group(1);
        }
        else {
            // A URL without "://" falls back to plain http.
            scheme = "http://";
            YoLog.w(Constant.getLogTag(), "Unable to match scheme in primary Url, assuming: " +
                    scheme);
        }

        return scheme;
    }

    /**
     * Returns the time location in the content, for the given playhead.
     * A playhead within an ad break is treated as the end of that break.
     *
     * @param playhead player playhead.
     * @return the time location in the content, or 0 if the duration or playhead is 0.
     */
    public long getContentPositionForPlayhead(long playhead) {
        long contentPosition = 0;
        int duration = getDuration();
        // A zero duration, meaning no duration was set, or a playhead at 0 maps to content
        // position 0.
        if ((duration == 0) || (playhead == 0)) {
            return contentPosition;
        }

        // handle empty ad break list
        if (mLinearAdBreaks.isEmpty()) {
            return playhead;
        }

        // ensure playhead outside of any ads
        for (AdBreak breakObj: mLinearAdBreaks) {
            // A playhead inside a break is moved to that break's end. With breaks at 0 (30000
            // long) and 100000 (20000 long), playhead 15000 becomes 30000.
            if ((breakObj.getStart() <= playhead) &&
                    (playhead < breakObj.getStart() + breakObj.getDuration())) {
                playhead = breakObj.getStart() + breakObj.getDuration();
                break;
            }
        }

        // subtract ad break offsets
        contentPosition = playhead;
        // Subtracts the durations of breaks starting before the playhead and stops at the first
        // one that does not. This assumes the list is ordered by start. Continuing the example,
        // 30000 becomes 0, and 130000 becomes 130000 - 30000 - 20000 = 80000.
        for (int i = 0; i < mLinearAdBreaks.size(); i++) {
            if (mLinearAdBreaks.get(i).getStart() < playhead) {
                contentPosition -= mLinearAdBreaks.get(i).getDuration();
            } else {
                break;
            }
        }

        return contentPosition;
    }

    /**
     * This method takes a time location in content and returns
     * the corresponding playhead offset.
     *
     * @param position active content position.
     * @return the corresponding playhead position.
     */
    public long getPlayheadForContentPosition(long position) {

        // handle empty ad break list
        if (mLinearAdBreaks.isEmpty()) {
            return position;
        }

        // add ad break offsets
        long playhead = position;
        // Adds the duration of each break whose start is at or before the running playhead, so the
        // threshold grows as breaks are added. In the example, position 80000 becomes 110000,
        // which passes the break at 100000 and gives 130000. Position 0 becomes 30000, because a
        // break starting exactly at a position is placed before it.
        for (int i = 0; i < mLinearAdBreaks.size(); i++) {
            if (mLinearAdBreaks.get(i).getStart() <= playhead) {
                playhead += mLinearAdBreaks.get(i).getDuration();
            } else {
                break;
            }
        }

        return playhead;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdBreaksInactivePriorTo(long playhead) {
        super.setAdBreaksInactivePriorTo(playhead);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlaybackMode getPlaybackMode() {
        return PlaybackMode.VOD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayerEvent(PlaybackEventHandler.PlayerEvent event, long position) {
        // Set the mDidSeek flag for events in the seek family
        if ((event == PlaybackEventHandler.PlayerEvent.SEEK) ||
                (event == PlaybackEventHandler.PlayerEvent.ADVERT_SKIP) ||
                (event == PlaybackEventHandler.PlayerEvent.ADVERT_REWIND)) {
            // handleHeartbeat reads and clears this flag, running post-seek handling before the
            // normal heartbeat logic.
            mDidSeek = true;
        }

        super.onPlayerEvent(event, position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlayheadUpdate(long position) {
        // Ad state is updated from this position before the superclass handles the same update.
        handleHeartbeat(position);
        super.onPlayheadUpdate(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onPlaybackStart(long position) {
        super.onPlaybackStart(position);
        if (mResolveOnStart) {
            // The fetch runs on the executor, off the synchronized start call. Clearing the flag
            // limits it to the first start.
            EXECUTOR.submit(this::fetchPlaceholderFulfilment);
            mResolveOnStart = false;
        }
    }

    /* Package private */
    void initialiseFromAnalyticData(final AnalyticPayload vmap, String scheme) {
        // The playback URL becomes the scheme followed by the payload's host node and host suffix.
        setPlaybackUrl(scheme + vmap.getHostNode() + vmap.getHostSuffix());
        setDuration(vmap.getStreamDuration());
        setIdentifier(vmap.getSessionIdentifier());

        mLinearAdBreaks.addAll(vmap.getLinearAdBreaks());
        mNonLinearAdBreaks.addAll(vmap.getNonLinearAdBreaks());
        mDisplayAdBreaks.addAll(vmap.getDisplayAdBreaks());

        YoLog.d(YoLog.DEBUG_PARSING, Constant.getLogTag(), vmap.toString(true));
    }
}
