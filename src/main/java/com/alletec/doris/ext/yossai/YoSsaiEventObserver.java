/*
 * Listens to the ad-management SDK's callbacks for one server-side ad session, turns them into
 * DorisAdEvent objects for a DorisAdHandler, and drives a DorisAdOverlayView with progress, skip
 * offset, AdChoices icon and learn-more text. The fields curAdBreak, curAd, curAdStartTimeMs and
 * curAdChoices track the current break and ad; handleAdEvent compares them with the session to
 * decide which break and ad events to send. View and handler work runs directly on the main looper
 * and is otherwise posted to the overlay view. Two fallbacks close ads the SDK never ends:
 * onPlayheadUpdate ends a break once the playhead reaches non-ad content, and PostRollWorkaround
 * sends the missing post-roll events when playback ends. setupObserver resets the per-session
 * flags and should run before a session's callbacks arrive.
 */
package com.alletec.doris.ext.yossai;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.alletec.doris.common.ad.ui.DorisAdOverlayView;
import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.yossai.internal.YoTimeManager;
import com.alletec.doris.internal.DorisAdHandler;
import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.AnalyticEventObserver;
import com.velnodex.admanagement.IndustryIcon;
import com.velnodex.admanagement.ParsingErrors;
import com.velnodex.admanagement.Session;
import com.velnodex.admanagement.TrackingErrors;
import com.velnodex.admanagement.VASTProperty;

import java.util.List;

public class YoSsaiEventObserver implements AnalyticEventObserver {

    private static final String TAG = "YoSsaiEventObserver";

    /**
     * When true, onAdvertStartInternal always passes a null AdChoices icon to the overlay; the
     * device type is not checked for this.
     */
    private final boolean disableIconOnTv;

    private final DorisAdHandler adHandler;
    private final DorisAdOverlayView adOverlayView;
    private final YoTimeManager yoTimeManager;

    /**
     * Set at break start and cleared at break end. Its nullness is what handleAdEvent uses to
     * decide whether a break start or end is new.
     */
    private AdBreak curAdBreak;
    private Advert curAd;
    /**
     * Playhead in ms when the current ad began, or C.TIME_UNSET after an ad end, so the next
     * playhead update takes its position as the start.
     */
    private long curAdStartTimeMs;
    /**
     * While true, the break and ad start/end callbacks return without changing state or sending
     * events.
     */
    private boolean isSeekToEnd;
    /**
     * The SDK icon and its converted common form for the current ad; both getters read from this
     * one pair, so they are always cleared together.
     */
    private Pair<IndustryIcon, com.alletec.doris.common.ad.sdk.Advert.VastIcon> curAdChoices;
    /**
     * Non-null only while the current break is a post-roll and the timeline is not updated
     * dynamically. It is rebuilt at each ad start.
     */
    private PostRollWorkaround postRollWorkaround;
    /**
     * Becomes true once a PostRollWorkaround is checked or applied. After that, setIsSeekToEnd
     * only stores the flag.
     */
    private boolean postRollWorkaroundApplied;

    public YoSsaiEventObserver(boolean disableIconOnTv, DorisAdHandler adHandler,
                               DorisAdOverlayView adOverlayView, YoTimeManager yoTimeManager) {
        this.disableIconOnTv = disableIconOnTv;
        this.adHandler = adHandler;
        this.adOverlayView = adOverlayView;
        this.yoTimeManager = yoTimeManager;
    }

    /**
     * All resets run on the view's thread. The time manager gets C.TIME_UNSET here, while
     * onAnalyticUpdate passes the current elapsed realtime.
     */
    protected void setupObserver(Session session) {
        adOverlayView.post(() -> {
            adOverlayView.setOverlayEnabled(false);
            adOverlayView.hide();

            yoTimeManager.setupWithSession(C.TIME_UNSET, session);
            isSeekToEnd = false;
            postRollWorkaroundApplied = false;
            postRollWorkaround = null;
        });
    }

    /**
     * Details come from the session's current break and advert. The event is returned even when
     * delivery is posted for later.
     */
    public DorisAdEvent dispatchAdEvent(DorisAdEvent.Event event,
                                        String trackingEvent, Session session) {
        DorisAdEvent dorisEvent = toDorisAdEvent(event, trackingEvent, session);
        dispatchAdEvent(dorisEvent);
        return dorisEvent;
    }

