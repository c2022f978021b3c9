/*
 * Wraps a loosely typed map of playback settings and turns it into the player and video metadata
 * objects used by the Mux stats SDK. Each getter reads fixed string keys and passes the values
 * through type-checking helpers. These helpers yield null when a value is absent or has the wrong
 * type, so a bad entry becomes an unset field rather than an exception. Player data is built only
 * when an environment key is present, while video data is built whenever the map is non-null.
 */
package com.alletec.doris.analytics.mux;

import android.content.Context;

import com.alletec.doris.ExoDorisLibraryInfo;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.Map;
import java.util.Objects;

public class MuxData {
    /**
     * Stored by reference without copying, so changes the caller later makes to the map show up in
     * later getter calls and in equals and hashCode.
     */
    private final Map<String, Object> playbackData;

    public MuxData(Map<String, Object> playbackData) {
        this.playbackData = playbackData;
    }

    /**
     * Returns null when the map is null or has no String under the environment key; the Context
     * argument is not read.
     */
    public CustomerPlayerData getCustomerPlayerData(Context context) {
        if (playbackData == null) return null;

        CustomerPlayerData customerPlayerData = null;
        String envKey = castToString(playbackData.get(KEY_ENV_KEY));

        if (envKey != null) {
            customerPlayerData = new CustomerPlayerData();
            customerPlayerData.setEnvironmentKey(envKey);
            customerPlayerData.setViewerUserId(castToString(playbackData.get(KEY_USER_ID)));
            customerPlayerData.setPlayerName(castToString(playbackData.get(KEY_PLAYER_NAME)) != null ? castToString(playbackData.get(KEY_PLAYER_NAME)) : DEFAULT_PLAYER_NAME);

            String playerVersion = castToString(playbackData.get(KEY_PLAYER_VERSION));
            // A missing version falls back to the version reported by the library info class.
            customerPlayerData.setPlayerVersion(playerVersion != null ? playerVersion : new ExoDorisLibraryInfo().getVersion());
            customerPlayerData.setSubPropertyId(castToString(playbackData.get(KEY_SUB_PROPERTY_ID)));
            customerPlayerData.setExperimentName(castToString(playbackData.get(KEY_EXPERIMENT_NAME)));
        }

        return customerPlayerData;
    }

    public CustomerVideoData getCustomerVideoData(String videoSourceUrl) {
        if (playbackData == null) return null;
        CustomerVideoData customerVideoData = new CustomerVideoData();
        customerVideoData.setVideoTitle(castToString(playbackData.get(KEY_VIDEO_TITLE)));
        customerVideoData.setVideoId(castToString(playbackData.get(KEY_VIDEO_ID)));
        customerVideoData.setVideoSeries(castToString(playbackData.get(KEY_VIDEO_SERIES)));
        // Accepts a Long, or a Double truncated toward zero, so 1234.9 becomes 1234; an Integer or
        // any other type leaves the duration null.
        customerVideoData.setVideoDuration(castToLong(playbackData.get(KEY_VIDEO_DURATION)));
        customerVideoData.setVideoIsLive(castToBoolean(playbackData.get(KEY_VIDEO_IS_LIVE)));
        customerVideoData.setVideoStreamType(castToString(playbackData.get(KEY_VIDEO_STREAM_TYPE)));
        customerVideoData.setVideoCdn(castToString(playbackData.get(KEY_VIDEO_CDN)));
        // The source URL comes from the caller, not from the map.
        customerVideoData.setVideoSourceUrl(videoSourceUrl);
        return customerVideoData;
    }


    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom also accepts subclasses, so any MuxData subtype holding an equal map
        // compares equal.
        if (obj != null && MuxData.class.isAssignableFrom(obj.getClass())) {
            MuxData muxData = (MuxData) obj;
            return Objects.equals(this.playbackData, muxData.playbackData);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.playbackData);
    }

    private String castToString(Object o) {
        return o instanceof String ? (String) o : null;
    }

    private Long castToLong(Object o) {
        if (o instanceof Long) {
            return (Long) o;
        } else if (o instanceof Double) {
            return ((Double) o).longValue();
        }

        return null;
    }

    private Boolean castToBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : null;
    }

    /**
     * Used when the map has no String player name.
     */
    private static final String DEFAULT_PLAYER_NAME = "ExoDoris";

    private static final String KEY_ENV_KEY = "envKey";
    private static final String KEY_USER_ID = "viewerUserId";
    private static final String KEY_PLAYER_NAME = "playerName";
    private static final String KEY_PLAYER_VERSION = "playerVersion";
    private static final String KEY_SUB_PROPERTY_ID = "subPropertyId";
    private static final String KEY_EXPERIMENT_NAME = "experimentName";

    private static final String KEY_VIDEO_TITLE = "videoTitle";
    private static final String KEY_VIDEO_ID = "videoId";
    private static final String KEY_VIDEO_SERIES = "videoSeries";
    private static final String KEY_VIDEO_DURATION = "videoDuration";
    private static final String KEY_VIDEO_IS_LIVE = "videoIsLive";
    private static final String KEY_VIDEO_STREAM_TYPE = "videoStreamType";
    private static final String KEY_VIDEO_CDN = "videoCdn";
}
