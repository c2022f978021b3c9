/*
 * Converts positions between three time frames and answers ad-break questions for an SSAI player.
 * The three frames are the player Timeline (starting at 0), YoTime (Timeline plus yoWindowStartMs)
 * and seekbar positions, which in VOD leave out ad breaks. YoTimeManager holds the shared state:
 * playback mode, ad playback state, window start and ad markers. The timeline, seek, ad-marker and
 * session handlers each get a reference to this instance in the constructor and work on that
 * state. Ad group times in the AdPlaybackState are read as YoTime microseconds, and they are
 * scaled to Timeline milliseconds only when the seekbar adjuster's break list is rebuilt.
 */
package com.alletec.doris.ext.yossai.internal;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdPlaybackState.AdGroup;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.endeavor.TimelineAdjuster;

import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.yossai.ExoDorisYoSsaiPlayer;
import com.velnodex.admanagement.Session;

import java.util.Arrays;

public class YoTimeManager {

    protected final ExoDorisYoSsaiPlayer player;
    protected final TimelineHandler timelineHandler;
    protected final SeekHandler seekHandler;
    protected final AdMarkerHandler adMarkerHandler;
    protected final YoSessionHandler yoSessionHandler;

    private int contentType;
    private Session.PlaybackMode playbackMode;

    private YoTimelineAdjuster timelineAdjuster;
    private DorisAdEvent.AdMarkers adMarkers;
    private AdPlaybackState adPlaybackState;
    private long yoWindowStartMs;

    /**
     * Content type and playback mode keep neutral defaults until setup runs, so isDynamicUpdate
     * and isExcludeAdsOnSeekbar both return false before then.
     */
    public YoTimeManager(@NonNull ExoDorisYoSsaiPlayer player) {
        this.player = player;
        this.timelineHandler = new TimelineHandler(this);
        this.seekHandler = new SeekHandler(this);
        this.adMarkerHandler = new AdMarkerHandler(this);
        this.yoSessionHandler = new YoSessionHandler(this);

        this.contentType = C.CONTENT_TYPE_OTHER;
        this.playbackMode = Session.PlaybackMode.NONE;
    }

    /**
     * The mode must be stored before setupTimelineAdjuster, because that call checks it to decide
     * whether an adjuster is created. The ad-marker handler is not reset here.
     */
    public void setup(int contentType, @NonNull Session.PlaybackMode playbackMode) {
        this.contentType = contentType;
        this.playbackMode = playbackMode;

        timelineHandler.reset();
        seekHandler.reset();
        yoSessionHandler.reset();
        setupTimelineAdjuster();
    }

    public void setupWithSession(long startPositionMs, @NonNull Session yoSession) {
        yoSessionHandler.setupWithSession(startPositionMs, yoSession);
    }

    public void updateWithSession(@Nullable Session newYoSession) {
        yoSessionHandler.updateWithSession(newYoSession);
    }

    public void onPlayerPaused() {
        seekHandler.pause();
    }

    public void onPlayerResumed() {
        seekHandler.resume();
    }

    public long onPlayerSeekTo(long positionMs, long seekCommandTimeMs) {
        // C.TIME_UNSET means a seek to the current position, taken in YoTime.
        positionMs = (positionMs != C.TIME_UNSET) ? positionMs : getCurrentPositionMs();
        return seekHandler.setupSnapBackAds(positionMs, seekCommandTimeMs);
    }

    public void onPlayerDidSeek(boolean didSnapBack, long requestedPositionMs) {
        // A seek at or past the window end counts only for non-live modes, because isPlaybackEndMs
        // is always false in LIVE and DVRLIVE.
        boolean isPlaybackEndMs = isPlaybackEndMs(requestedPositionMs);
        player.getYoObserver().setIsSeekToEnd(isPlaybackEndMs);

        if (isPlaybackEndMs) {
            player.getYoObserver().dispatchAdEvent(DorisAdEvent.Event.AD_POST_ROLL_SKIPPED, null, null);

            seekHandler.reset();
        } else if (didSnapBack) {
            seekHandler.setupPendingSeek(requestedPositionMs);
        }
    }