    protected void onPlayheadUpdate() {
        if (curAd != null && curAdBreak != null) {
            long position = yoTimeManager.getCurrentPositionMs();
            // First update after an ad start takes the current position as the start. Example:
            // duration 15000, start 100000, position 104000 gives 11000 ms remaining.
            if (curAdStartTimeMs == C.TIME_UNSET) {
                curAdStartTimeMs = position;
            }
            int adIndex = curAd.getSequence();
            long adCount = curAdBreak.getAdverts().size();
            long remainedMs = curAd.getDuration() - (position - curAdStartTimeMs);
            adOverlayView.updateAdsProgress(adIndex, adCount, remainedMs);

        } else if (adOverlayView.isOverlayEnabled() && !yoTimeManager.isDynamicUpdate()) {
            long position = yoTimeManager.getCurrentPositionMs();
            YoTimeManager.YoTimeFragment fragment = yoTimeManager.getCurrentFragment(position);
            if (fragment != null && !fragment.isAd) {
                Log.i(TAG, "Apply the workaround for SDK miss the break end event.");
                onAdvertBreakEndInternal(null);
            }
        }
    }

    /**
     * A null session, or a break that is already inactive, leaves everything unchanged; otherwise
     * the timeline is rebuilt from the session.
     */
    public void inactiveCurrentBreak(Session session) {
        AdBreak adBreak = session == null ? null : session.getCurrentAdBreak();
        if (adBreak != null && adBreak.isActive()) {
            adBreak.setInactive();
            Log.i(TAG, "Set break to inactive, " + yoTimeManager.getTimelineString());
            yoTimeManager.updateWithSession(session);
        }
    }

    public void setIsSeekToEnd(boolean isSeekToEnd) {
        // This is a workaround for SDK miss the end event of the last ad of the post-roll AdBreak.
        if (!postRollWorkaroundApplied && isSeekToEnd) {
            // Cleared for a moment so that onPlaybackEnded's guard and the early returns in the ad
            // callbacks let the pending post-roll events through. The new value is stored
            // afterwards.
            this.isSeekToEnd = false;
            onPlaybackEnded();
        }
        this.isSeekToEnd = isSeekToEnd;
    }

    public void onPlaybackEnded() {
        // Needs a post-roll workaround prepared at the last ad start, a non-dynamic timeline and
        // no seek to end in progress.
        if (!isSeekToEnd && !yoTimeManager.isDynamicUpdate() && postRollWorkaround != null) {
            postRollWorkaround.apply();
        }
    }

    public IndustryIcon getAdChoices() {
        return curAdChoices == null ? null : curAdChoices.first;
    }

    public com.alletec.doris.common.ad.sdk.Advert.VastIcon getCommonAdChoices() {
        return curAdChoices == null ? null : curAdChoices.second;
    }

    @Override
    public void onAdvertBreakStart(AdBreak adBreak, Session session) {
        if (isSeekToEnd) {
            return;
        }
        Log.i(TAG, "AdvertBreak start, " + yoTimeManager.getTimelineString() + ", " + print(session));

        if (adBreak != null) {
            // Runs before curAdBreak is assigned, so a null curAdBreak counts as a break change
            // and AD_BREAK_STARTED is sent. With isSession false, an ad still tracked gets
            // AD_ENDED.
            handleAdEvent( true, false, session);
        }

        curAdBreak = adBreak;
        adOverlayView.post(() -> {
            adOverlayView.setOverlayEnabled(true);
            adOverlayView.show();
        });
    }

    @Override
    public void onAdvertBreakEnd(Session session) {
        if (isSeekToEnd) {
            return;
        }
        onAdvertBreakEndInternal(session);
    }

    @Override
    public void onAdvertStart(Advert advert, Session session) {
        if (isSeekToEnd) {
            return;
        }
        // The ad and its icons are stored on the calling thread, so the getters and
        // onPlayheadUpdate see them before the posted start work runs.
        curAd = advert;

        IndustryIcon adChoicesIcon = ExoDorisYoSsaiUtil.getAdChoicesIcon(advert);
        curAdChoices = Pair.create(adChoicesIcon, ExoDorisYoSsaiUtil.convertAdChoices(adChoicesIcon, advert));

        if (AdUtil.isInMainLooper()) {
            onAdvertStartInternal(advert, session);
        } else {
            adOverlayView.post(() -> onAdvertStartInternal(advert, session));
        }
    }

    @Override
    public void onAdvertEnd(Session session) {
        if (isSeekToEnd) {
            return;
        }
        // The id is taken before curAd is cleared, because the posted end work runs later and can
        // no longer read it. It is an empty string when no ad is tracked.
        String adId = curAd == null ? "" : curAd.getIdentifier();
        curAd = null;
        curAdStartTimeMs = C.TIME_UNSET;
        curAdChoices = null;

        if (AdUtil.isInMainLooper()) {
            onAdvertEndInternal(adId, session);
        } else {
            adOverlayView.post(() -> onAdvertEndInternal(adId, session));
        }
    }

