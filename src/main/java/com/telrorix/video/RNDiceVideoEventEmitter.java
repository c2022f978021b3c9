/*
 * Turns native player callbacks into React Native direct events for a single view. Each public
 * method builds a WritableMap payload (or passes null) and hands it to receiveEvent. receiveEvent
 * looks up the current React context and dispatches the event with the id stored by setViewId as
 * its target. Progress times are converted from milliseconds to seconds before sending. The
 * VideoEvents annotation and the Events array list the same thirty event names in the same order.
 */
package com.telrorix.video;

import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.StringDef;

import com.telrorix.video.dorisui.JsEventType;
import com.telrorix.video.dorisui.JsViewType;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One instance is created per player view. Its only mutable state is viewId, so events are routed
 * correctly only after the owning view has reported its id.
 */
public class RNDiceVideoEventEmitter {
    // Events
    private static final String EVENT_PROGRESS = "onVideoProgress";
    private static final String EVENT_ERROR = "onVideoError";
    private static final String EVENT_BACK_BUTTON = "onBackButton";
    private static final String EVENT_REQUEST_PLAY_NEXT_SOURCE = "onRequestPlayNextSource";
    private static final String EVENT_REQUEST_PLAYLIST_NEXT_PAGE = "onRequestPlaylistNextPage";
    private static final String EVENT_VIDEO_START = "onVideoStart";

    private static final String EVENT_VIDEO_ENDED = "onVideoEnded";

    private static final String EVENT_VIDEO_PAUSED = "onVideoPaused";

    private static final String EVENT_VIDEO_TOUCHED = "onVideoTouched";

    private static final String EVENT_FULL_SCREEN_BUTTON = "onFullScreenButton";
    private static final String EVENT_ANNOTATIONS_SWITCH_TOGGLED = "onAnnotationsSwitchToggled";
    private static final String EVENT_INFO_BUTTON = "onInfoButton";
    private static final String EVENT_FAV_BUTTON = "onFavouriteButton";
    private static final String EVENT_STATS_BUTTON = "onStatsButton";

    private static final String EVENT_TVX_BUTTON = "onTvxButton";

    private static final String EVENT_SHARE_BUTTON = "onShareButton";

    private static final String EVENT_VIDEO_ABOUT_TO_END = "onVideoAboutToEnd";

    private static final String EVENT_REQUIRE_AD_PARAMETERS = "onRequireAdParameters";

    private static final String EVENT_AD_STARTED = "onAdStarted";

    private static final String EVENT_AD_ENDED = "onAdEnded";

    private static final String EVENT_AD_PAUSE = "onAdPause";

    private static final String EVENT_AD_RESUME = "onAdResume";

    private static final String EVENT_AD_CLICKED = "onAdClicked";

    private static final String EVENT_BEHIND_LIVE_WINDOW_ERROR = "onBehindLiveWindowError";

    private static final String EVENT_AUDIO_TRACK_CHANGED = "onAudioTrackChanged";

    private static final String EVENT_SUBTITLE_TRACK_CHANGED = "onSubtitleTrackChanged";

    private static final String EVENT_SEEK = "onSeekEvent";

    private static final String EVENT_PLAYLIST = "onPlaylistEvent";

    private static final String EVENT_PLAYBACK_QUALITY_CHANGED = "onPlaybackQualityChanged";

    private static final String EVENT_REQUEST_HIGHLIGHT_URL = "onRequestHighlightUrl";

    // Event props
    private static final String EVENT_PROP_CURRENT_DATE = "currentDate";
    /**
     * The progress props currentDate, currentTime, playableDuration and seekableDuration always
     * carry seconds, because both progressChanged overloads divide their millisecond inputs by
     * 1000 before storing them.
     */
    private static final String EVENT_PROP_CURRENT_TIME = "currentTime";
    private static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";

    private static final String EVENT_PROP_SEEKABLE_DURATION = "seekableDuration";

    private static final String EVENT_PROP_ERROR = "error";