    public void onPlaybackEnded() {
        player.getYoObserver().onPlaybackEnded();
    }

    public void onAdvertBreakEnd() {
        seekHandler.onAdvertBreakEnd();
    }

    public void onPositionChanged(long yoPositionMs) {
        seekHandler.onPositionChanged(yoPositionMs);
    }

    // Timeline

    public void onTimelineChanged(@NonNull Timeline timeline) {
        timelineHandler.onTimelineChanged(timeline);
    }

    public void onFirstTimeline() {
        player.onFirstTimeline();
    }

    @Nullable
    public DorisAdEvent.AdMarkers getCurrentAdMarkers() {
        // Markers are computed against the monotonic elapsedRealtime clock, not wall time.
        return adMarkerHandler.getAdMarkers(SystemClock.elapsedRealtime());
    }

    @Nullable
    public YoTimeFragment getCurrentFragment(long yoPositionMs) {
        long currentPositionUs = AdUtil.msToUs(yoPositionMs);
        int adGroupCount = (adPlaybackState == null) ? 0 : adPlaybackState.adGroupCount;
        // The first content span begins at the window start, expressed in YoTime.
        long fragmentStartTimeUs = AdUtil.msToUs(scaleTimelineToYoTimeMs(0));

        for (int groupIndex = 0; groupIndex < adGroupCount; groupIndex++) {
            AdGroup adGroup = adPlaybackState.getAdGroup(groupIndex);
            if (adGroup.count < 1) {
                continue;
            }

            long adTimeUs = adGroup.timeUs;
            if (currentPositionUs < adTimeUs) {
                return YoTimeFragment.fromUs(false, fragmentStartTimeUs, adTimeUs);
            }

            for (int adIndex = 0; adIndex < adGroup.count; adIndex++) {
                long fragmentEndTimeUs = adTimeUs + adGroup.durationsUs[adIndex];
                if (currentPositionUs < fragmentEndTimeUs) {
                    return YoTimeFragment.fromUs(true, adTimeUs, fragmentEndTimeUs);
                }

                adTimeUs = fragmentEndTimeUs;
            }

            // The next content span starts where this break's last ad ends.
            fragmentStartTimeUs = adTimeUs;
        }

        return YoTimeFragment.fromMs(false, AdUtil.usToMs(fragmentStartTimeUs), getWindowEndTimeMs());
    }

    public long getPendingSnapSeekMs() {
        return seekHandler.getPendingSnapSeekMs();
    }

    /**
     * The current Timeline position in YoTime.
     */
    public long getCurrentPositionMs() {
        return scaleTimelineToYoTimeMs(getPlayer().getCurrentPosition());
    }

    /**
     * The seek position in Timeline position for the given YoTime position.
     */
    public long getSeekPositionMs(long yoPositionMs) {
        // The result is clamped to [0, duration]. For example, with window start 60000 a YoTime of
        // 50000 maps to -10000, which becomes 0.
        long timelineMs = scaleYoTimeToTimelineMs(yoPositionMs);

        if (timelineMs < 0) {
            return 0L;
        } else if (timelineMs > timelineHandler.getDurationMs()) {
            return timelineHandler.getDurationMs();
        }

        return timelineMs;
    }

    /**
     * The end of current playable window in YoTime.
     */
    public long getWindowEndTimeMs() {
        if (timelineHandler.isReady()) {
            return scaleTimelineToYoTimeMs(timelineHandler.getDurationMs());
        }

        // Until the timeline handler is ready, the window end is reported as 0.
        return 0L;
    }