    @Override
    public void onAnalyticUpdate(Session session) {
        Log.i(TAG, "onAnalyticUpdate, " + yoTimeManager.getTimelineString() + ", " + print(session));
        adOverlayView.post(() -> yoTimeManager.setupWithSession(SystemClock.elapsedRealtime(), session));
    }

    @Override
    public void onSessionError(AnalyticEventObserver.SessionError error, Session session) {
        // Only a timeout becomes an ERROR event for the handler; parsing and other session errors
        // are only logged.
        if (error == AnalyticEventObserver.SessionError.TIMEOUT) {
            Log.e(TAG, "Session error for timeout");

            DorisAdEvent dorisEvent = toDorisAdEvent(DorisAdEvent.Event.ERROR, null, session);
            dorisEvent.details.error = new Exception("Session error for " + error);
            dispatchAdEvent(dorisEvent);

        } else if (error == AnalyticEventObserver.SessionError.PARSING_ERROR) {
            for (ParsingErrors.Error e : session.getParsingErrors()) {
                Log.i(TAG, "ParsingError: " + e.toJsonString());
            }

        } else {
            Log.i(TAG, "SessionError: " + error);
        }
    }

    @Override
    public void onTrackingEvent(String event, Session session) {
        DorisAdEvent.Event dorisEvent;
        // Tracking names are matched exactly. Names not listed map to null, send nothing, and are
        // logged with a "*" marker.
        switch (event) {
            case "start":
                dorisEvent = DorisAdEvent.Event.AD_STARTED;
                break;
            case "complete":
                // A real "complete" is dropped once the post-roll workaround has already sent it.
                // The check also disarms any workaround not yet applied.
                dorisEvent = applyPostRollWorkaround() ? null : DorisAdEvent.Event.AD_ENDED;
                break;
            case "firstQuartile":
                dorisEvent = DorisAdEvent.Event.AD_FIRST_QUARTILE;
                break;
            case "midpoint":
                dorisEvent = DorisAdEvent.Event.AD_MIDPOINT;
                break;
            case "thirdQuartile":
                dorisEvent = DorisAdEvent.Event.AD_THIRD_QUARTILE;
                break;
            case "loaded":
                dorisEvent = DorisAdEvent.Event.AD_LOADED;
                break;
            default: // Do not handle other tracking event for now.
                dorisEvent = null;
                break;
        }
        if (dorisEvent != null) {
            // First brings the break and ad state in line with the session: a break start if none
            // is tracked, and an ad start or end if the session's advert id differs from curAd.
            handleAdEvent(true, true, session);
            dispatchAdEvent(dorisEvent, event, session);
        }

        String action = dorisEvent == null ? "*, " : ", ";
        String adId = (curAd == null) ? "-" : curAd.getIdentifier();
        Log.i(TAG, "Advert tracking:" + event + action + adId + ", " + yoTimeManager.getTimelineString());
    }

    @Override
    public void onTrackingError(TrackingErrors.Error error, Session session) {
        Log.i(TAG, "Tracking error, " + error.toJsonString());
    }

    @Override
    public void onEarlyReturn(AdBreak adBreak, Session session) {
        Log.i(TAG, "Adbreak early return, " + yoTimeManager.getTimelineString() + ", " + print(session));
    }

    private void onAdvertStartInternal(Advert advert, Session session) {
        // Replaces any start set earlier by onPlayheadUpdate with the playhead at the moment this
        // runs.
        curAdStartTimeMs = yoTimeManager.getCurrentPositionMs();
        Log.i(TAG, String.format("Advert start, %s, %.3f, %s, %s",
                advert.getIdentifier(), AdUtil.msToS(curAdStartTimeMs), yoTimeManager.getTimelineString(), print(session)));
        yoTimeManager.updateWithSession(session);

        // Negative value hides the skip-ad button.
        long skipOffset = yoTimeManager.isDynamicUpdate() ? -1L : advert.getSkipOffset();
        adOverlayView.setSkipOffset(advert.getDuration(), skipOffset);

        // Read after onAdvertStart stored the pair, so it is this ad's converted icon unless the
        // flag suppresses it.
        com.alletec.doris.common.ad.sdk.Advert.VastIcon commonIcon = disableIconOnTv ? null : getCommonAdChoices();
        adOverlayView.setAdChoicesIcon(commonIcon);
        // Filler ads leave the learn-more text unchanged. Interactive ads are only logged. Linear
        // ads show it only with a non-empty click-through URL and on a non-TV device.
        if (!advert.isFiller()) {
            if (advert.getInteractiveCreative() != null) {
                Log.i(TAG, "Advert is an Interactive media");
            } else {
                String clickThroughURL = advert.getLinearCreative().getClickThroughUrl();
                boolean showLearnMore = !TextUtils.isEmpty(clickThroughURL) && !Util.isTv(adOverlayView.getContext());
                adOverlayView.showLearnMoreText(showLearnMore);
            }
        }

        // Rebuilt for each ad, so an ad outside a post-roll clears any earlier workaround.
        setupPostRollWorkaround(session);
    }

