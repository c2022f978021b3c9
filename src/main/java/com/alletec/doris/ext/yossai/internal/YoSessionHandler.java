package com.alletec.doris.ext.yossai.internal;

import android.net.Uri;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.util.Log;

import com.alletec.doris.common.ad.util.AdUtil;
import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.Session;

import java.util.List;

public class YoSessionHandler {

    private static final String TAG = "YoSsaiSessionHandler";

    //check the ad break status every 18 seconds
    private static final long CHECK_NEW_BREAKS_FREQUENCY_MS = 18000L;

    //max acceptable ad break start offset, 600ms
    private static final long MAX_PLAYBACK_OFFSET_US = 600_000L;

    /**
     * Starts as "" and is only ever set to a non-null value, so getSessionId never returns null.
     */
    private String curSessionId = "";

    private final YoTimeManager yoTimeManager;

    /**
     * Playback time in ms after which setupWithSession may rebuild; it is zero after reset or when
     * a session has no linear breaks.
     */
    private long nextCheckTimeMs;

    protected YoSessionHandler(YoTimeManager timeManager) {
        this.yoTimeManager = timeManager;
    }

    protected void reset() {
        yoTimeManager.setAdPlaybackState(null);
        curSessionId = "";
        nextCheckTimeMs = 0L;
    }

    //try to setup ad groups that are suitable to current playback time
    protected void setupWithSession(long playbackTimeMs, Session session) {
        if (session == null) return;

        // Set before the break check, so the id follows the session even when the session has no
        // linear breaks.
        curSessionId = session.getIdentifier() == null ? "" : session.getIdentifier();

        List<AdBreak> sdkBreaks = session.getAdBreaks(AdBreak.BreakType.LINEAR);
        if (sdkBreaks == null || sdkBreaks.size() == 0) {
            // Clearing the timer lets the next timed call with a positive playback time rebuild;
            // any existing state is left untouched here.
            nextCheckTimeMs = 0;
            return;
        }

        //rebuild only when the check interval elapsed or the break count changed
        if (playbackTimeMs != C.TIME_UNSET) {
            AdPlaybackState state = yoTimeManager.getAdPlaybackState();
            int curBreakCount = state == null ? 0 : state.adGroupCount;
            boolean currentBreaksExpired = playbackTimeMs > nextCheckTimeMs || curBreakCount != sdkBreaks.size();
            nextCheckTimeMs = playbackTimeMs + CHECK_NEW_BREAKS_FREQUENCY_MS;
            if (!currentBreaksExpired) return;
        }

        setupNewState(sdkBreaks);
    }