    /**
     * Whether the given YoTime position is the end of timeline(window).
     * @param yoPositionMs the given YoTime position
     * @return true if at the end
     */
    public boolean isPlaybackEndMs(long yoPositionMs) {
        return yoPositionMs >= getWindowEndTimeMs() && !isDynamicUpdate();
    }

    public Player getPlayer() {
        return player.getExoPlayer();
    }

    // Time frames scale between the Timeline (starting at 0) and YoTime (offset by the window start)

    public long scaleTimelineToYoTimeMs(long positionMs) {
        return positionMs + yoWindowStartMs;
    }

    public long scaleYoTimeToTimelineMs(long positionMs) {
        return positionMs - yoWindowStartMs;
    }

    public long scaleSeekbarToYoTimeMs(long seekbarPositionMs) {
        // Without an adjuster, seekbar and Timeline positions are the same.
        long timelineMs = (timelineAdjuster != null)
                ? timelineAdjuster.scaleSeekbarToTimelineMs(seekbarPositionMs)
                : seekbarPositionMs;
        return scaleTimelineToYoTimeMs(timelineMs);
    }

    public long scaleYoTimeToSeekbarMs(long yoPositionMs) {
        long timelineMs = scaleYoTimeToTimelineMs(yoPositionMs);
        return (timelineAdjuster != null)
                ? timelineAdjuster.scaleTimelineToSeekbarMs(timelineMs)
                : timelineMs;
    }

    public long getPositionExcludeWatchedPostRoll(long yoPositionMs) {
        // The argument is shifted by the window start and stepped back 1 ms, so a position exactly
        // at a break's end still finds that break. If part of the break was played, the played
        // span is removed. Example, with window start 0 and a break at 100 s whose first ad (15 s)
        // was played: 115000 looks up 114999, finds played span 100–115 s and returns 100000.
        long prevYoPositionTime = scaleTimelineToYoTimeMs(yoPositionMs) - 1L;
        AdGroup adGroup = getCurrentAdBreak(prevYoPositionTime);
        YoTimeFragment watchedPostRoll = (adGroup == null) ? null : getWatchedFragment(adGroup);

        return (watchedPostRoll != null)
                ? (yoPositionMs - (watchedPostRoll.endTimeMs - watchedPostRoll.startTimeMs))
                : yoPositionMs;
    }

    public boolean isDynamicUpdate() {
        return playbackMode == Session.PlaybackMode.LIVE || playbackMode == Session.PlaybackMode.DVRLIVE;
    }

    public Session.PlaybackMode getPlaybackMode() {
        return playbackMode;
    }

    public int getContentType() {
        return contentType;
    }

    public String getTimelineString() {
        return timelineHandler.getTimelineString();
    }

    // Session
    public String getSessionId() {
        return yoSessionHandler.getSessionId();
    }

    public String getShortId() {
        String sessionId = getSessionId();

        // Session ids longer than 16 characters are cut to 16 characters with "..." added.
        return (sessionId.length() > 16) ? (sessionId.substring(0, 16) + "...") : sessionId;
    }

    // Internal

    public void release() {
        // Only VOD clears the adjuster on the player, passing null, because only VOD installs one.
        if (playbackMode == Session.PlaybackMode.VOD) {
            player.dispatchPlayerEvent(null);
        }
    }

    @Nullable
    protected AdGroup getCurrentAdBreak(long yoPositionMs) {
        long yoPositionUs = AdUtil.msToUs(yoPositionMs);
        int adGroupCount = (adPlaybackState == null) ? 0 : adPlaybackState.adGroupCount;

        for (int groupIndex = 0; groupIndex < adGroupCount; groupIndex++) {
            AdGroup adGroup = adPlaybackState.getAdGroup(groupIndex);
            if (adGroup.count < 1) {
                continue;
            }

            long adTimeUs = adGroup.timeUs;
            if (yoPositionUs < adTimeUs) {
                return null;
            }

            for (int adIndex = 0; adIndex < adGroup.count; adIndex++) {
                adTimeUs += adGroup.durationsUs[adIndex];
                if (yoPositionUs < adTimeUs) {
                    return adGroup;
                }
            }
        }

        return null;
    }