    private void onAdvertEndInternal(String adId, Session session) {
        // If the workaround already sent this end, nothing more happens. Otherwise the check
        // disarms it, so a later apply() does nothing.
        if (applyPostRollWorkaround()) {
            return;
        }
        Log.i(TAG, String.format("Advert end, %s, %.3f, %s, %s",
                adId, AdUtil.msToS(yoTimeManager.getCurrentPositionMs()), yoTimeManager.getTimelineString(), print(session)));
        adOverlayView.showLearnMoreText(false);
        yoTimeManager.updateWithSession(session);
    }

    private void onAdvertBreakEndInternal(Session session) {
        // A null session comes from the playhead fallback and skips the post-roll check, so the
        // break always closes.
        if (session != null && applyPostRollWorkaround()) {
            return;
        }
        Log.i(TAG, "AdvertBreak end, " + yoTimeManager.getTimelineString() + ", " + print(session));
        // Runs while curAdBreak is still set, so breakChanged is true. A tracked ad gets AD_ENDED
        // first, then AD_BREAK_ENDED. If no break was tracked, no break-end event is sent.
        handleAdEvent( false, false, session);

        curAdBreak = null;
        curAd = null;
        curAdChoices = null;

        adOverlayView.post(() -> {
            adOverlayView.setOverlayEnabled(false);
            adOverlayView.hide();
        });

        yoTimeManager.onAdvertBreakEnd();
    }

    private void handleAdEvent(boolean isStart, boolean isSession, Session session) {
        // With isSession false, adId is null, so any tracked ad counts as changed and is reported
        // as ended.
        Advert advert = isSession && session != null ? session.getCurrentAdvert() : null;
        String adId = advert == null ? null : advert.getIdentifier();
        // Example: isStart true with no tracked break, or isStart false with a tracked break, both
        // give true. The events go out in the order break start, ad change, break end.
        boolean breakChanged = (this.curAdBreak == null) == isStart;
        String lastAdId = curAd == null ? null : curAd.getIdentifier();
        boolean adChanged = !Util.areEqual(lastAdId, adId);

        if (breakChanged && isStart) {
            // Takes the break from the session when no break callback supplied one, so later
            // checks see an active break.
            if (curAdBreak == null && session != null) {
                curAdBreak = session.getCurrentAdBreak();
            }
            dispatchAdEvent(DorisAdEvent.Event.AD_BREAK_STARTED, null, session);
        }
        if (adChanged) {
            DorisAdEvent.Event event = adId == null ? DorisAdEvent.Event.AD_ENDED : DorisAdEvent.Event.AD_STARTED;
            dispatchAdEvent(event, null, session);
        }
        if (breakChanged && !isStart) {
            dispatchAdEvent(DorisAdEvent.Event.AD_BREAK_ENDED, null, session);
        }
    }

    private void dispatchAdEvent(DorisAdEvent dorisEvent) {
        // Type and provider are set on every event here, including ones built by the public
        // dispatchAdEvent.
        dorisEvent.details.adType = DorisAdEvent.AdType.YO_SSAI;
        dorisEvent.details.adProvider = DorisAdEvent.AdProvider.YO_SPACE;
        if (AdUtil.isInMainLooper()) {
            adHandler.handleAdEvent(dorisEvent);
        } else {
            adOverlayView.post(() -> adHandler.handleAdEvent(dorisEvent));
        }
    }

