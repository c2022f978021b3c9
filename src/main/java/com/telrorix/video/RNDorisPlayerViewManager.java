/*
 * Bridges a React Native view component to the Doris player view: each JavaScript prop is passed
 * to a setter that forwards it to the DorisPlayerView held by RNDorisPlayerView, and named
 * commands are mapped to integer ids that receiveCommand dispatches on. Each new view gets a
 * context built from the manager's ReactApplicationContext wrapped around a ContextThemeWrapper
 * with the player theme. Events from RNDiceVideoEventEmitter.Events are registered as direct
 * events, and the translation keys are exported as view constants. The videoData setter parses
 * realm, source and overlay settings and starts playback only when the source URL differs from the
 * one already set.
 */
package com.telrorix.video;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import androidx.media3.common.util.Log;

import com.telrorix.video.dorisui.DorisPlayerView;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.realm.RealmConfig;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RNDorisPlayerViewManager extends ViewGroupManager<RNDorisPlayerView> {
    private static final String TAG = RNDorisPlayerViewManager.class.getCanonicalName();

    // region Properties and commands
    // These properties should be exported on this class
    private static final String
            PROP_HAS_CONTROLS = "controls",
            PROPS_IS_MUTED = "isMuted",
            PROP_VIDEO_DATA = "videoData",
            PROP_NOW_PLAYING = "nowPlaying",
            PROP_IS_FULL_SCREEN = "isFullScreen",
            PROP_IS_PAUSED = "isPaused",
            PROP_HIGHLIGHT_URL = "highlightUrl",
            PROP_IS_MINIMISED = "isMinimised";

    /**
     * Integer ids for the commands; getCommandsMap exposes them to JavaScript by name and
     * receiveCommand switches on the same values, so all three must stay in step.
     */
    private static final int
            COMMAND_SEEK_TO_NOW = 1,
            COMMAND_SEEK_TO_TIMESTAMP = 2,
            COMMAND_SEEK_TO_POSITION = 3,
            COMMAND_REPLACE_AD_TAG_PARAMETERS = 4,
            COMMAND_LIMIT_SEEKABLE_RANGE = 5;
    // endregion

    private final ReactApplicationContext reactApplicationContext;

    public RNDorisPlayerViewManager(ReactApplicationContext reactApplicationContext) {
        super();
        this.reactApplicationContext = reactApplicationContext;
    }

    @Override
    public String getName() {
        return "RNDReactNativeDiceVideo"; // represents the string that we use to access the ReactNative component from JavaScript.
    }

    @Override
    protected RNDorisPlayerView createViewInstance(ThemedReactContext reactContext) {
        // The theme wrapper gives the player's views DorisPlayerTheme, while RNDiceAppContext
        // keeps getReactApplicationContext pointing at the manager's application context rather
        // than one derived from the wrapper.
        RNDiceAppContext appContext = new RNDiceAppContext(reactApplicationContext,
                new ContextThemeWrapper(reactContext, com.alletec.doris.custom.ui.R.style.DorisPlayerTheme));
        RNDorisPlayerView playerView = new RNDorisPlayerView(appContext);
        return playerView;
    }

    @Override
    public void onDropViewInstance(RNDorisPlayerView view) {
        // The view does its own teardown first, then the base class finishes dropping it.
        view.onDropViewInstance();
        super.onDropViewInstance(view);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each event name is registered with registrationName set to the same string, so
        // JavaScript receives an event through a prop of exactly that name.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (String event : RNDiceVideoEventEmitter.Events) {
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedViewConstants() {
        Map<String, Object> constants = new HashMap<>();

        Map<String, String> translations = new HashMap<>();
        // One key per StringId enum constant; values are null.
        for (UiViewModel.UiTranslationViewModel.StringId stringId : UiViewModel.UiTranslationViewModel.StringId.values()) {
            translations.put(stringId.name(), null);
        }

        // Only the translation keys are exported; their values are left null.
        constants.put("translations", translations);
        return constants;
    }

    // region Properties setters
    @ReactProp(name = PROP_VIDEO_DATA)
    public void setVideoData(RNDorisPlayerView playerView, @Nullable ReadableMap srcMap) {
        Log.d(TAG, "Set video data");
        // Realm config is parsed and the track preference setting applied before the source is
        // checked, so this happens even when the video data can't be parsed.
        RealmConfig realmConfig = RNPropsParser.parseRealmConfig(srcMap);
        TrackPreferenceStorage.getInstance(playerView.getContext()).setEnabled(realmConfig.shouldSaveSubtitleSelection());
        SourceProperties source = RNPropsParser.parseVideoData(srcMap, playerView.getContext());
        // Returning here leaves currentSrcUrl and the current playback untouched.
        if (source == null) {
            Log.d(TAG, "Couldn't parse video data");
            return;
        }

        OverlayConfig overlayAdConfig = RNPropsParser.parseOverlayConfig(srcMap);

        // We skip initialization if we get source with same URL as current
        if (TextUtils.equals(source.source.url, playerView.getPlayerView().currentSrcUrl)) {
            Log.d(TAG, "Same source URL, skip initialization");
            return;
        }
        // The URL is stored before init, so a later call with the same URL returns at the check
        // above.
        playerView.getPlayerView().currentSrcUrl = source.source.url;

        // Debug summary of the parsed source; each optional part that is absent is logged as "-".
        Log.d("====DEBUG====", String.format(
                "setVideoData - id %s, title %s, mimeType %s, resumePosition %d, isYoSsai %b, isImaDai %b, adTag %s, midRoll %s, license %s, url %s",
                source.metadata.id, source.metadata.title, source.source.mimeType, source.source.resumePosition,
                source.source.yossai != null,
                source.source.imaDai != null,
                source.hasImaCsaiPreRoll() ? source.source.imaCsai.preRollAdTagUri.toString() : "-",
                source.hasImaCsaiMidRoll() ? source.source.imaCsai.midRollAdTagUri.toString() : "-",
                source.source.actionToken != null ? source.source.actionToken.getLicensingServerUrl() : "-",
                source.source.url));

        // Starts the player with the parsed source, overlay ad config and realm config.
        playerView.getPlayerView().init(source, overlayAdConfig, realmConfig);
    }

    @ReactProp(name = PROP_IS_FULL_SCREEN, defaultBoolean = false)
    public void setIsFullScreen(RNDorisPlayerView playerView, boolean isFullScreen) {
        playerView.getPlayerView().updateFullScreen(isFullScreen);
    }

    @ReactProp(name = PROP_NOW_PLAYING)
    public void setNowPlaying(RNDorisPlayerView playerView, @Nullable ReadableMap nowPlayingMap) {
        ProgramInfo nowPlayingInfo = RNPropsParser.parseNowPlaying(nowPlayingMap);
        playerView.getPlayerView().updateProgramInfo(nowPlayingInfo);
    }

    @ReactProp(name = PROP_HAS_CONTROLS)
    public void setShowComponent(RNDorisPlayerView playerView, boolean showComponent) {
        playerView.getPlayerView().updateControls(showComponent);
    }

    @ReactProp(name = PROPS_IS_MUTED)
    public void setIsMute(RNDorisPlayerView playerView, boolean isMuted) {
        // Mute maps to volume 0, unmuted to full volume 1; no other levels are set through this
        // prop.
        float volume = isMuted ? 0f : 1f;
        playerView.getPlayerView().updateVolume(volume);
    }

    @ReactProp(name = PROP_IS_PAUSED, defaultBoolean = false)
    public void setIsPaused(RNDorisPlayerView playerView, boolean isPaused) {
        // The prop is inverted because updatePlay takes whether to play, so isPaused true becomes
        // false.
        playerView.getPlayerView().updatePlay(!isPaused);
    }

    @ReactProp(name = PROP_HIGHLIGHT_URL)
    public void setHighlightUrl(RNDorisPlayerView playerView, @Nullable String highlightUrl) {
        playerView.getPlayerView().updateHighlightUrl(highlightUrl);
    }

    @ReactProp(name = PROP_IS_MINIMISED, defaultBoolean = false)
    public void setIsMinimised(RNDorisPlayerView playerView, boolean isMinimised) {
        playerView.getPlayerView().setIsMinimised(isMinimised);
    }
    // endregion

    // region Direct actions commands
    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // These are the command names JavaScript uses; each maps to one of the ids above.
        return MapBuilder.of(
                "seekToNow", COMMAND_SEEK_TO_NOW,
                "seekToTimestamp", COMMAND_SEEK_TO_TIMESTAMP,
                "seekToPosition", COMMAND_SEEK_TO_POSITION,
                "replaceAdTagParameters", COMMAND_REPLACE_AD_TAG_PARAMETERS,
                "limitSeekableRange", COMMAND_LIMIT_SEEKABLE_RANGE);
    }

    @Override
    public void receiveCommand(RNDorisPlayerView playerView, int commandId,
            @Nullable ReadableArray args) {
        // A null argument array drops every command, including seekToNow, which reads no
        // arguments.
        if (args == null) {
            return;
        }

        DorisPlayerView dorisPlayerView = playerView.getPlayerView();
        // Ids not listed here fall through without any action.
        switch (commandId) {
            case COMMAND_SEEK_TO_NOW:
                dorisPlayerView.commandSeekToNow();
                break;
            case COMMAND_SEEK_TO_TIMESTAMP:
                dorisPlayerView.commandSeekToTimestamp(args.getString(0));
                break;
            case COMMAND_SEEK_TO_POSITION:
                // The first argument is scaled by 1000 before it is passed on, so 90 becomes
                // 90000.
                dorisPlayerView.commandSeekToPosition(args.getInt(0) * 1000);
                break;
            case COMMAND_REPLACE_AD_TAG_PARAMETERS:
                ReadableMap params = args.getMap(0);
                // The JavaScript map is converted to a Java HashMap of parameter names and values.
                dorisPlayerView.commandReplaceAdTagParameters(params.toHashMap());
                break;
            case COMMAND_LIMIT_SEEKABLE_RANGE:
                // RNPropsParser turns the first argument's map into the range object the player
                // expects.
                dorisPlayerView.commandLimitSeekableRange(RNPropsParser.generateRange(args.getMap(0)));
                break;
        }
    }
    // endregion
}
