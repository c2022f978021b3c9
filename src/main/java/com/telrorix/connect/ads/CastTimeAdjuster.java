/*
 * Follows the ad state of a Cast remote media client, turns it into listener events, and maps
 * positions to a seekbar with ad time removed. Callers pass status changes to onStatusUpdated,
 * which compares the current break and clip with the stored ones to fire start and end events,
 * then rebuilds ad fragments from the media's ad breaks. onProgressUpdated stores the playback
 * window, rebuilds markers when needed and reports ad progress. The scale methods convert between
 * client time, window-relative time and seekbar time, skipping the fragment spans. Both update
 * paths do nothing until setMediaClient has supplied a non-null client.
 */
package com.telrorix.connect.ads;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.cast.AdBreakClipInfo;
import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public class CastTimeAdjuster {

    private static final String TAG = "CastTimeAdjuster";
    // When true, watched breaks get no marker, but their spans are still removed from seekbar
    // time.
    private static final boolean FLAG_REMOVE_WATCHED_MARKERS = true;
    // Marks the window bounds as unknown after reset; onStatusUpdated re-seeds the window whenever
    // the end is below 1.
    private static final long TIME_UNSET = -1;

    // Live markers older than this, or whose window start has moved by more than this, are rebuilt
    // on the next progress update.
    private static final long CHECK_LIVE_AD_MARKERS_FREQUENCY_MS = 3_000;

    public interface AdEventListener {
        default void onInitAdState(boolean isPlayingAd) {
        }

        default void onAdMarkerChanged(AdMarkers adMarkers) {
        }

        default void onAdBreakStarted(String breakId) {
        }

        default void onAdStarted(String adId, int adIndex, int totalAdCount, long durationMs, long whenSkippableMs, String clickThroughUrl) {
        }

        default void onAdProgressUpdated(String adId, int adIndex, int totalAdCount, long positionMs, long durationMs, long whenSkippableMs) {
        }

        default void onAdEnded(String adId) {
        }

        default void onAdBreakEnded(String breakId) {
        }
    }

    // Copy-on-write sets let listeners be added or removed while events are being sent. A listener
    // in pendingListeners gets no update events until handlePendingListeners promotes it.
    private final CopyOnWriteArraySet<AdEventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<AdEventListener> pendingListeners = new CopyOnWriteArraySet<>();
    private RemoteMediaClient remoteMediaClient;

    // Null and duplicate listeners are ignored across both sets. The immediate onInitAdState
    // reports false when no client is set.
    public void addListener(AdEventListener listener) {
        if (listener == null || listeners.contains(listener) || pendingListeners.contains(listener)) {
            return;
        }

        pendingListeners.add(listener);
        listener.onInitAdState(remoteMediaClient != null && remoteMediaClient.isPlayingAd());
    }

    public void removeListener(AdEventListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
        pendingListeners.remove(listener);
    }

    // for clientMs

    public long scaleClientToSeekbarMs(long clientMs) {
        return scaleWindowToSeekbarMs(scaleClientToWindowMs(clientMs));
    }

    // Window time is relative to the last window start; with a window start of 100000, client time
    // 112000 becomes 12000.
    public long scaleClientToWindowMs(long clientMs) {
        return clientMs - curWindowStartMs;
    }

    // for windowMs

    public long scaleWindowToSeekbarMs(long windowMs) {
        AdFragment[] excludeAdFragments = getExcludeAdFragments();
        if (excludeAdFragments == null) {
            return windowMs;
        }

        long ignoreTotalMs = 0;
        for (AdFragment adFragment : excludeAdFragments) {
            long adStartWindowMs = Math.max(0, scaleClientToWindowMs(adFragment.startTimeMs));
            // The fragment end is clipped to the window end and both bounds are floored at 0, so
            // time outside the window adds no length.
            long adEndWindowMs = Math.max(0, scaleClientToWindowMs(Math.min(curWindowEndMs, adFragment.endTimeMs)));

            if (windowMs <= adEndWindowMs) {
                return Math.min(adStartWindowMs, windowMs) - ignoreTotalMs;
            }

            ignoreTotalMs += adEndWindowMs - adStartWindowMs;
        }

        return windowMs - ignoreTotalMs;
    }

    public long scaleSeekbarToClientMs(long seekbarMs) {
        return scaleWindowToClientMs(scaleSeekbarToWindowMs(seekbarMs));
    }

    // for seekbarMs

    public long scaleSeekbarToWindowMs(long seekbarMs) {
        AdFragment[] excludeAdFragments = getExcludeAdFragments();
        if (excludeAdFragments == null) {
            return seekbarMs;
        }

        long ignoreTotalMs = 0;
        for (AdFragment adFragment : excludeAdFragments) {
            long windowMs = seekbarMs + ignoreTotalMs;
            long adStartWindowMs = Math.max(0, scaleClientToWindowMs(adFragment.startTimeMs));

            if (windowMs < adStartWindowMs) {
                return windowMs;
            }

            long adEndWindowMs = Math.max(0, scaleClientToWindowMs(Math.min(curWindowEndMs, adFragment.endTimeMs)));
            ignoreTotalMs += adEndWindowMs - adStartWindowMs;
        }

        return seekbarMs + ignoreTotalMs;
    }

    public long scaleWindowToClientMs(long windowMs) {
        return windowMs + curWindowStartMs;
    }

    public void setMediaClient(RemoteMediaClient client) {
        this.remoteMediaClient = client;
        if (remoteMediaClient != null) {
            Log.d(TAG, "Setup remote media client in adjuster.");
        }
    }

    // Forgets the client and all ad and window state but keeps listeners; resetAll also removes
    // listeners.
    public void reset() {
        remoteMediaClient = null;
        curWindowStartMs = TIME_UNSET;
        curWindowEndMs = TIME_UNSET;
        curAd = null;
        curAdBreak = null;
        curAdIndexInBreak = 0;
        curAdFragments = null;
        curAdMarkers = null;
    }

    public void resetAll() {
        listeners.clear();
        pendingListeners.clear();
        reset();
    }

    // The start shift is measured before the stored start is replaced. Markers are rebuilt before
    // progress is reported because their seekbar times depend on the new window.
    public void onProgressUpdated(boolean isLiveStream, long windowStartMs, long windowEndMs) {
        if (remoteMediaClient == null || windowEndMs < 1) {
            return;
        }

        long windowStartChangeMs = Math.abs(windowStartMs - curWindowStartMs);

        curWindowStartMs = windowStartMs;
        curWindowEndMs = windowEndMs;

        if (curAdMarkers == null || curAdMarkers.isExpired(isLiveStream, windowStartChangeMs)) {
            updateAdMarkers();
        }

        updateAdProgress();
    }

    private long curWindowStartMs;
    private long curWindowEndMs;

    // If no window has been seen yet, it is seeded from the client, or the call returns when that
    // end is below 1. Ad status is handled before ad breaks, so start and end events come before
    // any marker change from the same update.
    public void onStatusUpdated() {
        if (remoteMediaClient == null) {
            return;
        }

        if (curWindowEndMs < 1) {
            boolean isLiveStream = remoteMediaClient.isLiveStream();
            long approximateStreamPositionMs = isLiveStream ? remoteMediaClient.getApproximateLiveSeekableRangeEnd() : remoteMediaClient.getStreamDuration();
            if (approximateStreamPositionMs < 1) {
                return;
            }

            curWindowStartMs = isLiveStream ? remoteMediaClient.getApproximateLiveSeekableRangeStart() : 0;
            curWindowEndMs = approximateStreamPositionMs;
        }

        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        updateAdsStatus(mediaStatus == null ? null : mediaStatus.getCurrentAdBreak(),
                mediaStatus == null ? null : mediaStatus.getCurrentAdBreakClip());

        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        updateAdBreaks(mediaInfo == null ? null : mediaInfo.getAdBreaks());
    }

    // Promotes pending listeners and replays the current state only to them. They get break
    // started, or onInitAdState(false) when there is no break, then the current ad, then markers
    // if they exist.
    public void handlePendingListeners() {
        int pendingListenersCount = pendingListeners.size();
        if (pendingListenersCount == 0) {
            return;
        }

        // The copy is taken before the set is cleared, so replays reach only the newly promoted
        // listeners.
        List<AdEventListener> cachedPendingListeners = new ArrayList<>(pendingListenersCount);
        cachedPendingListeners.addAll(pendingListeners);

        listeners.addAll(pendingListeners);
        pendingListeners.clear();

        String adBreakId = getAdBreakId(curAdBreak);
        if (adBreakId != null) {
            for (AdEventListener listener : cachedPendingListeners) {
                listener.onAdBreakStarted(adBreakId);
            }
        } else {
            for (AdEventListener listener : cachedPendingListeners) {
                listener.onInitAdState(false);
            }
        }

        String adId = getAdId(curAd);
        if (adBreakId != null && adId != null) {
            String[] breakClipIds = curAdBreak.getBreakClipIds();
            // Index and count are floored at 1, so a listener never sees ad 0 of 0.
            int adIndex = Math.max(1, curAdIndexInBreak);
            int adCount = Math.max(1, breakClipIds.length);
            for (AdEventListener listener : cachedPendingListeners) {
                listener.onAdStarted(adId, adIndex, adCount, curAd.getDurationInMs(), curAd.getWhenSkippableInMs(), curAd.getClickThroughUrl());
            }
        }

        if (curAdMarkers != null) {
            for (AdEventListener listener : cachedPendingListeners) {
                listener.onAdMarkerChanged(curAdMarkers);
            }
        }
    }

    // Ad Status
    private AdBreakInfo curAdBreak;
    private AdBreakClipInfo curAd;
    private int curAdIndexInBreak;

    // Events fire in this order: ad ended, break ended, break started, ad started. The stored
    // break and ad change only at the end, so ended events carry the old ids.
    protected void updateAdsStatus(AdBreakInfo adBreak, AdBreakClipInfo adBreakClip) {
        String oldAdBreakId = getAdBreakId(curAdBreak);
        String adBreakId = getAdBreakId(adBreak);
        String oldAdId = getAdId(curAd);
        String adId = getAdId(adBreakClip);

        // When the ad and the break vanish in the same update, only the ad ends. On the next
        // update curAd is already null, so this case no longer holds and the break ends then.
        if (oldAdBreakId != null && adBreakId == null && oldAdId != null && adId == null) {
            adBreakId = oldAdBreakId;
        }

        boolean isAdBreakChanged = !CastAdsUtil.areEqual(oldAdBreakId, adBreakId);
        boolean isAdChanged = !CastAdsUtil.areEqual(oldAdId, adId);

        if (isAdChanged && oldAdId != null) {
            for (AdEventListener listener : listeners) {
                listener.onAdEnded(oldAdId);
            }
        }

        if (isAdBreakChanged && oldAdBreakId != null) {
            for (AdEventListener listener : listeners) {
                listener.onAdBreakEnded(oldAdBreakId);
            }
            curAdIndexInBreak = 0;
        }

        if (isAdBreakChanged && adBreakId != null) {
            // Resetting here makes getAdInfo search the new break from its first clip.
            curAdIndexInBreak = 0;
            for (AdEventListener listener : listeners) {
                listener.onAdBreakStarted(adBreakId);
            }
        }

        if (isAdChanged && adId != null) {
            Pair<Integer, Integer> adIndexAndCount = getAdInfo(adId, adBreak);
            for (AdEventListener listener : listeners) {
                listener.onAdStarted(adId, adIndexAndCount.first, adIndexAndCount.second, adBreakClip.getDurationInMs(), adBreakClip.getWhenSkippableInMs(), adBreakClip.getClickThroughUrl());
            }
        }

        if (isAdBreakChanged) {
            curAdBreak = adBreak;
        }
        if (isAdChanged) {
            curAd = adBreakClip;
        }
    }

    // Returns a 1-based ad index and the break's clip count. The search runs forward from the last
    // match, so repeated ids resolve in order. For ids [a, b, c] with index 0, ad b gives (2, 3)
    // and stores 2. When the id is not found, the stored index and the count are returned, each
    // floored at 1.
    private Pair<Integer, Integer> getAdInfo(String adId, AdBreakInfo adBreak) {
        String[] breakClipIds = adBreak.getBreakClipIds();
        int count = breakClipIds.length;
        for (int i = curAdIndexInBreak; i < count; i++) {
            if (breakClipIds[i].equals(adId)) {
                curAdIndexInBreak = i + 1;
                return Pair.create(curAdIndexInBreak, count);
            }
        }
        return Pair.create(Math.max(1, curAdIndexInBreak), Math.max(1, count));
    }

    private AdFragment[] curAdFragments;

    // Each break with a positive duration becomes a fragment from its start, floored at 0, to
    // start plus duration. The array is null when no break qualifies and trimmed when some are
    // skipped. Markers are rebuilt only when the fragment count or any fragment's fields differ
    // from the previous set.
    private void updateAdBreaks(List<AdBreakInfo> adBreaks) {
        int adBreaksCount = adBreaks == null ? 0 : adBreaks.size();
        AdFragment[] adFragments = new AdFragment[adBreaksCount];
        index:
        {
            int index = 0;
            for (int i = 0; i < adBreaksCount; i++) {
                AdBreakInfo adBreak = adBreaks.get(i);
                long adBreakDuration = adBreak.getDurationInMs();
                if (adBreakDuration < 1) {
                    continue;
                }

                long startTimeMs = Math.max(0, adBreak.getPlaybackPositionInMs());
                adFragments[index++] = AdFragment.fromMs(adBreak.isWatched(), startTimeMs, startTimeMs + adBreakDuration);
            }

            if (index == 0) {
                adFragments = null;
            } else if (index < adBreaksCount) {
                adFragments = Arrays.copyOf(adFragments, index);
            }
        }

        AdFragment[] oldAdFragments = this.curAdFragments;
        this.curAdFragments = adFragments;

        int oldLength = oldAdFragments == null ? 0 : oldAdFragments.length;
        int newLength = adFragments == null ? 0 : adFragments.length;
        if (oldLength == newLength) {
            for (int i = 0; i < oldLength; i++) {
                if (!AdFragment.areEqual(oldAdFragments[i], adFragments[i])) {
                    updateAdMarkers();
                    return;
                }
            }
            return;
        }
        updateAdMarkers();
    }

    private AdMarkers curAdMarkers;

    // Converts each unwatched fragment start to seekbar time, floored at 0. A new AdMarkers goes
    // to current listeners even when no fragment qualifies. While the flag is on, every played
    // flag is false.
    private void updateAdMarkers() {
        int count = curAdFragments == null ? 0 : curAdFragments.length;
        long[] timesMs = new long[count];
        boolean[] playedFlags = new boolean[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            if (FLAG_REMOVE_WATCHED_MARKERS && curAdFragments[i].isWatched) {
                continue;
            }

            timesMs[index] = Math.max(0, scaleClientToSeekbarMs(curAdFragments[i].startTimeMs));
            playedFlags[index] = curAdFragments[i].isWatched;
            index++;
        }

        curAdMarkers = new AdMarkers(timesMs, playedFlags, index);
        for (AdEventListener listener : listeners) {
            listener.onAdMarkerChanged(curAdMarkers);
        }
    }

    // Runs only while an ad is current; the position is the client's approximate clip position, or
    // 0 without a client.
    private void updateAdProgress() {
        String adId = getAdId(curAd);
        if (curAdBreak == null || adId == null) {
            return;
        }
        String[] breakClipIds = curAdBreak.getBreakClipIds();
        long positionMs = remoteMediaClient == null ? 0 : remoteMediaClient.getApproximateAdBreakClipPositionMs();
        long durationMs = curAd.getDurationInMs();
        long whenSkippableMs = curAd.getWhenSkippableInMs();
        int adIndex = Math.max(1, curAdIndexInBreak);
        int adCount = Math.max(1, breakClipIds.length);
        for (AdEventListener listener : listeners) {
            listener.onAdProgressUpdated(adId, adIndex, adCount, positionMs, durationMs, whenSkippableMs);
        }
    }

    private String getAdBreakId(AdBreakInfo adBreak) {
        return adBreak == null ? null : adBreak.getId();
    }

    private String getAdId(AdBreakClipInfo adBreakClipInfo) {
        return adBreakClipInfo == null ? null : adBreakClipInfo.getId();
    }

    private AdFragment[] getExcludeAdFragments() {
        return curAdFragments;
    }

    // A snapshot of marker times in seekbar ms; its creation time from elapsedRealtime lets live
    // markers expire.
    public static class AdMarkers {

        public final long[] adGroupTimesMs;
        public final boolean[] playedAdGroups;
        public final long createTimeMs;

        /**
         * When validCount is shorter, both arrays are trimmed to it; otherwise the given arrays
         * are stored as they are.
         */
        public AdMarkers(long[] timesMs, boolean[] playedAdGroups, int validCount) {
            boolean needCut = validCount != timesMs.length;
            this.createTimeMs = SystemClock.elapsedRealtime();
            this.adGroupTimesMs = needCut ? Arrays.copyOf(timesMs, validCount) : timesMs;
            this.playedAdGroups = needCut ? Arrays.copyOf(playedAdGroups, validCount) : playedAdGroups;
        }

        /**
         * Markers for non-live streams and empty markers never expire. A live snapshot expires
         * when the window start shift or its age exceeds 3000 ms; a shift of 500 with an age of
         * 3500 expires.
         */
        public boolean isExpired(boolean isLiveStream, long windowStartChangeMs) {
            if (!isLiveStream || adGroupTimesMs.length < 1) {
                return false;
            }

            long ageMs = SystemClock.elapsedRealtime() - createTimeMs;
            long markerMoveMs = Math.max(windowStartChangeMs, ageMs);
            return markerMoveMs > CHECK_LIVE_AD_MARKERS_FREQUENCY_MS;
        }

        @Override
        public String toString() {
            return "AdMarkers{" +
                    "adGroupTimesMs=" + Arrays.toString(adGroupTimesMs) +
                    '}';
        }
    }

    // One ad break as a span in absolute client time, with its watched flag.
    private static class AdFragment {

        public final boolean isWatched;
        public final long startTimeMs, endTimeMs;

        private AdFragment(boolean isWatched, long startTimeMs, long endTimeMs) {
            this.isWatched = isWatched;
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
        }

        /**
         * Compares field by field; two nulls count as equal.
         */
        protected static boolean areEqual(AdFragment o1, AdFragment o2) {
            return o1 == null ? o2 == null : o2 != null && o1.isWatched == o2.isWatched && o1.startTimeMs == o2.startTimeMs && o1.endTimeMs == o2.endTimeMs;
        }

        protected static AdFragment fromMs(boolean isWatched, long startTimeMs, long endTimeMs) {
            return new AdFragment(isWatched, startTimeMs, endTimeMs);
        }
    }
}