    protected long getWatchedAdsDurationMs(long fromYoPositionMs, long toYoPositionMs) {
        // VOD returns 0, because in that mode the seekbar already leaves ads out.
        if (isExcludeAdsOnSeekbar()) {
            // No additional durations
            return 0L;
        }

        long lowerTimeUs = AdUtil.msToUs(fromYoPositionMs);
        long upperTimeUs = AdUtil.msToUs(toYoPositionMs);
        int adGroupCount = (adPlaybackState == null) ? 0 : adPlaybackState.adGroupCount;

        for (int groupIndex = 0; groupIndex < adGroupCount; groupIndex++) {
            AdGroup adGroup = adPlaybackState.getAdGroup(groupIndex);

            long adBreakEndTimeUs = getBreakEndTimeUs(adGroup);
            // Skips empty groups and breaks that end at or before the lower bound. The first group
            // that starts at or after the upper bound ends the search with 0.
            if (adGroup.count < 1 || adBreakEndTimeUs <= lowerTimeUs) {
                continue;
            } else if (adGroup.timeUs >= upperTimeUs) {
                // no watched
                return 0L;
            }

            int firstToPlayIndex = adGroup.getFirstAdIndexToPlay();
            // Skips a break when nothing in it was played (index 0).
            if (firstToPlayIndex == 0 || firstToPlayIndex > adGroup.count) {
                continue;
            }

            // Returns the whole break length, not only the played part. Example: two 15 s ads with
            // only the first played give 30000.
            return AdUtil.usToMs(adBreakEndTimeUs - adGroup.timeUs);
        }

        return 0L;
    }

    @Nullable
    protected YoTimeFragment getWatchedFragment(@NonNull AdPlaybackState.AdGroup adGroup) {
        // Returns null when no ad was played. Otherwise the span runs from the break start to the
        // end of the last played ad. Example: a break at 100 s with ads of 10 s, 20 s and 30 s and
        // first-to-play index 2 gives 100–130 s.
        int firstToPlayIndex = adGroup.getFirstAdIndexToPlay();
        if (firstToPlayIndex == 0 || firstToPlayIndex > adGroup.count) {
            return null;
        }

        long adTimeUs = adGroup.timeUs;
        for (int adIndex = 0; adIndex < firstToPlayIndex; adIndex++) {
            adTimeUs += adGroup.durationsUs[adIndex];
        }

        return YoTimeFragment.fromUs(true, adGroup.timeUs, adTimeUs);
    }

    @Nullable
    protected YoTimeFragment getUnWatchedFragment(@NonNull AdPlaybackState.AdGroup adGroup) {
        // Returns null when first-to-play reaches the count, meaning every ad was played.
        // Otherwise the span covers the remaining ads. In the same example the result is 130–160
        // s.
        int firstToPlayIndex = adGroup.getFirstAdIndexToPlay();
        if (firstToPlayIndex >= adGroup.count) {
            return null;
        }

        long adStartTimeUs = adGroup.timeUs;
        long adEndTimeUs = adStartTimeUs;
        for (int adIndex = 0; adIndex < adGroup.count; adIndex++) {
            adStartTimeUs += (adIndex < firstToPlayIndex) ? adGroup.durationsUs[adIndex] : 0L; // skip watched ads
            adEndTimeUs += adGroup.durationsUs[adIndex];
        }

        return YoTimeFragment.fromUs(true, adStartTimeUs, adEndTimeUs);
    }

    protected boolean isBreakOutWindow(AdPlaybackState.AdGroup adGroup) {
        // True when the break ends at or before the window start, meaning it has scrolled out of
        // the playable Timeline.
        return scaleYoTimeToTimelineMs(AdUtil.usToMs(getBreakEndTimeUs(adGroup))) <= 0L;
    }

