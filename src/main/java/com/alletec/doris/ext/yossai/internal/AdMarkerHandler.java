package com.alletec.doris.ext.yossai.internal;

import androidx.media3.common.AdPlaybackState;

import com.alletec.doris.common.ad.util.AdUtil;
import com.alletec.doris.entity.DorisAdEvent;

@SuppressWarnings("WeakerAccess")
public class AdMarkerHandler {
    private static final long CHECK_LIVE_AD_MARKERS_FREQUENCY_MS = 3000;
    private final YoTimeManager yoTimeManager;
    private long createTimeMs;

    protected AdMarkerHandler(YoTimeManager yoTimeManager) {
        this.yoTimeManager = yoTimeManager;
    }

    protected void reset() {
        yoTimeManager.setAdMarkers(null);
    }

    protected DorisAdEvent.AdMarkers getAdMarkers(long currentSystemTimeMs) {
        AdPlaybackState adPlaybackState = yoTimeManager.getAdPlaybackState();
        int adGroupCount = adPlaybackState == null ? 0 : adPlaybackState.adGroupCount;
        if (adGroupCount == 0) {
            return null;
        }
        DorisAdEvent.AdMarkers adMarkers = yoTimeManager.getAdMarkers();
        if (yoTimeManager.isDynamicUpdate() && adMarkers != null) {
            if (currentSystemTimeMs - createTimeMs < CHECK_LIVE_AD_MARKERS_FREQUENCY_MS) {
                return null;
            }
        }
        if (adMarkers == null) {
            long[] markers = new long[adGroupCount];
            boolean[] playedMarkers = new boolean[adGroupCount];
            int markersCount = 0;
            for (int index = 0; index < adGroupCount; index++) {
                AdPlaybackState.AdGroup adGroup = adPlaybackState.getAdGroup(index);
                if (adGroup.count < 1) {
                    continue;
                }
                if (!yoTimeManager.isBreakOutWindow(adGroup)) {
                    markers[markersCount] = yoTimeManager.scaleYoTimeToSeekbarMs(
                            AdUtil.usToMs(adGroup.timeUs));
                    playedMarkers[markersCount] = !adGroup.hasUnplayedAds();
                    markersCount++;
                }
            }
            createTimeMs = currentSystemTimeMs;
            adMarkers = new DorisAdEvent.AdMarkers(markers, playedMarkers, markersCount);
            yoTimeManager.setAdMarkers(adMarkers);
            return adMarkers;
        }
        return null;
    }
}
