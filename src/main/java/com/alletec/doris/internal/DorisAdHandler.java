/*
 * Tracks ad playback state and ad-break markers, and forwards every ad event to the registered
 * analytics plugins and then to the player output. handleAdEvent updates whether an ad is playing,
 * remembers the latest stream id, and asks the resume handler to seek once a break ends.
 * onTimelineChanged turns the ad groups of the last timeline window into millisecond marker times
 * and appends the extra markers supplied through setExtraAdGroupMarkers. When the combined list
 * differs from what was last reported, it publishes an AD_MARKERS_CHANGED event through
 * handleAdEvent so that the event reaches the same listeners.
 */
package com.alletec.doris.internal;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.common.endeavor.ExoConfig;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.analytics.AnalyticsPlugin;
import com.alletec.doris.entity.DorisAdEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles all {@link DorisAdEvent}s and {@link DorisAdEvent.AdMarkers}.
 */
public final class DorisAdHandler {

    private static final String TAG = "DorisAdHandler";

    /**
     * Scratch objects refilled by Timeline.getPeriod and getWindow on each timeline change instead
     * of being allocated per call.
     */
    private final Timeline.Period period;
    private final Timeline.Window window;
    private final List<AnalyticsPlugin> analyticsPlugins;
    private final ResumePositionHandler resumeHandler;

    private DorisPlayerOutput output;

    /**
     * Reused marker buffers in which only the first reportedAdGroupCount entries are meaningful;
     * their length can exceed that count because capacity grows by doubling, so the count is
     * passed to AdMarkers alongside them.
     */
    private long[] adGroupTimesMs;
    private boolean[] playedAdGroups;
    /**
     * Markers supplied from outside the timeline, appended after the timeline markers with played
     * flags at matching positions.
     */
    private long[] extraAdGroupTimesMs;
    private boolean[] extraPlayedAdGroups;
    private String streamId;
    private DorisAdEvent.AdType extraMarkersAdType;
    private boolean isPlayingAd;
    /**
     * Marker count of the last AD_MARKERS_CHANGED event; a different total forces a new event even
     * when every stored value matches.
     */
    private int reportedAdGroupCount;

    public DorisAdHandler(ResumePositionHandler resumeHandler) {
        this.resumeHandler = resumeHandler;
        period = new Timeline.Period();
        window = new Timeline.Window();
        analyticsPlugins = new ArrayList<>();
        // Going through the setter makes output start as the dummy output rather than null, so
        // handleAdEvent can call it without a check.
        setDorisPlayerOutput(null);
        adGroupTimesMs = new long[0];
        playedAdGroups = new boolean[0];
        extraAdGroupTimesMs = new long[0];
        extraPlayedAdGroups = new boolean[0];
    }

    public void setDorisPlayerOutput(DorisPlayerOutput output) {
        this.output = output == null ? ExoDoris.DUMMY_PLAYER_OUTPUT : output;
    }

    public void addAnalyticsPlugin(AnalyticsPlugin plugin) {
        analyticsPlugins.add(plugin);
    }

    public void releaseAnalyticsPlugin(AnalyticsPlugin plugin) {
        analyticsPlugins.remove(plugin);
    }

    public void handleAdEvent(DorisAdEvent adEvent) {
        switch (adEvent.event) {
            case AD_BREAK_STARTED:
            case AD_STARTED:
                isPlayingAd = true;
                break;
            case AD_SKIPPED:
            case AD_ENDED:
                int totalAds = adEvent.details.totalAds;
                // An ending or skipped ad leaves the ad state on until adIndex equals totalAds;
                // for example adIndex 2 of 3 keeps it true and adIndex 3 of 3 clears it, while a
                // totalAds of -1 keeps it on until AD_BREAK_ENDED or ERROR.
                isPlayingAd = totalAds == -1 || adEvent.details.adIndex != totalAds;
                break;
            case AD_BREAK_ENDED:
                isPlayingAd = false;
                // Resume seeking is requested only here, after the whole break has ended.
                resumeHandler.maybeSeekToResume();
                break;
            case ERROR:
                isPlayingAd = false;
                Log.e(TAG, "onAdError", adEvent.details.error);
                break;
            default:
                break;
        }
        // Events without a stream id keep the previous one, which is later attached to marker
        // events.
        if (adEvent.details.streamId != null) {
            this.streamId = adEvent.details.streamId;
        }
        // Plugins are notified before the player output.
        for (AnalyticsPlugin plugin : analyticsPlugins) {
            plugin.onAdEvent(adEvent);
        }
        output.onAdEvent(adEvent);
    }

