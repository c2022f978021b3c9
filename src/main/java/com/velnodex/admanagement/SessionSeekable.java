package com.velnodex.admanagement;

import com.velnodex.admanagement.util.YoLog;

import java.util.Locale;

/**
 * An abstract class that extends {@link Session} to cater for common seeking scenarios.
 */

public abstract class SessionSeekable extends Session {

    /**
     * Tolerance in ms, used two ways: a post-seek move forward of at most this much is ignored,
     * and an advert reached by seeking keeps its impression only if the landing point is at most
     * this far past its start. For example, seeking to an advert starting at 10000 and landing at
     * 10400 keeps it active, but landing at 10600 marks it inactive.
     */
    private static final int ADVERT_START_THRESHOLD = 500;

    protected boolean mDidSeek;

    /**
     * The stream duration.
     */
    private int mDuration;

    protected SessionSeekable(SessionProperties properties) {
        super(properties);
        mDidSeek = false;
    }

    void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * @return the stream duration.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void onPlaybackStart(long position) {
        // The heartbeat runs at the start position, so a break at that position starts straight
        // away.
        super.onPlaybackStart();
        handleHeartbeat(position);
    }

    private synchronized void handlePostSeek(long position) {
        long lastPlayed = getLastPlayed();

        // NOTE: One of the following cases could be true (even though they are
        // carbon copies of code in 'handleHeartbeat') because (user)seeking is
        // asynchronous to the playhead and can result in different state at this point
        // compared to when heartbeat updates are processed while in a break

        // Handle user seeking
        YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                "handlePostSeek: " + lastPlayed + " -> " + position);

        // Special case which can cause playback to have state oscillating between
        // content and break, following a user seek. Ignore where the position is only a
        // very small distance ahead of previous position

        long distance = position - lastPlayed;