    /**
     * Rebuilds without any timer check as soon as the stored state differs from the session in
     * structure; otherwise it only flips individual ads between available and played.
     */
    protected void updateWithSession(Session session) {
        if (session == null) return;

        List<AdBreak> sdkBreaks = session.getAdBreaks(AdBreak.BreakType.LINEAR);
        if (sdkBreaks == null || sdkBreaks.size() == 0) {
            return;
        }

        AdPlaybackState state = yoTimeManager.getAdPlaybackState();
        // A null state gives 0, which cannot equal the non-empty break list, so the loop below
        // always has a state.
        int breakCount = state == null ? 0 : state.adGroupCount;

        //SDK ad group count may differ from the current state
        if (breakCount != sdkBreaks.size()) {
            Log.d(TAG, String.format("need to reset ads state for abnormal break count, changed from %d to %d.", breakCount, sdkBreaks.size()));
            setupNewState(sdkBreaks);
            return;
        }

        boolean stateUpdated = false;
        for (int breakIndex = 0; breakIndex < breakCount; breakIndex++) {

            //check break start offset
            AdPlaybackState.AdGroup adGroup = state.getAdGroup(breakIndex);
            AdBreak sdkBreak = sdkBreaks.get(breakIndex);
            long breakStartUs = AdUtil.msToUs(sdkBreak.getStart());
            long sdkAdsStartUs = getBreakStartUsBySdkAds(sdkBreak);
            // Rebuilds only when the break start disagrees with the start derived from its ads and
            // that derived start is more than 600 ms from the group time. For example, derived
            // 12.5 s against group 12.0 s is a 500000 us gap, so the state is kept.
            if (breakStartUs != sdkAdsStartUs && Math.abs(sdkAdsStartUs - adGroup.timeUs) > MAX_PLAYBACK_OFFSET_US) {
                Log.d(TAG, String.format("need to reset ads state for abnormal break start, " +
                                "sdkBreak %.3f, sdkAds %.3f, adPlayback %.3f, break#%d-%d.", AdUtil.usToS(breakStartUs),
                        AdUtil.usToS(sdkAdsStartUs), AdUtil.usToS(adGroup.timeUs), breakIndex + 1, breakCount));
                setupNewState(sdkBreaks);
                return;
            }

            //ad count is unset (negative) for groups without ads
            int adCount = Math.max(adGroup.count, 0);

            //check ad count
            int curAdCount = sdkBreak.getAdverts().size();
            if (adCount != curAdCount) {
                Log.d(TAG, String.format("need to reset ads state for abnormal ad count, changed from %d to %d, break#%d-%d.", adCount, curAdCount, breakIndex + 1, breakCount));
                setupNewState(sdkBreaks);
                return;
            }

            //check ads urls
            for (int adIndex = 0; adIndex < curAdCount; adIndex++) {
                String adId = adGroup.uris[adIndex] == null ? "" : adGroup.uris[adIndex].toString().substring("id://".length());
                Advert ad = sdkBreak.getAdverts().get(adIndex);
                if (!adId.equals(ad.getIdentifier())) {
                    Log.d(TAG, String.format("need to reset ads state for abnormal ad id, changed from (%s) to (%s), ad#%d-break#%d-%d.", adId, ad.getIdentifier(), adIndex + 1, breakIndex + 1, breakCount));
                    setupNewState(sdkBreaks);
                    return;
                }

                // Same rule as setupNewState: active ads count as unplayed, inactive ads as
                // played.
                int newState = ad.isActive() ? AdPlaybackState.AD_STATE_AVAILABLE : AdPlaybackState.AD_STATE_PLAYED;
                if (adGroup.states[adIndex] != newState) {
                    Log.i(TAG, String.format("update ad state to %s, %s, ad#%d-break#%d-%d.",
                            ad.isActive() ? "unplayed" : "played", adId, adIndex + 1, breakIndex + 1, breakCount));
                    if (newState == AdPlaybackState.AD_STATE_AVAILABLE) {
                        // Each with-call returns a new state, so the local variable is reassigned
                        // and published once after the loop.
                        state = state.withAvailableAdUri(breakIndex, adIndex, Uri.parse("id://" + adId));
                    } else {
                        state = state.withPlayedAd(breakIndex, adIndex);
                    }
                    stateUpdated = true;
                }
            }
        }

        if (stateUpdated) {
            //publish the updated state
            yoTimeManager.setAdPlaybackState(state);
        }
    }

    private void setupNewState(List<AdBreak> toBeAddedBreaks) {
        // The time manager's time for timeline position 0, in microseconds; it is the offset added
        // to live-mode break starts.
        long curSdkPlaybackTimeUs = AdUtil.msToUs(yoTimeManager.scaleTimelineToYoTimeMs(0));
        long[] adBreakTimeUs = getAdjustedBreaksStartUs(curSdkPlaybackTimeUs, toBeAddedBreaks);
        AdPlaybackState state = new AdPlaybackState(yoTimeManager.getShortId(), adBreakTimeUs);

        for (int breakIndex = 0; breakIndex < toBeAddedBreaks.size(); breakIndex++) {
            AdBreak sdkBreak = toBeAddedBreaks.get(breakIndex);
            int adCount = sdkBreak.getAdverts().size();
            // An empty break still keeps its group position from adBreakTimeUs, but its ad count
            // stays unset.
            if (adCount == 0) continue;

            state = state.withAdCount(breakIndex, adCount);
            long[] adDurations = new long[adCount];

            for (int adIndex = 0; adIndex < adCount; adIndex++) {
                Advert ad = sdkBreak.getAdverts().get(adIndex);

                // The URI is set before an ad is marked played, so played ads also carry their id
                // for later comparison in updateWithSession.
                state = state.withAvailableAdUri(breakIndex, adIndex, Uri.parse("id://" + ad.getIdentifier()));

                if (!ad.isActive()) {  //mark inactive ad as played
                    state = state.withPlayedAd(breakIndex, adIndex);
                }

                adDurations[adIndex] = AdUtil.msToUs(ad.getDuration());
            }

            state = state.withAdDurationsUs(breakIndex, adDurations);
        }

        yoTimeManager.setNewAdPlaybackState(state);
        Log.i(TAG, "create ads state, " + yoTimeManager.getTimelineString() + " - " + state);
    }