    /**
     * Call this when timeline is changed.
     *
     * @param timeline may be null
     */
    public void onTimelineChanged(Timeline timeline) {
        int adGroupCount = 0;
        // Without a timeline only the extra markers are reported, which always counts as a change.
        boolean markersChanged = true;
        if (timeline != null && !timeline.isEmpty()) {
            // Only the last window is examined, and its periods supply the ad groups.
            timeline.getWindow(timeline.getLastWindowIndex(false), window);
            if (window.durationUs == C.TIME_UNSET) {
                // Until the window duration is known, the markers and the reported count stay
                // untouched and no marker event is sent.
                return;
            }
            // From here, a change is detected only when a slot differs from its previous value or
            // when the total count differs.
            markersChanged = false;

            // Iterate over all ad groups to calculate values.
            for (int i = window.firstPeriodIndex; i <= window.lastPeriodIndex; i++) {
                timeline.getPeriod(i, period);
                // Counting starts after the removed ad groups, which no longer belong to the
                // period.
                for (int j = period.getRemovedAdGroupCount(), n = period.getAdGroupCount(); j < n; j++) {
                    long adGroupTimeUs = period.getAdGroupTimeUs(j);
                    if (adGroupTimeUs == C.TIME_END_OF_SOURCE) {
                        if (period.durationUs == C.TIME_UNSET) {
                            // Don't show ad group with unset duration.
                            continue;
                        }
                        // A group at end of source is placed at the period's end.
                        adGroupTimeUs = period.durationUs;
                    }
                    // Moves the period-relative time into the window; for example, a group at 30 s
                    // in a period whose window offset is -10 s lands at 20 s (20000 ms), and
                    // groups that fall before the window start are dropped.
                    long positionInWindowUs = adGroupTimeUs + period.getPositionInWindowUs();
                    if (positionInWindowUs >= 0) {
                        if (adGroupCount == adGroupTimesMs.length) {
                            // Capacity grows 1, 2, 4, 8, and both arrays are kept the same length.
                            int newLength = adGroupTimesMs.length == 0 ? 1 : adGroupTimesMs.length * 2;
                            adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, newLength);
                            playedAdGroups = Arrays.copyOf(playedAdGroups, newLength);
                        }
                        long newTime = Util.usToMs(positionInWindowUs);
                        boolean newPlayed = period.hasPlayedAdGroup(j);
                        // Once one slot differs, every later slot is rewritten without further
                        // comparison.
                        if (markersChanged || adGroupTimesMs[adGroupCount] != newTime || playedAdGroups[adGroupCount] != newPlayed) {
                            markersChanged = true;
                            adGroupTimesMs[adGroupCount] = newTime;
                            playedAdGroups[adGroupCount] = newPlayed;
                        }
                        // A played group hidden by configuration is still written to its slot but
                        // not counted, so the next group overwrites that slot.
                        if (!newPlayed || !ExoConfig.getInstance().isHideMarkerForWatchedAd()) {
                            adGroupCount++;
                        }
                    }
                }
            }
        }