        // Only small forward moves are dropped. A backward seek (negative distance) is always
        // processed. For example, lastPlayed 20000 and position 20300 gives 300, which is ignored.
        if ((distance >= 0) && (distance <= ADVERT_START_THRESHOLD)) {
            // lastPlayed -> distance -> position
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(),
                    "handlePostSeek: ignoring interval " + distance + "ms");
            return;
        }

        // Process usual seeking cases

        if (getCurrentAdBreak() == null) {
            handlePostSeekForContent(position);
        }
        else {
            handlePostSeekForAdbreak(lastPlayed, position);
        }
    }

    private void handlePostSeekForContent(long position) {
        AdBreak nextAdBreak = getAdBreakForPlayhead(position);
        if (nextAdBreak != null) {
            // CONTENT -> BREAK (SEEK)
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "handlePostSeek: CONTENT -> BREAK");
            // Seeking into a break marks the landing advert inactive when it lands well past the
            // advert start. The following heartbeat then starts it without an impression.
            Advert nextAdvert = nextAdBreak.getAdvert(position);
            // Careful; it may not be possible to seek to exactly the start of the break
            if ((nextAdvert != null) && (position - nextAdvert.getStart() > ADVERT_START_THRESHOLD)) {
                nextAdvert.setInactive();
            }
        }
        else { // Not in a break
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "handlePostSeek: within content");
        }
    }

    private void handlePostSeekForAdbreak(long lastPlayed, long position) {
        AdBreak newBreak = getAdBreakForPlayhead(position);
        if (newBreak == null) {
            // BREAK -> CONTENT
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "handlePostSeek: BREAK -> CONTENT");
            // The advert being left is looked up at lastPlayed, the position before the seek.
            Advert prevAdvert = getCurrentAdBreak().getAdvert(lastPlayed);
            if (prevAdvert != null) {
                prevAdvert.setInactive();
            }
        }
        else if (newBreak != getCurrentAdBreak()) {
            // BREAK -> BREAK (SEEK)
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "handlePostSeek: BREAK -> BREAK");
            Advert prevAdvert = getCurrentAdBreak().getAdvert(lastPlayed);
            if (prevAdvert != null) {
                prevAdvert.setInactive();
            }
            Advert nextAdvert = newBreak.getAdvert(position);
            // Note: breaks with as yet unresolved placeholders will return null here
            if ((nextAdvert != null) && (position - nextAdvert.getStart() > ADVERT_START_THRESHOLD)) {
                nextAdvert.setInactive();
            }
        }
        else {
            // Still within an ad break
            handlePostSeekForAdvertToAdvert(position);
        }
    }

    private void handlePostSeekForAdvertToAdvert(long position) {
        // Note: breaks with as yet unresolved placeholders will return null here
        Advert nextAdvert = getCurrentAdBreak().getAdvert(position);

        // Found an advert within the ad break
        if (nextAdvert != null) {
            // Any seek that stays within the current break marks the current advert inactive, even
            // when it lands back inside that same advert.
            Advert currentAdvert = getCurrentAdvert();
            if (currentAdvert != null) {
                currentAdvert.setInactive();
            }

            if (nextAdvert != getCurrentAdvert()) {
                // ADVERT -> ADVERT (SEEK)
                YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "handlePostSeek: ADVERT -> ADVERT");
                // Careful; it may not be possible to seek to exactly the start of the advert
                if (position - nextAdvert.getStart() > ADVERT_START_THRESHOLD) {
                    nextAdvert.setInactive();
                }
            }
            else {
                YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "handlePostSeek: within advert");
            }
        }
    }

    /**
     * This method is invoked when the attached playback agent calls
     * <code>onPlayheadUpdate(long)</code>. It is used to trigger callbacks when the playhead
     * enters <code>AdBreak</code> or <code>Advert</code> objects.
     *
     * @param playhead the position passed by the playback agent.
     */
    protected synchronized void handleHeartbeat(long playhead) {
        YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "handleHeartbeat (playhead:" + playhead + ")");

        // Post-seek handling must run before setPlayhead so that getLastPlayed still gives the
        // pre-seek position. The flag is cleared here, so each seek is handled once. The normal
        // heartbeat below then still raises break and advert start callbacks, but for adverts
        // marked inactive, so no impression fires.
        if (mDidSeek) {
            handlePostSeek(playhead);
            mDidSeek = false;
        }

        // Read before setPlayhead, so the missed-opportunity check below covers the span from this
        // value up to the new playhead.
        long lastPlayed = getLastPlayed();
        setPlayhead(playhead);

        if (getCurrentAdBreak() == null) {
            handleHeartbeatForContent(lastPlayed, playhead);
        }
        else {
            handleHeartbeatForAdbreak(playhead);
        }
    }

    private void handleHeartbeatForContent(long lastPlayed, long playhead) {
        // If a missed opportunity break lies between last played and current position,
        // raise its callbacks and destroy it
        final AdBreak breakToRemove = missedOpportunityBreak(lastPlayed, playhead);
        // Only the first zero-duration break in the span is handled per heartbeat. Both beacons
        // fire together, and the break is removed so it cannot fire again.
        if (breakToRemove != null) {
            ReportsManager.ReportingParams parameters = new ReportsManager.ReportingParams(getPlayhead());
            getReportsManager().fireBeacon(breakToRemove.getTrackingReport("breakStart", true), parameters);
            getReportsManager().fireBeacon(breakToRemove.getTrackingReport("breakEnd", true), parameters);

            mLinearAdBreaks.remove(breakToRemove);
        }

        AdBreak newAdBreak = getAdBreakForPlayhead(playhead);
        if (newAdBreak != null) {
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "CONTENT -> BREAK (playhead:" + playhead + ")");
            onAdvertBreakStart(newAdBreak);
            // getAdvert may return null, for example for unresolved placeholders. onAdvertStart
            // ignores null.
            onAdvertStart(newAdBreak.getAdvert(playhead));
        }
    }

    private void handleHeartbeatForAdbreak(long playhead) {
        AdBreak newAdBreak = getAdBreakForPlayhead(playhead);
        if (newAdBreak == null) {
            // Playhead has left the break
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "BREAK -> CONTENT");
            // The advert ends before its break so advert callbacks nest inside break callbacks.
            // onAdvertBreakEnd clears the current break.
            onAdvertEnd();
            onAdvertBreakEnd();
        }
        else if (newAdBreak != getCurrentAdBreak()) {
            // Playhead has moved from one adbreak into another (no intervening content)
            YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "BREAK -> BREAK");
            // The old break must be ended first, because onAdvertBreakStart does nothing while a
            // break is still current.
            onAdvertEnd();
            onAdvertBreakEnd();
            // Handle the new break start
            onAdvertBreakStart(newAdBreak);
            onAdvertStart(newAdBreak.getAdvert(playhead));
        }
        else {
            // Still within an ad break
            handleHeartbeatForAdvertToAdvert(playhead);
        }
    }

    private void handleHeartbeatForAdvertToAdvert(long playhead) {
        // Still within an ad break... Check if the playhead has advanced beyond the current
        // Advert to a new one
        Advert nextAdvert = getCurrentAdBreak().getAdvert(playhead);
        if (nextAdvert != null) {
            if (nextAdvert != getCurrentAdvert()) {
                // Yes - handle the advert change
                YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), "ADVERT -> ADVERT");
                onAdvertEnd();
                onAdvertStart(nextAdvert);
            }
            else {
                // Within same advert, signal timeline beacons if appropriate
                long delta = playhead - getCurrentAdvert().getStart();
                // Clamped to 0 in case the playhead is reported slightly before the advert start.
                signalTimelineTrackingEvents(Math.max(delta, 0));
            }
        }
    }

    /**
     * This method is a helper method called internally, which raises the start callback
     * when an <code>AdvertBreak</code> is reached.
     *
     * @param breakObj <code>AdBreak</code>.
     */
    protected synchronized void onAdvertBreakStart(AdBreak breakObj) {
        // Makes break start idempotent: a second start while a break is current is ignored.
        if (getCurrentAdBreak() != null) {
            return;
        }

        setCurrentAdBreak(breakObj);

        YoLog.trace("adbreakStart");
        // Raise the adbreak start callback
        getReportsManager().raiseAdBreakCallback("start",
                getCurrentAdBreak(), this);

        // Invoke the tracking report
        if ((breakObj != null) && !getReportsManager().shouldSuppress("breakStart")) {
            TrackingReport beacon = breakObj.getTrackingReport("breakStart", true);
            getReportsManager().fireBeacon(beacon, new ReportsManager.ReportingParams(getPlayhead()));
        }
    }

    /**
     * This method is a helper method called internally, which raises the end callback
     * for the current <code>AdvertBreak</code>. It is called when the playhead goes
     * outside the current break.
     */
    protected synchronized void onAdvertBreakEnd() {
        final AdBreak currentBreak = getCurrentAdBreak();

        if (currentBreak != null) {
            // Invoke the tracking report
            if (!getReportsManager().shouldSuppress("breakEnd")) {
                TrackingReport beacon = currentBreak.getTrackingReport("breakEnd", true);
                getReportsManager().fireBeacon(beacon, new ReportsManager.ReportingParams(getPlayhead()));
            }
        }

        YoLog.trace("adbreakEnd");

        // Raise the callback end callback
        getReportsManager().raiseAdBreakCallback("end", null, this);

        // Cleared last, so the break beacon above still sees the break. The end callback is raised
        // even when no break was current.
        setCurrentAdBreak(null);
    }

    /**
     * This method is a helper method called internally, which raises the start callback
     * when an <code>Advert</code> is reached.
     *
     * @param ad <code>Advert</code>.
     */
    protected synchronized void onAdvertStart(Advert ad) {
        // An advert starts only when none is current, so a previous advert must be ended first
        // with onAdvertEnd.
        if ((null != ad) && (null == getCurrentAdvert())) {
            setCurrentAdvert(ad);
            YoLog.d(YoLog.DEBUG_REPORTS, Constant.getLogTag(), String.format(Locale.ROOT,
                    "%s %s, duration:%d, trackingSchedule:%s", (ad.isActive()) ? "active" : "inactive",
                    (ad.isFiller()) ? "filler" : "advert", ad.getDuration(), ad.getTrackingSchedule()));

            // The schedule is dropped before any timeline signalling, so suppressed sessions fire
            // no timeline beacons.
            if (getReportsManager().reportsSuppressed()) {
                ad.removeTrackingSchedule();
            }

            YoLog.trace("advertStart");

            // Raise the callback start callback
            getReportsManager().raiseAdvertCallback("start", ad, this);

            // Fire the impression report
            // (must only be fired once for each active advert)
            if (ad.isActive()) {
                fireImpressionReport();
                // Signal timeline tracking events
                signalTimelineTrackingEvents(5);
            }
        }
    }

    /**
     * This method is a helper method called internally, which raises the end callback
     * when an <code>Advert</code> is reached.
     */
    protected synchronized void onAdvertEnd() {
        Advert ad = getCurrentAdvert();
        if (ad != null) {
            // If active, signal any Timeline beacons between current timeline offset and end of advert
            if (ad.isActive()) {
                long start = ad.getStart();
                long duration = ad.getDuration();
                signalTimelineTrackingEvents(start + duration);
            }
            // Ending an advert makes it inactive, so re-entering it later, for example after
            // seeking back, fires no second impression.
            ad.setInactive();

            YoLog.trace("advertEnd");

            // Raise the callback end callback
            getReportsManager().raiseAdvertCallback("end", null, this);

            setCurrentAdvert(null);
        }
    }

    /**
     * The Session Class implements this method to behave in the correct way
     * for either VOD or Live mode. This behaviour allows us to reset the status of certain
     * <code>AdvertBreak</code> and <code>Advert</code> objects based on the
     * current playhead position.
     *
     * @param playhead time location.
     */
    protected void setAdBreaksInactivePriorTo(long playhead) {
        // Stops at the first break whose call returns false, so later breaks are left untouched.
        // This relies on the list being ordered by start.
        for (AdBreak br : mLinearAdBreaks) {
            if (!br.setAdvertsInactivePriorTo(playhead)) {
                break;
            }
        }
    }

    /**
     * This method returns the first <code>AdBreak</code> object that has a zero
     * duration and a start time falling between <code>lastPlayed</code> and
     * <code>playhead</code>.
     *
     * @param lastPlayed period start point.
     * @param playhead   period end point.
     *
     * @return the <code>AdBreak</code> object, or null if there is none.
     */
    AdBreak missedOpportunityBreak(long lastPlayed, long playhead) {
        AdBreak breakObj = null;
        for (AdBreak adbreak : mLinearAdBreaks) {
            if (adbreak.getDuration() == 0) {
                long start = adbreak.getStart();
                // Inclusive window, so a break starting exactly at lastPlayed or at playhead
                // matches. For example, lastPlayed 9000, playhead 10000 and start 10000 match. A
                // backward move never matches.
                if ((lastPlayed <= start) && (playhead >= start)) {
                    breakObj = adbreak;
                    break;
                }
            }
        }
        return breakObj;
    }
}