    /**
     * Only fields with a matching break or advert on the session are filled; the rest keep the
     * defaults of Details.
     */
    private DorisAdEvent toDorisAdEvent(DorisAdEvent.Event event, String eventType, Session session) {
        DorisAdEvent.Details details = new DorisAdEvent.Details();
        details.streamId = yoTimeManager.getSessionId();
        details.eventType = eventType;

        AdBreak adBreak = session != null ? session.getCurrentAdBreak() : null;
        Advert advert = session != null ? session.getCurrentAdvert() : null;
        if (adBreak != null) {
            details.podPosition = getPodPosition(adBreak.getPosition());
            int podIndex = searchBreakIndex(adBreak, session);
            details.podIndex = podIndex;
        }
        if (advert != null) {
            details.adId = advert.getIdentifier();
            details.adIndex = advert.getSequence();
            details.durationMs = advert.getDuration();

            VASTProperty adTitle = advert.getProperty("AdTitle");
            // Falls back to the ad identifier when AdTitle is missing or empty.
            details.title = adTitle == null || adTitle.getValue().isEmpty() ? advert.getIdentifier() : adTitle.getValue();

            VASTProperty description = advert.getProperty("Description");
            details.description = description != null ? description.getValue() : null;

            VASTProperty adSystem = advert.getProperty("AdSystem");
            details.adSystem = adSystem != null ? adSystem.getValue() : null;

            if (advert.getLinearCreative() != null) {
                details.creativeId = advert.getLinearCreative().getCreativeIdentifier();
                List<VASTProperty> ids = advert.getLinearCreative().getUniversalAdIds();
                if (ids != null && !ids.isEmpty()) {
                    // Only the first universal ad id is kept.
                    details.adUniversalId = ids.get(0).getValue();
                }
            }
        }

        DorisAdEvent dorisEvent = DorisAdEvent.of(event);
        dorisEvent.details = details;
        return dorisEvent;
    }

    /**
     * Matches exact lower-case names; any other position gives null.
     */
    private DorisAdEvent.AdPosition getPodPosition(String position) {
        switch (position) {
            case "preroll":
                return DorisAdEvent.AdPosition.PREROLL;
            case "midroll":
                return DorisAdEvent.AdPosition.MIDROLL;
            case "postroll":
                return DorisAdEvent.AdPosition.POSTROLL;
            default:
                return null;
        }
    }

    /**
     * The index among linear breaks whose start equals this break's start. Example: starts 0,
     * 600000, 1200000 and a break at 600000 give 1; no match or null input gives -1.
     */
    private int searchBreakIndex(AdBreak adBreak, Session session) {
        if (adBreak == null || session == null) {
            return -1;
        }

        long time = adBreak.getStart();

        List<AdBreak> linearAdBreaks = session.getAdBreaks(AdBreak.BreakType.LINEAR);
        int size = linearAdBreaks == null ? 0 : linearAdBreaks.size();
        for (int i = 0; i < size; i++) {
            AdBreak each = linearAdBreaks.get(i);
            if (time == each.getStart()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Log text with the short session id and the linear break list.
     */
    private String print(Session session) {
        if (session == null) {
            return "Session []";
        }
        return "Session [sessionId=" + yoTimeManager.getShortId()
                + ", " + ExoDorisYoSsaiUtil.toString(session.getAdBreaks(AdBreak.BreakType.LINEAR)) + "]";
    }

    private void setupPostRollWorkaround(Session session) {
        // Cleared first, so it stays null unless the current break is a post-roll.
        postRollWorkaround = null;
        if (!yoTimeManager.isDynamicUpdate() && curAdBreak != null
                && "postroll".equalsIgnoreCase(curAdBreak.getPosition())) {
            // Create a new one for the last post-roll AdBreak.
            postRollWorkaround = new PostRollWorkaround(session);
        }
    }

    private boolean applyPostRollWorkaround() {
        return postRollWorkaround != null && postRollWorkaround.inactiveAndCheck();
    }

    /**
     * Holds the session until one of two things happens. An SDK end event reaching
     * inactiveAndCheck disarms it, or apply() at playback end sends the missing events.
     */
    private class PostRollWorkaround {
        private Session session;
        private boolean handled;

        private PostRollWorkaround(Session session) {
            this.session = session;
        }

        /**
         * Reports whether apply() already sent the events, and drops the session so a later
         * apply() returns early.
         */
        protected boolean inactiveAndCheck() {
            postRollWorkaroundApplied = true;
            session = null; // Free reference.
            return handled;
        }

        protected void apply() {
            postRollWorkaroundApplied = true;
            // A local copy is needed because the calls below reach inactiveAndCheck, which nulls
            // this.session. Since handled is still false during them, those calls are not
            // suppressed.
            Session session = this.session;
            if (session == null) {
                return;
            }
            Log.i(TAG, "Apply the workaround for SDK miss the end event on post-roll ad.");
            // The order matches the SDK's own sequence: the ad's completion and end, then the
            // break made inactive and ended.
            if (curAd != null) {
                onTrackingEvent("complete", session);
                onAdvertEnd(session);
            }
            if (curAdBreak != null) {
                inactiveCurrentBreak(session);
                onAdvertBreakEnd(session);
            }
            handled = true;
            this.session = null; // Free reference.
        }
    }

}