    protected long getBreakEndTimeUs(@NonNull AdPlaybackState.AdGroup adGroup) {
        // The end is the group start plus every ad duration. An empty group ends at its own start.
        long adStartTimeUs = adGroup.timeUs;
        for (int adIndex = 0; adIndex < adGroup.count; adIndex++) {
            adStartTimeUs += adGroup.durationsUs[adIndex];
        }

        return adStartTimeUs;
    }

    protected void setYoWindowStartMs(long yoWindowStartMs) {
        this.yoWindowStartMs = yoWindowStartMs;

        // The adjuster's breaks are stored in Timeline ms, which are relative to the window start,
        // so they are rebuilt whenever the start moves.
        updateTimelineAdjuster();
    }

    protected DorisAdEvent.AdMarkers getAdMarkers() {
        return adMarkers;
    }

    protected void setAdMarkers(DorisAdEvent.AdMarkers adMarkers) {
        this.adMarkers = adMarkers;
    }

    protected AdPlaybackState getAdPlaybackState() {
        return adPlaybackState;
    }

    protected void setAdPlaybackState(@Nullable AdPlaybackState adPlaybackState) {
        this.adPlaybackState = adPlaybackState;
        // Clears the stored markers so nothing built from the old ad state is kept.
        this.setAdMarkers(null);

        updateTimelineAdjuster();
    }

    protected void setNewAdPlaybackState(@Nullable AdPlaybackState adPlaybackState) {
        setAdPlaybackState(adPlaybackState);

        // Re-check the current position against the new ad breaks
        if (!seekHandler.isPendingSnapSeek() && timelineHandler.isReady()) {
            seekHandler.setupPendingSeek(getCurrentPositionMs());
        }
    }

    // Private

    private boolean isExcludeAdsOnSeekbar() {
        return playbackMode == Session.PlaybackMode.VOD;
    }

    private void setupTimelineAdjuster() {
        // Only VOD gets an adjuster. The player is told first, with null in every other mode, and
        // the field is assigned after.
        YoTimelineAdjuster timelineAdjuster = (isExcludeAdsOnSeekbar()) ? new YoTimelineAdjuster() : null;
        player.dispatchPlayerEvent(timelineAdjuster);

        this.timelineAdjuster = timelineAdjuster;
    }

    private void updateTimelineAdjuster() {
        // Does nothing when no adjuster exists, which is the case outside VOD.
        if (timelineAdjuster == null) {
            return;
        }

        int adGroupCount = (adPlaybackState == null) ? 0 : adPlaybackState.adGroupCount;
        long durationMs = timelineHandler.getDurationMs();
        // In dynamic modes this starts at the window duration, and the length of each kept break
        // is subtracted from it. Otherwise it starts at Integer.MAX_VALUE, so the 30000 ms check
        // below cannot clear the breaks.
        long minAdsDurationMs = isDynamicUpdate() ? durationMs : Integer.MAX_VALUE;
        YoTimeFragment[] adBreaks = new YoTimeFragment[adGroupCount];
        int adBreaksCount = 0;

        for (int groupIndex = 0; groupIndex < adGroupCount; groupIndex++) {
            AdPlaybackState.AdGroup adGroup = adPlaybackState.getAdGroup(groupIndex);
            if (adGroup.count < 1) {
                continue;
            }

            // Each break is converted to Timeline ms and clipped to [0, duration]. Only breaks
            // that overlap the window are kept, in group order.
            long adTimeMs = Math.max(0L, scaleYoTimeToTimelineMs(AdUtil.usToMs(adGroup.timeUs)));
            long adEndTimeMs = Math.min(durationMs, scaleYoTimeToTimelineMs(AdUtil.usToMs(getBreakEndTimeUs(adGroup))));

            if (adTimeMs < durationMs && adEndTimeMs > 0L) {
                adBreaks[adBreaksCount] = YoTimeFragment.fromMs(true, adTimeMs, adEndTimeMs);

                minAdsDurationMs -= adEndTimeMs - adTimeMs;
                adBreaksCount++;
            }
        }

        // Example: a live window of 60000 ms with breaks totalling 40000 leaves 20000, which is
        // under 30000, so the breaks are cleared and seekbar positions equal Timeline positions.
        if (adBreaksCount == 0 || minAdsDurationMs < 30000L) {
            timelineAdjuster.setAdBreaks(null);
        } else if (adBreaksCount == adGroupCount) {
            timelineAdjuster.setAdBreaks(adBreaks);
        } else {
            // When some groups were dropped, the array is trimmed. The adjuster's loops
            // dereference every entry, so null slots left at the end would fail there.
            YoTimeFragment[] adBreaksCopy = Arrays.copyOf(adBreaks, adBreaksCount);
            timelineAdjuster.setAdBreaks(adBreaksCopy);
        }
    }