    private static final String EVENT_PROP_ERROR_STRING = "errorString";

    private static final String EVENT_PROP_ERROR_EXCEPTION = "errorException";

    private static final String EVENT_PROP_IS_FULL_SCREEN = "isFullScreen";

    private static final String EVENT_PROP_IS_ANNOTATIONS_ON = "isAnnotationsOn";

    private static final String EVENT_PROP_IS_PAUSED = "isPaused";

    private static final String EVENT_PROP_VIEW_TYPE = "viewType";

    /**
     * These two keys never sit at the top level of the payload; they are nested in a child map
     * stored under viewType.
     */
    private static final String EVENT_PROP_VIEW_TYPE_PIP = "isPIPActive";

    private static final String EVENT_PROP_VIEW_TYPE_BACKGROUNDED = "isBackgrounded";

    private static final String EVENT_PROP_DOWN_TIME = "downTime";

    private static final String EVENT_PROP_EVENT_TIME = "eventTime";

    private static final String EVENT_PROP_EVENT_ACTION = "eventAction";

    private static final String EVENT_PROP_X_POSITION = "xPosition";

    private static final String EVENT_PROP_Y_POSITION = "yPosition";

    private static final String EVENT_PROP_META_STATE = "metaState";

    /**
     * The id and type keys are shared: requestHighlightUrl puts the live channel id under id and
     * the highlight channel id under type, so JS listeners must read them by event name.
     */
    private static final String EVENT_PROP_ID = "id";
    private static final String EVENT_PROP_TYPE = "type";

    private static final String EVENT_PROP_REQUEST_SOURCE_EVENT_TYPE = "requestSourceEventType";

    private static final String EVENT_PROP_IS_ABOUT_TO_END = "isAboutToEnd";

    private static final String EVENT_PROP_IS_BLOCKING = "isBlocking";

    private static final String EVENT_PROP_DATE = "date";

    private static final String EVENT_PROP_LANGUAGE = "language";

    private static final String EVENT_PROP_SEEK_EVENT_TYPE = "seekEventType";

    private static final String EVENT_PROP_PLAYLIST_EVENT_TYPE = "playlistEventType";

    private static final String EVENT_PROP_PLAYBACK_QUALITY = "playbackQuality";