    /**
     * Gives one group start per SDK break, in list order, as AdPlaybackState expects one time per
     * ad group.
     */
    private long[] getAdjustedBreaksStartUs(long curSdkPlaybackTimeUs, List<AdBreak> sdkBreaks) {
        int breakCount = sdkBreaks.size();
        long[] adjustedBreaks = new long[breakCount];
        Session.PlaybackMode mode = yoTimeManager.getPlaybackMode();

        for (int breakIndex = 0; breakIndex < breakCount; breakIndex++) {
            AdBreak sdkBreak = sdkBreaks.get(breakIndex);
            long sdkBreakStartUs = AdUtil.msToUs(sdkBreak.getStart());
            long sdkAdsBreakStartUs = getBreakStartUsBySdkAds(sdkBreak);

            if (sdkBreakStartUs != sdkAdsBreakStartUs) {
                //break start disagrees with its ads, use the start derived from the ads
                Log.d(TAG, String.format("find abnormal break start - sdkBreak %.3f, sdkAds %.3f, break#%d-%d.",
                        AdUtil.usToS(sdkBreakStartUs), AdUtil.usToS(sdkAdsBreakStartUs),
                        breakIndex + 1, breakCount));

                // The ads-derived start is used as is, without the live offset below.
                adjustedBreaks[breakIndex] = sdkAdsBreakStartUs;
            } else {
                // For example, in LIVE mode a break at 20 s with an offset of 100 s gives 120 s;
                // other modes keep 20 s.
                if (mode == Session.PlaybackMode.LIVE) {
                    //in live mode, offset the break start by the current SDK playback time
                    sdkBreakStartUs += curSdkPlaybackTimeUs;
                }

                adjustedBreaks[breakIndex] = sdkBreakStartUs;
            }
        }

        return adjustedBreaks;
    }

    /**
     * Calculates the break start time from its ads: the first ad whose start does not directly follow
     * the previous ads shifts the break start by that offset.
     *
     * @return the start time of this ad break calculated from its ads
     */
    private long getBreakStartUsBySdkAds(AdBreak sdkBreak) {
        int adCount = sdkBreak.getAdverts().size();
        long adBreakStartUs = AdUtil.msToUs(sdkBreak.getStart());

        if (adCount == 0) return adBreakStartUs;

        // Running start time expected for the next ad if all ads so far play back to back.
        long timeEclipse = adBreakStartUs;

        for (int adIndex = 0; adIndex < adCount; adIndex++) {
            Advert ad = sdkBreak.getAdverts().get(adIndex);
            // Example: break at 10 s, first ad at 10 s lasting 5 s, second ad at 16 s. The second
            // delta is 16 − 15 = 1 s, so the result is 11 s. If every ad is contiguous, the break
            // start is returned unchanged.
            long adDeltaUs = AdUtil.msToUs(ad.getStart()) - timeEclipse;

            if (adDeltaUs != 0) {
                //this is the first ad that does not start right after the previous ads
                adBreakStartUs += adDeltaUs;
                break;
            }

            timeEclipse += AdUtil.msToUs(ad.getDuration());
        }

        return adBreakStartUs;
    }

    protected void debugFragments() {
        // Walks from the time manager's time for timeline position 0 to the window end, jumping
        // from each fragment's end to the next. The loop only advances while each returned
        // fragment ends after the queried time.
        long startTimeMs = yoTimeManager.scaleTimelineToYoTimeMs(0);
        long endTimeMs = yoTimeManager.getWindowEndTimeMs();

        Log.d(TAG, String.format("debugFragments [%.3f, %.3f]", AdUtil.msToS(startTimeMs), AdUtil.msToS(endTimeMs)));
        while (startTimeMs < endTimeMs) {
            YoTimeManager.YoTimeFragment fragment = yoTimeManager.getCurrentFragment(startTimeMs);
            startTimeMs = fragment.endTimeMs;

            Log.d(TAG, String.format("Fragment %s [%.3f, %.3f]", fragment.isAd ? "ad" : "content", AdUtil.msToS(fragment.startTimeMs), AdUtil.msToS(fragment.endTimeMs)));
        }
    }

    protected String getSessionId() {
        return curSessionId;
    }
}