    // Inner classes
    public static class YoTimeFragment {

        public final boolean isAd;
        public final long startTimeMs;
        public final long endTimeMs;

        private YoTimeFragment(boolean isAd, long startTimeMs, long endTimeMs) {
            this.isAd = isAd;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
        }

        protected static YoTimeFragment fromUs(boolean isAd, long startTimeUs, long endTimeUs) {
            return fromMs(isAd, AdUtil.usToMs(startTimeUs), AdUtil.usToMs(endTimeUs));
        }

        protected static YoTimeFragment fromMs(boolean isAd, long startTimeMs, long endTimeMs) {
            return new YoTimeFragment(isAd, startTimeMs, endTimeMs);
        }
    }

    public static class YoTimelineAdjuster implements TimelineAdjuster {

        /**
         * Breaks are expected in ascending, non-overlapping order, as updateTimelineAdjuster
         * builds them. Null turns off all scaling.
         */
        private YoTimeFragment[] adBreaks;

        protected void setAdBreaks(@Nullable YoTimeFragment[] adBreaks) {
            this.adBreaks = adBreaks;
        }

        @Override
        public long scaleTimelineToSeekbarMs(long timelineMs) {
            // The array is read into a local once, so the whole walk uses one set of breaks.
            YoTimeFragment[] adBreaks = this.adBreaks;

            if (adBreaks == null) {
                return timelineMs;
            }

            long adDuration = 0L;
            for (YoTimeFragment adBreak : adBreaks) {
                if (timelineMs <= adBreak.endTimeMs) {
                    // A position inside a break snaps to that break's start. Example, with breaks
                    // [10000,20000] and [50000,60000]: 15000 gives 10000, 30000 gives 30000 −
                    // 10000 = 20000, and 70000 gives 70000 − 20000 = 50000.
                    return Math.min(adBreak.startTimeMs, timelineMs) - adDuration;
                }

                adDuration += adBreak.endTimeMs - adBreak.startTimeMs;
            }

            return timelineMs - adDuration;
        }

        @Override
        public long scaleSeekbarToTimelineMs(long seekbarMs) {
            YoTimeFragment[] adBreaks = this.adBreaks;

            if (adBreaks == null) {
                return seekbarMs;
            }

            long adDuration = 0L;
            for (YoTimeFragment adBreak : adBreaks) {
                // Adds back the time of every break already passed and stops before the first
                // break that starts after that point. With the same breaks, seekbar 30000 gives
                // 30000 + 10000 = 40000. Seekbar 10000 equals the first break's start, so it maps
                // past the break to 20000.
                long adjustedPositionMs = seekbarMs + adDuration;
                if (adjustedPositionMs < adBreak.startTimeMs) {
                    return adjustedPositionMs;
                }

                adDuration += adBreak.endTimeMs - adBreak.startTimeMs;
            }

            return seekbarMs + adDuration;
        }
    }
}