        // Merge with extra ad groups.
        int extraAdGroupCount = extraAdGroupTimesMs.length;
        int totalAdGroupCount = adGroupCount + extraAdGroupCount;
        if (totalAdGroupCount != reportedAdGroupCount) {
            markersChanged = true;
        }
        // With no markers at all and nothing changed, nothing is copied or reported.
        if (totalAdGroupCount > 0 || markersChanged) {
            // Grows to exactly the combined count when the extras do not fit.
            if (totalAdGroupCount > adGroupTimesMs.length) {
                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, totalAdGroupCount);
                playedAdGroups = Arrays.copyOf(playedAdGroups, totalAdGroupCount);
            }
            // Extra markers follow the timeline markers; for example, 2 timeline markers and 3
            // extras fill slots 0 to 4.
            System.arraycopy(extraAdGroupTimesMs, 0, adGroupTimesMs, adGroupCount, extraAdGroupCount);
            System.arraycopy(extraPlayedAdGroups, 0, playedAdGroups, adGroupCount, extraAdGroupCount);
            if (markersChanged) {
                reportedAdGroupCount = totalAdGroupCount;
                DorisAdEvent event = DorisAdEvent.of(DorisAdEvent.Event.AD_MARKERS_CHANGED);
                // Markers default to IMA_CSAI unless setExtraAdGroupMarkers supplied a type.
                event.details.adType = extraMarkersAdType == null ? DorisAdEvent.AdType.IMA_CSAI : extraMarkersAdType;
                event.details.streamId = streamId;
                event.details.adMarkers = new DorisAdEvent.AdMarkers(adGroupTimesMs, playedAdGroups, totalAdGroupCount);
                // Routing through handleAdEvent delivers the marker event to the plugins and the
                // output like any other ad event.
                handleAdEvent(event);
            }
        }
    }

    /**
     * Set extra ad {@link DorisAdEvent.AdMarkers}.
     *
     * @param streamId              stream id
     * @param adType                ad type
     * @param extraAdGroupTimesMs   ad group times in milliseconds, or null to clear.
     * @param extraPlayedAdGroups   whether each ad group has been played.
     */
    public void setExtraAdGroupMarkers(String streamId, DorisAdEvent.AdType adType, long[] extraAdGroupTimesMs, boolean[] extraPlayedAdGroups) {
        // The stream id and type are stored even when clearing, and later marker events keep using
        // them.
        this.streamId = streamId;
        this.extraMarkersAdType = adType;
        // The previous extra count decides below whether a clear must still be reported.
        int oldAdGroupCount = this.extraAdGroupTimesMs.length;
        if (extraAdGroupTimesMs == null) {
            this.extraAdGroupTimesMs = new long[0];
            this.extraPlayedAdGroups = new boolean[0];
        } else {
            // Both arrays must be non-null and the same length; otherwise an exception is thrown
            // before the extra markers are replaced.
            Assertions.checkArgument(extraAdGroupTimesMs.length == Assertions.checkNotNull(extraPlayedAdGroups).length);
            // When watched markers are hidden, played entries are dropped; for example, times {0,
            // 60000, 120000} with played {true, false, false} become {60000, 120000} with {false,
            // false}.
            if (ExoConfig.getInstance().isHideMarkerForWatchedAd()) {
                int count = 0;
                for (boolean played : extraPlayedAdGroups) {
                    if (!played) {
                        count++;
                    }
                }
                // Copies are made only when at least one entry is played; otherwise the caller's
                // arrays are kept as given.
                if (count != extraPlayedAdGroups.length) {
                    long[] cleanAdGroupTimes = new long[count];
                    boolean[] cleanPlayedAdGroups = new boolean[count];
                    count = 0;
                    for (int i = 0; i < extraPlayedAdGroups.length; i++) {
                        if (!extraPlayedAdGroups[i]) {
                            cleanAdGroupTimes[count] = extraAdGroupTimesMs[i];
                            cleanPlayedAdGroups[count] = false;
                            count++;
                        }
                    }
                    extraAdGroupTimesMs = cleanAdGroupTimes;
                    extraPlayedAdGroups = cleanPlayedAdGroups;
                }
            }
            this.extraAdGroupTimesMs = extraAdGroupTimesMs;
            this.extraPlayedAdGroups = extraPlayedAdGroups;
        }
        // The report is skipped when both the old and the new extra lists are empty.
        if (this.extraAdGroupTimesMs.length > 0 || oldAdGroupCount > 0) {
            onTimelineChanged(null);
        }
    }

    /**
     * Reflects the last ad event seen by handleAdEvent.
     */
    public boolean isPlayingAd() {
        return isPlayingAd;
    }

}
