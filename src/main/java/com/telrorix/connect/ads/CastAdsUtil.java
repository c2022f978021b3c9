/*
 * Converts times between microseconds, milliseconds and seconds, and builds one-line debug strings
 * for Cast playback and ad state. The client summary shows the player state, window bounds,
 * position and ad flags, all in seconds. It then adds the current ad break status through the
 * AdBreakStatus overload, and a shortened list of breaks through the AdBreakInfo overload. All
 * members are static, and the private constructor blocks instances.
 */
package com.telrorix.connect.ads;

import com.google.android.gms.cast.AdBreakClipInfo;
import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.AdBreakStatus;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;
import java.util.Objects;

public class CastAdsUtil {

    private CastAdsUtil() {
    }

    /**
     * Integer division truncates toward zero, so 1999 us becomes 1 ms.
     */
    public static long usToMs(long us) {
        return us / 1000;
    }

    public static boolean areEqual(Object obj1, Object obj2) {
        return Objects.equals(obj1, obj2);
    }

    /**
     * A null client gives a fixed placeholder instead of a summary. The ad break status is added
     * only when the media status has one, and the breaks and clip count only when media info
     * exists.
     */
    public static String toString(RemoteMediaClient remoteMediaClient) {
        if (remoteMediaClient == null) {
            return "client-not-ready";
        }

        StringBuilder sb = new StringBuilder();

        boolean isLive = remoteMediaClient.isLiveStream();
        // For live streams, start and end come from the approximate seekable range. For other
        // streams start is 0 and end is the stream duration, so dur equals end.
        long sLiveStart = isLive ? remoteMediaClient.getApproximateLiveSeekableRangeStart() : 0;
        long sLiveEnd = isLive ? remoteMediaClient.getApproximateLiveSeekableRangeEnd() : remoteMediaClient.getStreamDuration();
        sb.append("Client{")
                .append(toString(remoteMediaClient.getPlayerState()))
                .append(", live=").append(isLive)
                .append(", start=").append(msToS(sLiveStart))
                .append(", end=").append(msToS(sLiveEnd))
                .append(", pos=").append(msToS(remoteMediaClient.getApproximateStreamPosition()))
                .append(", dur=").append(msToS(sLiveEnd - sLiveStart))
                .append(", ad=(").append(remoteMediaClient.isPlayingAd())
                .append(", posC=").append(msToS(remoteMediaClient.getApproximateAdBreakClipPositionMs()))
                .append(")}");

        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        AdBreakStatus mediaStatusAdBreakStatus = mediaStatus == null ? null : mediaStatus.getAdBreakStatus();
        if (mediaStatusAdBreakStatus != null) {
            sb.append(", ").append(toString(mediaStatusAdBreakStatus));
        }

        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        if (mediaInfo != null) {
            List<AdBreakInfo> adBreakInfos = mediaInfo.getAdBreaks();
            int breakCount = adBreakInfos == null ? 0 : adBreakInfos.size();
            // At most two breaks are shown in full at each end of the list, and the breaks between
            // them are shown as compact tuples.
            int showBreakCount = Math.min(2, breakCount);
            sb.append(", Breaks{count=").append(breakCount);
            for (int i = 0; i < showBreakCount; i++) {
                sb.append(", ").append(toString(adBreakInfos.get(i)));
            }
            // Trace with 7 breaks: showBreakCount is 2, so indices 0 and 1 print in full. Since 7
            // > 4, indices 2 to 4 print compactly, reported as 3 ignored, and the final loop
            // prints 5 and 6. With 3 breaks the middle part is skipped and the final loop prints
            // only index 2.
            if (breakCount > showBreakCount * 2) {
                sb.append(", ...... ignore ").append(breakCount - showBreakCount * 2).append(" breaks [");
                for (int i = showBreakCount; i < breakCount - showBreakCount; i++) {
                    AdBreakInfo breakInfo = adBreakInfos.get(i);
                    // 'w' marks a watched break and 'a' one not yet watched; each tuple is state,
                    // start in seconds, then duration in seconds.
                    sb.append(i == showBreakCount ? "(" : ", (")
                            .append(breakInfo.isWatched() ? 'w' : 'a')
                            .append(", ")
                            .append(msToS(breakInfo.getPlaybackPositionInMs()))
                            .append(", ")
                            .append(msToS(breakInfo.getDurationInMs()))
                            .append(")");
                }
                sb.append("] ......");
            }
            // Starting at no less than showBreakCount keeps breaks from the first loop from
            // printing twice when there are 4 or fewer.
            for (int i = Math.max(showBreakCount, breakCount - showBreakCount); i < breakCount; i++) {
                sb.append(", ").append(toString(adBreakInfos.get(i)));
            }
            sb.append("}");

            sb.append(", Ads{count=");
            List<AdBreakClipInfo> adBreakClipInfos = mediaInfo.getAdBreakClips();
            int adClipsCount = adBreakClipInfos == null ? 0 : adBreakClipInfos.size();
            sb.append(adClipsCount);
            for (int i = 0; i < adClipsCount; i++) {
                // individual clips are only counted, not listed
            }
            sb.append("}");
        }

        return sb.toString();
    }

    /**
     * A null status gives an empty string, so callers can append the result without a check.
     */
    public static String toString(AdBreakStatus status) {
        if (status == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("AdStatus{break=").append(status.getBreakId())
                .append(", posB=").append(msToS(status.getCurrentBreakTimeInMs()))
                .append(", clip=").append(status.getBreakClipId())
                .append(", posC=").append(msToS(status.getCurrentBreakClipTimeInMs()))
                .append("}");
        return sb.toString();
    }

    /**
     * A null break gives an empty string; active is the inverse of the watched flag.
     */
    public static String toString(AdBreakInfo info) {
        if (info == null) {
            return "";
        }

        int breakClipIdsCount = info.getBreakClipIds().length;
        StringBuilder sb = new StringBuilder("Break{")
                .append("id=").append(info.getId())
                .append(", dur=").append(msToS(info.getDurationInMs()))
                .append(", start=").append(msToS(info.getPlaybackPositionInMs()))
                .append(", active=").append(!info.isWatched())
                .append(", ads=").append(breakClipIdsCount)
                .append("}");
        return sb.toString();
    }

    public static String toString(AdBreakClipInfo info) {
        StringBuilder sb = new StringBuilder("Ad{")
                .append("id=").append(info.getId())
                .append(", dur=").append(msToS(info.getDurationInMs()))
                .append(", skip=").append(msToS(info.getWhenSkippableInMs()))
                .append("}");
        return sb.toString();
    }

    /**
     * Float division keeps the fraction, so 1500 ms becomes 1.5.
     */
    public static float msToS(long ms) {
        return (float) ms / 1000;
    }

    public static long msToUs(long ms) {
        return ms * 1000;
    }

    /**
     * Maps the four MediaStatus player states to short labels; any other code gives "unknown".
     */
    public static String toString(int state) {
        switch (state) {
            case MediaStatus.PLAYER_STATE_BUFFERING:
                return "buffer";
            case MediaStatus.PLAYER_STATE_PAUSED:
                return "paused";
            case MediaStatus.PLAYER_STATE_IDLE:
                return "idle";
            case MediaStatus.PLAYER_STATE_PLAYING:
                return "playing";
        }
        return "unknown";
    }

    /**
     * Float division, so 2,500,000 us becomes 2.5.
     */
    public static float usToS(long us) {
        return (float) us / 1000000;
    }
}
