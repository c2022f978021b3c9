/*
 * Groups the beacon URLs of one tracking event with the ad break and media identifiers they report
 * for, and classifies event names. The event and identifiers are fixed at construction, but URLs
 * can still be added or all cleared later. The static checks test membership in fixed name sets
 * that overlap, so one name can pass several checks; "mute", for example, is a linear, non-linear
 * and player operation event. categoryForEvent maps a name to a Session category constant, or 0.
 */
package com.velnodex.admanagement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The beacon URLs of one tracking event, with the ad break and advert they belong to.
 */
public class TrackingReport {

    /**
     * Membership is case-sensitive and a null name is in no set, so "Start" or null fail every
     * check.
     */
    private static final Set<String> AD_BREAK_EVENTS = set("breakStart", "breakEnd", "error");
    private static final Set<String> TIMELINE_EVENTS = set("loaded", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "complete", "progress");
    private static final Set<String> PLAYER_OPERATION_EVENTS = set("mute", "unmute", "pause", "resume", "rewind",
            "skip", "playerExpand", "playerCollapse");
    /**
     * Holds every timeline name except progress, all eight player operation names, and
     * closeLinear, otherAdInteraction and notUsed.
     */
    private static final Set<String> LINEAR_EVENTS = set("loaded", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "complete", "closeLinear", "otherAdInteraction", "notUsed", "mute", "unmute", "pause",
            "resume", "rewind", "skip", "playerExpand", "playerCollapse");
    /**
     * Also contains all eight player operation names and otherAdInteraction, which it shares with
     * LINEAR_EVENTS.
     */
    private static final Set<String> NON_LINEAR_EVENTS = set("creativeView", "acceptInvitation", "adExpand",
            "adCollapse", "minimize", "close", "overlayViewDuration", "otherAdInteraction", "mute", "unmute", "pause",
            "resume", "rewind", "skip", "playerExpand", "playerCollapse");
    private static final Set<String> VISIBLE_EVENTS = set("creativeView", "close");
    private static final Set<String> COMPANION_EVENTS = set("creativeView");
    private static final Set<String> INTERACTIVE_EVENTS = set("interactiveStart");
    private static final Set<String> VERIFICATION_EVENTS = set("verificationNotExecuted");

    private final String mEventType;
    /**
     * The read-only view from getTrackingUrls can be iterated while another thread adds or clears
     * URLs; each iteration sees the list as it was when the iteration began.
     */
    private final List<String> mTrackingUrls = new CopyOnWriteArrayList<>();
    private final String mAdBreakIdentifier;
    private final String mMediaIdentifier;

    TrackingReport(String event, String url, String adBreakIdentifier, String mediaIdentifier) {
        mEventType = event;
        mAdBreakIdentifier = adBreakIdentifier;
        mMediaIdentifier = mediaIdentifier;
        // A null url leaves the report empty rather than holding a null entry.
        addTrackingUrl(url);
    }

    TrackingReport(String event, List<String> urls) {
        mEventType = event;
        // This constructor and the (event, url) one set both identifiers to empty strings, while
        // the first constructor stores whatever it is given, null included.
        mAdBreakIdentifier = "";
        mMediaIdentifier = "";
        if (urls != null) {
            // Unlike addTrackingUrl, addAll keeps any null entries in the given list.
            mTrackingUrls.addAll(urls);
        }
    }

    TrackingReport(String event, String url) {
        this(event, url, "", "");
    }

    TrackingReport(TrackingReport other) {
        mEventType = other.mEventType;
        mAdBreakIdentifier = other.mAdBreakIdentifier;
        mMediaIdentifier = other.mMediaIdentifier;
        // Copies the URLs into this report's own list, so later adds or clears on either report
        // leave the other unchanged.
        mTrackingUrls.addAll(other.mTrackingUrls);
    }

    void addTrackingUrl(String url) {
        if (url != null) {
            mTrackingUrls.add(url);
        }
    }

    void removeTrackingUrls() {
        mTrackingUrls.clear();
    }

    public List<String> getTrackingUrls() {
        return Collections.unmodifiableList(mTrackingUrls);
    }

    public String getEventType() {
        return mEventType;
    }

    public String getAdbreakIdentifier() {
        return mAdBreakIdentifier;
    }

    public String getMediaIdentifier() {
        return mMediaIdentifier;
    }

    static boolean isValidAdBreakEvent(String event) {
        return AD_BREAK_EVENTS.contains(event);
    }

    static boolean isValidLinearEvent(String event) {
        return LINEAR_EVENTS.contains(event);
    }

    static boolean isValidNonLinearEvent(String event) {
        return NON_LINEAR_EVENTS.contains(event);
    }

    static boolean isValidVisibleEvent(String event) {
        return VISIBLE_EVENTS.contains(event);
    }

    static boolean isValidPlayerOperationEvent(String event) {
        return PLAYER_OPERATION_EVENTS.contains(event);
    }

    static boolean isValidTimelineEvent(String event) {
        return TIMELINE_EVENTS.contains(event);
    }

    static boolean isValidCompanionEvent(String event) {
        return COMPANION_EVENTS.contains(event);
    }

    static boolean isValidInteractiveEvent(String event) {
        return INTERACTIVE_EVENTS.contains(event);
    }

    static boolean isValidVerificationEvent(String event) {
        return VERIFICATION_EVENTS.contains(event);
    }

    /**
     * @return {@link Session#BREAK_EVENTS} for ad break events, {@link Session#TIMELINE_EVENTS} for timeline
     * events (including progress), otherwise 0
     */
    static int categoryForEvent(String event) {
        // "error" passes isValidAdBreakEvent but is not checked here, and it is not a timeline
        // name, so it gets 0.
        if ("breakStart".equals(event) || "breakEnd".equals(event)) {
            return Session.BREAK_EVENTS;
        }
        // "progress" is in TIMELINE_EVENTS but not LINEAR_EVENTS, so it gets the timeline category
        // here while isValidLinearEvent rejects it.
        if (isValidTimelineEvent(event)) {
            return Session.TIMELINE_EVENTS;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "TrackingReport event:" + mEventType + " adBreakId:" + mAdBreakIdentifier
                + " mediaId:" + mMediaIdentifier + " urls:" + mTrackingUrls;
    }

    /**
     * Duplicate arguments collapse into one entry, and the returned set cannot be modified.
     */
    private static Set<String> set(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