    // All events should be named with EVENT_.
    // All events should be listed in `Events` below and
    // also exported in `RNDorisPlayerViewManager`
    // (`getExportedCustomDirectEventTypeConstants`).
    // We use this for documentation purposes.
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            EVENT_PROGRESS,
            EVENT_ERROR,
            EVENT_BACK_BUTTON,
            EVENT_REQUEST_PLAY_NEXT_SOURCE,
            EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
            EVENT_VIDEO_START,
            EVENT_VIDEO_ENDED,
            EVENT_VIDEO_PAUSED,
            EVENT_VIDEO_TOUCHED,
            EVENT_FULL_SCREEN_BUTTON,
            EVENT_ANNOTATIONS_SWITCH_TOGGLED,
            EVENT_INFO_BUTTON,
            EVENT_FAV_BUTTON,
            EVENT_STATS_BUTTON,
            EVENT_TVX_BUTTON,
            EVENT_SHARE_BUTTON,
            EVENT_VIDEO_ABOUT_TO_END,
            EVENT_REQUIRE_AD_PARAMETERS,
            EVENT_AD_STARTED,
            EVENT_AD_ENDED,
            EVENT_AD_PAUSE,
            EVENT_AD_RESUME,
            EVENT_AD_CLICKED,
            EVENT_BEHIND_LIVE_WINDOW_ERROR,
            EVENT_AUDIO_TRACK_CHANGED,
            EVENT_SUBTITLE_TRACK_CHANGED,
            EVENT_SEEK,
            EVENT_PLAYLIST,
            EVENT_PLAYBACK_QUALITY_CHANGED,
            EVENT_REQUEST_HIGHLIGHT_URL
    })
    @interface VideoEvents {
    }

    /**
     * Keep this array in step with the VideoEvents list by hand. Source retention means the
     * annotation only drives lint checks at receiveEvent call sites and has no effect at runtime.
     */
    public static final String[] Events = {
            EVENT_PROGRESS,
            EVENT_ERROR,
            EVENT_BACK_BUTTON,
            EVENT_REQUEST_PLAY_NEXT_SOURCE,
            EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
            EVENT_VIDEO_START,
            EVENT_VIDEO_ENDED,
            EVENT_VIDEO_PAUSED,
            EVENT_VIDEO_TOUCHED,
            EVENT_FULL_SCREEN_BUTTON,
            EVENT_ANNOTATIONS_SWITCH_TOGGLED,
            EVENT_INFO_BUTTON,
            EVENT_FAV_BUTTON,
            EVENT_STATS_BUTTON,
            EVENT_TVX_BUTTON,
            EVENT_SHARE_BUTTON,
            EVENT_VIDEO_ABOUT_TO_END,
            EVENT_REQUIRE_AD_PARAMETERS,
            EVENT_AD_STARTED,
            EVENT_AD_ENDED,
            EVENT_AD_PAUSE,
            EVENT_AD_RESUME,
            EVENT_AD_CLICKED,
            EVENT_BEHIND_LIVE_WINDOW_ERROR,
            EVENT_AUDIO_TRACK_CHANGED,
            EVENT_SUBTITLE_TRACK_CHANGED,
            EVENT_SEEK,
            EVENT_PLAYLIST,
            EVENT_PLAYBACK_QUALITY_CHANGED,
            EVENT_REQUEST_HIGHLIGHT_URL
    };

    // Instance fields
    private final ReactContext context;
    /**
     * Stays View.NO_ID (-1) until setViewId is called. Events emitted before that are dispatched
     * with -1 as their target id.
     */
    private int viewId = View.NO_ID;

    /**
     * The stored context serves two purposes: it supplies the application object in receiveEvent,
     * and it is the fallback when no current React context exists.
     */
    public RNDiceVideoEventEmitter(ReactContext reactContext) {
        context = reactContext;
    }

    /**
     * Must be called with the hosting view's id before any event can reach that view's JS props.
     */
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    @Deprecated
    public void progressChanged(double currentDate, double currentTime, double playableDuration, double seekableDuration) {
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_CURRENT_DATE, currentDate / 1000);
        event.putDouble(EVENT_PROP_CURRENT_TIME, currentTime / 1000);
        event.putDouble(EVENT_PROP_PLAYABLE_DURATION, playableDuration / 1000);
        event.putDouble(EVENT_PROP_SEEKABLE_DURATION, seekableDuration / 1000);
        receiveEvent(EVENT_PROGRESS, event);
    }

    /**
     * Same unit conversion as the deprecated overload, plus a nested viewType map holding the PIP
     * and backgrounded flags. jsViewType must not be null, since both of its getters are called
     * unconditionally.
     */
    public void progressChanged(double currentDate, double currentTime, double playableDuration, double seekableDuration, JsViewType jsViewType) {
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_CURRENT_DATE, currentDate / 1000);
        event.putDouble(EVENT_PROP_CURRENT_TIME, currentTime / 1000);
        event.putDouble(EVENT_PROP_PLAYABLE_DURATION, playableDuration / 1000);
        event.putDouble(EVENT_PROP_SEEKABLE_DURATION, seekableDuration / 1000);

        WritableMap jsViewTypeEvent = Arguments.createMap();
        jsViewTypeEvent.putBoolean(EVENT_PROP_VIEW_TYPE_PIP, jsViewType.isPipActive());
        jsViewTypeEvent.putBoolean(EVENT_PROP_VIEW_TYPE_BACKGROUNDED, jsViewType.isAppBackgrounded());
        event.putMap(EVENT_PROP_VIEW_TYPE, jsViewTypeEvent);

        receiveEvent(EVENT_PROGRESS, event);
    }

    public void error(String errorString, Exception ex) {
        // Log.getStackTraceString returns an empty string for a null exception, and on Android
        // also for exceptions whose cause chain contains UnknownHostException. In those cases the
        // method returns early and no error event is sent at all.
        String exceptionString = Log.getStackTraceString(ex);
        if (TextUtils.isEmpty(exceptionString)) {
            return;
        }
        // The message and the stack trace go into a nested map, so JS reads them as
        // event.error.errorString and event.error.errorException.
        WritableMap error = Arguments.createMap();
        error.putString(EVENT_PROP_ERROR_STRING, errorString);
        error.putString(EVENT_PROP_ERROR_EXCEPTION, exceptionString);
        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        receiveEvent(EVENT_ERROR, event);
    }

    public void backPressed() {
        // Back, start and end events send a null payload, while most button and ad events send an
        // empty map; JS handlers should not assume every event has props.
        receiveEvent(EVENT_BACK_BUTTON, null);
    }

    public void requestPlayNextSource(String id, String type, JsEventType.RequestSource requestSource) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_ID, id);
        event.putString(EVENT_PROP_TYPE, type);
        // The request source is sent by its enum constant name, and requestSource must be non-null
        // or name() throws.
        event.putString(EVENT_PROP_REQUEST_SOURCE_EVENT_TYPE, requestSource.name());
        receiveEvent(EVENT_REQUEST_PLAY_NEXT_SOURCE, event);
    }

    public void requestHighlightUrl(String liveChannelId, String highlightChannelId) {
        WritableMap event = Arguments.createMap();
        // Reuses the generic id and type keys: with a live channel of "a" and a highlight channel
        // of "b", JS receives {id: "a", type: "b"}.
        event.putString(EVENT_PROP_ID, liveChannelId);
        event.putString(EVENT_PROP_TYPE, highlightChannelId);
        receiveEvent(EVENT_REQUEST_HIGHLIGHT_URL, event);
    }

    public void videoStart() {
        receiveEvent(EVENT_VIDEO_START, null);
    }

    public void videoEnded() {
        receiveEvent(EVENT_VIDEO_ENDED, null);
    }

    public void videoPaused(boolean isPaused) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_PAUSED, isPaused);
        receiveEvent(EVENT_VIDEO_PAUSED, event);
    }

    public void videoTouched(MotionEvent event) {
        WritableMap jsEvent = Arguments.createMap();

        // A null MotionEvent still produces an event, but with an empty payload, so touch
        // listeners must cope with missing coordinates.
        if (event != null) {
            // Down time and event time are milliseconds on the uptime clock, sent as doubles, and
            // are not converted to seconds like the progress values.
            jsEvent.putDouble(EVENT_PROP_DOWN_TIME, event.getDownTime());
            jsEvent.putDouble(EVENT_PROP_EVENT_TIME, event.getEventTime());
            // The raw action value is sent, so pointer-index bits for multi-touch actions are
            // included and are not masked out.
            jsEvent.putInt(EVENT_PROP_EVENT_ACTION, event.getAction());
            jsEvent.putDouble(EVENT_PROP_X_POSITION, event.getX());
            jsEvent.putDouble(EVENT_PROP_Y_POSITION, event.getY());
            jsEvent.putInt(EVENT_PROP_META_STATE, event.getMetaState());
        }

        receiveEvent(EVENT_VIDEO_TOUCHED, jsEvent);
    }

    public void requestPlayListNextPage() {
        receiveEvent(EVENT_REQUEST_PLAYLIST_NEXT_PAGE, Arguments.createMap());
    }

    public void fullScreenPressed(boolean isFullScreen) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_FULL_SCREEN, isFullScreen);
        receiveEvent(EVENT_FULL_SCREEN_BUTTON, event);
    }

    public void annotationsSwitchToggled(boolean isAnnotationsOn) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ANNOTATIONS_ON, isAnnotationsOn);
        receiveEvent(EVENT_ANNOTATIONS_SWITCH_TOGGLED, event);
    }

    public void infoPressed() {
        receiveEvent(EVENT_INFO_BUTTON, Arguments.createMap());
    }

    public void favouritePressed() {
        receiveEvent(EVENT_FAV_BUTTON, Arguments.createMap());
    }

    public void statsPressed() {
        receiveEvent(EVENT_STATS_BUTTON, Arguments.createMap());
    }

    public void tvxPressed() {
        receiveEvent(EVENT_TVX_BUTTON, Arguments.createMap());
    }

    public void videoAboutToEnd(boolean isAboutToEnd) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ABOUT_TO_END, isAboutToEnd);
        receiveEvent(EVENT_VIDEO_ABOUT_TO_END, event);
    }

    public void requireAdParameters(double date, boolean isBlocking) {
        WritableMap event = Arguments.createMap();
        // Unlike the progress props, date is forwarded unscaled in whatever unit the caller
        // supplies.
        event.putDouble(EVENT_PROP_DATE, date);
        event.putBoolean(EVENT_PROP_IS_BLOCKING, isBlocking);
        receiveEvent(EVENT_REQUIRE_AD_PARAMETERS, event);
    }

    public void adBreakStarted() {
        receiveEvent(EVENT_AD_STARTED, Arguments.createMap());
    }

    public void adBreakEnded() {
        receiveEvent(EVENT_AD_ENDED, Arguments.createMap());
    }

    public void adPaused() {
        receiveEvent(EVENT_AD_PAUSE, Arguments.createMap());
    }

    public void adResumed() {
        receiveEvent(EVENT_AD_RESUME, Arguments.createMap());
    }

    public void adClicked() {
        receiveEvent(EVENT_AD_CLICKED, Arguments.createMap());
    }

    public void behindLiveWindowError() {
        receiveEvent(EVENT_BEHIND_LIVE_WINDOW_ERROR, Arguments.createMap());
    }

    public void audioTrackChanged(String language) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_LANGUAGE, language);
        receiveEvent(EVENT_AUDIO_TRACK_CHANGED, event);
    }

    public void subtitleTrackChanged(String language) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_LANGUAGE, language);
        receiveEvent(EVENT_SUBTITLE_TRACK_CHANGED, event);
    }

    public void seekEvent(JsEventType.Seek seekEventType) {
        WritableMap event = Arguments.createMap();
        // Like the other enum-based events, the payload carries the constant's name(). A null
        // argument throws before anything is sent.
        event.putString(EVENT_PROP_SEEK_EVENT_TYPE, seekEventType.name());
        receiveEvent(EVENT_SEEK, event);
    }

    public void playlistEvent(JsEventType.Playlist playlistEventType) {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_PLAYLIST_EVENT_TYPE, playlistEventType.name());
        receiveEvent(EVENT_PLAYLIST, event);
    }

    public void playbackQualityChanged(PlaybackQuality playbackQuality) {
        WritableMap event = Arguments.createMap();
        // The quality is sent as its enum constant name in lower case, so JS compares against
        // lower-case strings.
        event.putString(EVENT_PROP_PLAYBACK_QUALITY, playbackQuality.name().toLowerCase());
        receiveEvent(EVENT_PLAYBACK_QUALITY_CHANGED, event);
    }

    public void sharePressed() {
        receiveEvent(EVENT_SHARE_BUTTON, Arguments.createMap());
    }

    private void receiveEvent(@VideoEvents String event, WritableMap data) {
        // The cast assumes the application object implements ReactApplication. Otherwise every
        // event emission fails with a ClassCastException.
        ReactApplication reactApplicationContext = (ReactApplication) context.getApplicationContext();

        // The host's current React context is preferred over the one captured at construction,
        // because the two can differ. The stored context is used only when the instance manager
        // reports none.
        ReactContext reactContext = reactApplicationContext.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext == null) {
            reactContext = context;
        }
        // RCTEventEmitter delivers the event to the view whose tag equals viewId. The payload may
        // be null, as it is for the back, start and end events.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(viewId, event, data);
    }
}
