/*
 * Hosts a Doris player inside a React Native view and bridges it to JS through the event emitter.
 * The host calls init with source, overlay and realm config, which builds a view model and player
 * view, and then either binds an audio service first (audio-only) or builds the Doris source and
 * plugins at once. Player, UI, ad, beacon and TVX callbacks become emitter calls, while commands
 * from JS act on the current doris and do nothing while it is null. Host resume and pause map to
 * doris onStart and onStop, and destroy or drop releases doris, the TVX manager and the audio
 * binding. Switching source tears down doris and the player view, so init must run again before
 * the view is used.
 */
package com.telrorix.video.dorisui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.tvxray.TvxManager;
import com.telrorix.tvxray.common.ITvxManager;
import com.telrorix.util.DateUtils;
import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.RNDiceVideoEventEmitter;
import com.telrorix.video.TrackPreferenceStorage;
import com.telrorix.video.ads.AdTagParametersHelper;
import com.telrorix.video.ads.RNImaDaiSource;
import com.telrorix.video.beacon.entity.BeaconError;
import com.telrorix.video.dorisui.chromecast.ViewChromecastManagerImpl;
import com.telrorix.video.dorisui.overlay.OverlayViewFactoryImpl;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.overlay.tvxray.TvxOverlayView;
import com.telrorix.video.dorisui.plugin.AdParameterPlugin;
import com.telrorix.video.dorisui.plugin.BeaconPlugin;
import com.telrorix.video.dorisui.plugin.JsProgressPlugin;
import com.telrorix.video.dorisui.plugin.RequestHighlightUrlPlugin;
import com.telrorix.video.dorisui.realm.RealmConfig;
import androidx.media3.common.endeavor.LimitedSeekRange;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.custom.ui.Doris;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewBuilder;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.components.DorisCoordinatorLayout;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.ImaDaiPropertiesBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.entity.Track;
import com.alletec.doris.ext.audioonly.AudioService;
import com.alletec.doris.pip.PictureInPictureController;
import com.alletec.doris.plugin.Plugin;
import com.facebook.react.bridge.LifecycleEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DorisPlayerView extends DorisCoordinatorLayout implements LifecycleEventListener, DorisOutput, BeaconPlugin.BeaconListener, ITvxManager.Callback {

    private static final String TAG = DorisPlayerView.class.getCanonicalName();

    /**
     * Holds PiP and app-background state, and is the same instance handed to JsProgressPlugin, so
     * changes made here are visible to that plugin.
     */
    private final JsViewType jsViewType;
    private final RNGoogleCastContext castContext;
    /**
     * Created once in the constructor, so it outlives every re-init; JS feeds it highlight URLs
     * through updateHighlightUrl, and TVX highlight requests go through it.
     */
    private final RequestHighlightUrlPlugin playbackUrlPlugin;
    private final RNDiceAppContext context;
    private final RNDiceVideoEventEmitter eventEmitter;
    /**
     * Set by init and read later by the service connection when the audio service connects, so the
     * deferred initializeDoris sees the same properties.
     */
    private SourceProperties props;
    /** The URL this view plays, so that the same source set again is not loaded twice. */
    public String currentSrcUrl;

    private PlayerView playerView;
    private RNImaDaiSource imaDaiSrc;
    private MainViewModel viewModel;
    /**
     * Replaced on every init, then passed as a string into the mux properties and to BeaconPlugin,
     * so both tag the same playback with one id.
     */
    private UUID uuid;
    /**
     * Holds the result of bindService, so unBindAudioService unbinds only after a successful bind
     * and at most once per bind.
     */
    private boolean isAudioServiceBound;
    /**
     * Stays null until the service connects, and stays null for video playback; whatever value it
     * has is passed to DorisFactory.
     */
    private AudioService audioService;
    /**
     * Null before initializeDoris runs and after clearPlayerView; every command method checks it
     * first.
     */
    private Doris doris;
    private RealmConfig realmConfig;
    /**
     * One per view; it is only initialized when the overlay config carries a TVX bundle, but its
     * lifecycle calls are made either way.
     */
    private final TvxManager tvxManager;

    /**
     * Only per-view helpers are created here; no player or player view exists until init is
     * called.
     */
    public DorisPlayerView(RNDiceAppContext context, RNDiceVideoEventEmitter eventEmitter) {
        super(context);
        this.context = context;
        this.eventEmitter = eventEmitter;
        uuid = UUID.randomUUID();
        castContext = RNGoogleCastContext.getInstance();
        jsViewType = new JsViewType();
        playbackUrlPlugin = new RequestHighlightUrlPlugin(eventEmitter);
        tvxManager = new TvxManager();
    }

    /**
     * Keeps the emitter's view id in step with this view's id whenever React assigns it.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        eventEmitter.setViewId(id);
    }

    /**
     * Only the TVX manager is told about the orientation; the Doris UI is not touched here.
     */
    public void updateFullScreen(boolean isFullScreen) {
        tvxManager.setOrientation(isFullScreen);
    }

    public void updateProgramInfo(ProgramInfo programInfo) {
        if (doris != null) {
            doris.viewController.updateProgramInfo(programInfo);
        }
    }

    public void updateHighlightUrl(String url) {
        playbackUrlPlugin.onHighlightUrlReady(url);
    }

    public void updateControls(boolean controlsEnabled) {
        if (doris != null) {
            doris.viewController.updateControls(controlsEnabled);
        }
    }

    /**
     * Sets the flag on the visibility view model as well as calling the controller; ignored before
     * doris exists.
     */
    public void setIsMinimised(boolean minimised) {
        if (doris != null) {
            doris.viewController.viewModel.visibilityViewModel.isInPictureInPictureMode = minimised;
            doris.viewController.updatePictureInPictureMode(minimised);
        }
    }

    public void updateVolume(float volumeLevel) {
        if (doris != null) {
            doris.player.setVolume(volumeLevel);
        }
    }

    /**
     * Ignored while doris is null, so a play or pause sent before loading is dropped rather than
     * queued.
     */
    public void updatePlay(boolean shouldPlay) {
        if (doris != null) {
            if (shouldPlay) {
                doris.player.play();
            } else {
                doris.player.pause();
            }
        }
    }

    public void init(SourceProperties sourceProperties, OverlayConfig overlayConfig, RealmConfig realmConfig) {
        // A fresh id per init means a source loaded after a switch reports as a new session to mux
        // and beacon.
        uuid = UUID.randomUUID();

        this.props = sourceProperties;
        this.realmConfig = realmConfig;
        // The PiP controller is a process-wide singleton, so the realm config of the most recent
        // init decides for every view.
        PictureInPictureController.getInstance().setEnabled(realmConfig.isPictureInPictureEnabled());

        // The view model must be assigned before createPlayerView, which passes this field to the
        // view builder.
        viewModel = DorisPlayerViewModelFactory.createViewModel(context, props, overlayConfig);
        playerView = createPlayerView(overlayConfig);

        // In audio-only mode Doris creation waits for onServiceConnected so the factory gets the
        // service, and TVX is never set up in this branch.
        if (viewModel.visibilityViewModel.isAudioOnly) { //audio only
            Intent audioIntent = new Intent(context, AudioService.class);
            // The foreground service is started only if it is not running yet; binding with
            // BIND_AUTO_CREATE then happens in both cases.
            if (!AudioService.isServiceRunning(context)) {
                Util.startForegroundService(context, audioIntent);
            }
            isAudioServiceBound = context.bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Bundle tvxConfig = OverlayConfig.getTvxConfig(overlayConfig);
            // TVX is set up only when the overlay config yields a TVX bundle, and the callback is
            // registered after the manager is initialized.
            if (tvxConfig != null) {
                tvxManager.init(getContext(), tvxConfig);
                tvxManager.setCallback(this);
            }

            initializeDoris(props, viewModel);
        }
    }

    /**
     * Turns the source properties into a Source, collects plugins, builds doris through the
     * factory and loads the source; called from init or from the service connection.
     */
    private void initializeDoris(SourceProperties sourceProperties, MainViewModel viewModel) {
        SourceBuilder sourceBuilder = new SourceBuilder();
        // A DAI source takes precedence: when both imaDai and imaCsai are present, only the DAI
        // properties are used.
        if (sourceProperties.source.imaDai != null) {
            imaDaiSrc = new RNImaDaiSource(sourceProperties.source.imaDai);
            AdTagParameters adTagParameters = AdTagParametersHelper.createAdTagParameters(getContext(), imaDaiSrc.getAdTagParametersMap());
            // Appends this view's pixel size to the custom parameters, e.g. width 1080 and height
            // 608 add "&pw=1080&ph=608"; before layout both are 0.
            adTagParameters.setCustParams(adTagParameters.getCustParams() + "&pw=" + getWidth() + "&ph=" + getHeight());
            sourceBuilder.setImaDaiProperties(new ImaDaiPropertiesBuilder()
                    .setAssetKey(imaDaiSrc.getAssetKey())
                    .setContentSourceId(imaDaiSrc.getContentSourceId())
                    .setVideoId(imaDaiSrc.getVideoId())
                    .setAuthToken(imaDaiSrc.getAuthToken())
                    .setLanguage(imaDaiSrc.getLanguage())
                    .setAdTagParameters(adTagParameters)
                    .setAdTagParametersValidFrom((long) imaDaiSrc.getStartDate())
                    .setAdTagParametersValidUntil((long) imaDaiSrc.getEndDate())
                    .build());
        } else if (sourceProperties.source.imaCsai != null) {
            sourceBuilder.setImaCsaiProperties(sourceProperties.source.imaCsai);
        }
        // The mux properties take the session uuid and the player view's surface view, so
        // playerView must be non-null at this point.
        sourceBuilder.setId(sourceProperties.metadata.id)
                .setUrl(sourceProperties.source.url)
                .setMimeType(sourceProperties.source.mimeType)
                .setYoSsaiProperties(sourceProperties.source.yossai)
                .setAmtSsaiProperties(sourceProperties.source.amtSsai)
                .setShouldPlayOffline(sourceProperties.source.shouldPlayOffline)
                .setDrmParams(sourceProperties.source.actionToken)
                .setMuxProperties(sourceProperties.source.mux, String.valueOf(uuid), null, playerView.getSurfaceView())
                .setConvivaProperties(sourceProperties.source.conviva)
                .setAudioThumbnailUrl(viewModel.metadataViewModel.thumbnailUrl)
                .setAudioTitle(viewModel.metadataViewModel.title)
                .setResumePosition(sourceProperties.source.resumePosition)
                .setPreviewBIFUrl(sourceProperties.metadata.previewUrl)
                .setLimitedSeekRange(sourceProperties.source.limitedSeekRange)
                .setExtension(sourceProperties.metadata.extension);

        // With no subtitle list, no text tracks are set on the source.
        if (sourceProperties.source.subtitles != null) {
            sourceBuilder.setTextTracks(sourceProperties.source.subtitles.toArray(new TextTrack[0]));
        }

        Source source = sourceBuilder.build();

        List<Plugin> plugins = new ArrayList<>();
        // The progress plugin is always added; the beacon plugin is added only with beacon config,
        // and the ad parameter plugin only for DAI.
        plugins.add(new JsProgressPlugin(eventEmitter, realmConfig, jsViewType));
        if (sourceProperties.source.beacon != null) {
            plugins.add(new BeaconPlugin(context,
                    sourceProperties.source.isLive,
                    sourceProperties.metadata.id,
                    uuid,
                    sourceProperties.source.beacon,
                    this));
        }
        if (imaDaiSrc != null) {
            plugins.add(new AdParameterPlugin(eventEmitter, imaDaiSrc));
        }
        // The current activity may be null here, and audioService is null for video playback.
        doris = DorisFactory.create(context.getCurrentActivity(), sourceProperties, playerView, viewModel, plugins, audioService, this);
        doris.load(source);
    }

    /**
     * Maps UI events to emitter calls; any event not listed is only logged.
     */
    @Override
    public void onViewEvent(DorisViewEvent event) {
        Log.d(TAG, "onViewEvent: " + event);

        switch (event.event) {
            case playButtonTap:
                // A play tap reports paused=false and a pause tap reports paused=true.
                eventEmitter.videoPaused(false);
                break;
            case pauseButtonTap:
                eventEmitter.videoPaused(true);
                break;
            case videoViewTap:
                eventEmitter.videoTouched(event.details.touchMotionEvent);
                break;
            case relatedVideoSelected:
                // Playlist picks and retry all go through requestNextSource, which tears the
                // current player down before asking JS for the next source.
                requestNextSource(event, JsEventType.RequestSource.playlistClick);
                break;
            case relatedVideoSelectedPrevious:
                requestNextSource(event, JsEventType.RequestSource.playlistPrevious);
                break;
            case relatedVideoSelectedNext:
                requestNextSource(event, JsEventType.RequestSource.playlistNext);
                break;
            case relatedVideoSelectedAutoNext:
                requestNextSource(event, JsEventType.RequestSource.playlistAutoplayNext);
                break;
            case retryButtonTap:
                requestNextSource(event, JsEventType.RequestSource.retryButton);
                break;
            case backButtonTap:
                eventEmitter.backPressed();
                break;
            case fullScreenOnButtonTap:
                eventEmitter.fullScreenPressed(true);
                break;
            case fullScreenOffButtonTap:
                eventEmitter.fullScreenPressed(false);
                break;
            case subtitleSelected:
                Track track = event.details.selectedTrack;
                // An empty or null language is stored and emitted as the literal "none".
                String language = TextUtils.isEmpty(track.getLanguage()) ? "none" : track.getLanguage();
                TrackPreferenceStorage.getInstance(getContext()).storePreferredSubtitleLanguage(language);
                eventEmitter.subtitleTrackChanged(language);
                break;
            case audioTrackSelected:
                track = event.details.selectedTrack;
                // The audio language is stored and emitted unchanged, even when empty.
                TrackPreferenceStorage.getInstance(getContext()).storePreferredAudioLanguage(track.getLanguage());
                eventEmitter.audioTrackChanged(track.getLanguage());
                break;
            case enterPip:
                jsViewType.setPipActive(true);
                break;
            case exitPip:
                jsViewType.setPipActive(false);
                break;
            case playlistShown:
                eventEmitter.playlistEvent(JsEventType.Playlist.playlistShown);
                break;
            case playlistHide:
                eventEmitter.playlistEvent(JsEventType.Playlist.playlistHide);
                break;
            case liveBadgeButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.liveBadge);
                break;
            case forwardLiveButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.liveForwardButton);
                break;
            case forwardButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.forwardButton);
                break;
            case rewindButtonTap:
                eventEmitter.seekEvent(JsEventType.Seek.rewindButton);
                break;
            case seekTap:
                // A negative seekBy reports rewindTap, and zero or positive reports forwardTap;
                // e.g. -10000 gives rewindTap.
                eventEmitter.seekEvent(event.details.seekBy < 0 ? JsEventType.Seek.rewindTap : JsEventType.Seek.forwardTap);
                break;
            case seekBarValueChanged:
                eventEmitter.seekEvent(JsEventType.Seek.seekbarDrag);
                break;
            case playbackQualitySettingChanged:
                PlaybackQuality playbackQuality = event.details.playbackQuality;
                eventEmitter.playbackQualityChanged(playbackQuality);
                break;
            case shareButtonTap:
                eventEmitter.sharePressed();
                break;
        }
    }

    /**
     * Forwards only playback start and end, the DRM L3 reload request and errors; all other events
     * are only logged.
     */
    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        Log.d(TAG, "onPlayerEvent: " + event);

        switch (event.event) {
            case STATE_CHANGED:
                DorisPlayerEvent.State state = event.details.state;
                switch (state) {
                    case STARTED_PLAYING:
                        eventEmitter.videoStart();
                        // The TVX overlay is attached each time playback starts.
                        startTvxOverlay();
                        break;
                    case ENDED:
                        eventEmitter.videoEnded();
                        break;
                }
                break;
            case RELOAD_WITH_DRM_L3: {
                if (doris == null) {
                    return;
                }

                // Re-prepare the current source.
                Log.i(TAG, "Reload current source with player#prepare(), id " + (props == null ? null : props.metadata.id));
                // The existing ExoPlayer is prepared again with its current media instead of
                // rebuilding doris.
                doris.player.getExoPlayer().prepare();
                break;
            }
            case ERROR:
                Exception exception = event.details.error;

                // An error event without an exception is not reported to JS.
                if (exception != null) {
                    Log.e(TAG, "Playback exception", exception);
                    eventEmitter.error("Playback exception", exception);
                }
                break;
        }
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
        Log.d(TAG, "onAdEvent: " + event);

        switch (event.event) {
            case AD_BREAK_STARTED:
                eventEmitter.adBreakStarted();
                break;
            case AD_BREAK_ENDED:
                eventEmitter.adBreakEnded();
                break;
            case AD_PAUSED:
                eventEmitter.adPaused();
                break;
            case AD_RESUMED:
                eventEmitter.adResumed();
                break;
            case AD_CLICKED:
                eventEmitter.adClicked();
                break;
            case REQUIRE_AD_TAG_PARAMETERS:
                // Ad parameters are requested from JS only for DAI, and the ad position is passed
                // along.
                if (event.details.adType == DorisAdEvent.AdType.IMA_DAI) {
                    eventEmitter.requireAdParameters(event.details.positionMs, true);
                }
                break;
            case ERROR:
                // Errors from client-side ads, VOD or live, are not reported; every other ad error
                // is reported even if its exception is null.
                boolean isCsaiError = event.details.adType == DorisAdEvent.AdType.IMA_CSAI
                        || event.details.adType == DorisAdEvent.AdType.IMA_CSAI_LIVE;
                if (!isCsaiError) {
                    Exception exception = event.details.error;
                    eventEmitter.error("Ad exception", exception);
                }
                break;
        }
    }

    /**
     * Stops playback and shows the beacon error, translated through the view model, in the player
     * UI; ignored once doris is gone.
     */
    @Override
    public void onBeaconError(BeaconError error) {
        if (doris == null) {
            return;
        }

        doris.player.stop();

        BeaconError.Info errorInfo = error.getInfo(viewModel.uiViewModel.translation);
        doris.viewController.showError(errorInfo.title, errorInfo.message);
    }

    /**
     * The overlay factory is built only when an activity is available, otherwise null is passed;
     * it reads the viewModel field, so init must set it first.
     */
    private PlayerView createPlayerView(OverlayConfig overlayConfig) {
        return DorisViewBuilder
                .build(this,
                       context.getCurrentActivity() != null
                           ? new OverlayViewFactoryImpl(
                               context.getCurrentActivity(), overlayConfig, tvxManager)
                           : null,
                       new ViewChromecastManagerImpl(getContext(), castContext),
                       viewModel);
    }

    /**
     * Completes the deferred audio-only init using the props and view model stored by init.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.AudioServiceBinder audioServiceBinder = (AudioService.AudioServiceBinder) service;
            audioService = audioServiceBinder.getService();

            initializeDoris(props, viewModel);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; doris keeps whatever service it was built with.
            audioService = null;
        }
    };

    /**
     * Host lifecycle callbacks are received only while the view is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        context.addLifecycleEventListener(this);
    }

    /**
     * Detaching pauses playback but releases nothing; release happens in onHostDestroy or
     * onDropViewInstance.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context.removeLifecycleEventListener(this);
        if (doris != null) {
            doris.player.pause();
        }
    }

    /**
     * Clears the backgrounded flag before restarting doris and resuming TVX.
     */
    @Override
    public void onHostResume() {
        jsViewType.setAppBackgrounded(false);
        if (doris != null) {
            doris.onStart();
        }

        tvxManager.onResume();
    }

    /**
     * Marks the app backgrounded, stops doris and pauses TVX.
     */
    @Override
    public void onHostPause() {
        jsViewType.setAppBackgrounded(true);
        if (doris != null) {
            doris.onStop();
        }

        tvxManager.onPause();
    }

    /**
     * Both this and onDropViewInstance release doris, the audio binding and TVX, but this one
     * clears the TVX callback before destroying the manager.
     */
    @Override
    public void onHostDestroy() {
        if (doris != null) {
            doris.onDestroy();
        }
        unBindAudioService();

        tvxManager.setCallback(null);
        tvxManager.onDestroy();
    }

    public void onDropViewInstance() {
        if (doris != null) {
            doris.onDestroy();
        }
        tvxManager.onDestroy();
        tvxManager.setCallback(null);
        unBindAudioService();
    }

    private void unBindAudioService() {
        if (isAudioServiceBound) {
            context.unbindService(serviceConnection);
            isAudioServiceBound = false;
        }
    }

    /**
     * The view is cleared before the request is emitted, so the old player stops before JS answers
     * with a new source.
     */
    private void requestNextSource(DorisViewEvent event, JsEventType.RequestSource requestSource) {
        clearPlayerView();
        eventEmitter.requestPlayNextSource(
                event.details.id,
                event.details.type,
                requestSource);
    }

    private void clearPlayerView() {
        // Resetting the URL lets the same source be loaded again after the switch.
        currentSrcUrl = null;
        //tear down current doris
        tvxManager.onDestroy();
        if (doris != null) {
            doris.onDestroy();
            doris = null;
        }

        // The surface is hidden and all child views removed; with playerView null, init must run
        // before anything uses the view again.
        playerView.getSurfaceView().setVisibility(GONE);
        removeAllViews();
        playerView = null;
    }

    /**
     * Does nothing when the overlay has no TVX content view.
     */
    private void startTvxOverlay() {
        TvxOverlayView tvxOverlayView = getTvxOverlayView();
        if (tvxOverlayView == null) return;

        tvxManager.attachPlayer(
                context.getCurrentActivity(),
                tvxOverlayView.getTvxView(),
                doris.player);
    }

    /**
     * Returns the first TvxOverlayView among the overlay's content views, or null when there is no
     * overlay or no such view.
     */
    private TvxOverlayView getTvxOverlayView() {
        BaseOverlay overlayView = playerView.getOverlayView();
        if (overlayView == null) return null;

        for (IOverlayContentView v : overlayView.getContentViews()) {
            if (v instanceof TvxOverlayView) {
                return (TvxOverlayView) v;
            }
        }
        return null;
    }

    public void commandSeekToNow() {
        if (doris == null) return;
        doris.player.seekToDefaultPosition();
    }

    public void commandSeekToTimestamp(String timestamp) {
        if (doris == null) return;

        // A parse result of -1 means the timestamp could not be read, so no seek happens.
        long t = DateUtils.parseTimestamp(getContext(), timestamp);
        if (t == -1) return;

        long windowStartTime = doris.player.getWindowStartTime();
        if (windowStartTime == C.TIME_UNSET) return;

        // Converts the timestamp to an offset in the window, e.g. 1,000,060,000 minus a window
        // start of 1,000,000,000 gives 60,000, which is used only if it is not beyond the
        // duration.
        t -= windowStartTime;
        // Ignore timestamps outside the current window.
        if (t <= 0 || t > doris.player.getDuration()) return;

        doris.player.seekTo(t);
    }

    public void commandSeekToPosition(long positionMs) {
        if (doris == null) return;
        // The position is passed through without any range check.
        doris.player.seekTo(positionMs);
    }

    @Override
    public void onTvxFullScreenPressed(boolean isFullScreen) {
        // The TVX manager reports the current state, so the inverse is sent: a press while full
        // screen asks for full screen off.
        eventEmitter.fullScreenPressed(!isFullScreen);
    }

    @Override
    public void onTvxClosePressed() {
        eventEmitter.backPressed();
    }

    @Override
    public void onTvxRequestHighlight(String channelId) {
        // Requests a live highlight URL for the channel and passes the TVX manager's
        // switchToHighlight as the callback for the result.
        playbackUrlPlugin.requestHighlightUrl(channelId, "LIVE", tvxManager::switchToHighlight);
    }

    @Override
    public void onTvxRequestMatch(String programId) {
        // Builds a playlist-style selection event so TVX match requests take the same
        // teardown-and-request path, tagged as coming from tvxray.
        DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.relatedVideoSelected);
        event.details.id = programId;
        event.details.type = "LIVE";
        requestNextSource(event, JsEventType.RequestSource.tvxray);
    }

    public void commandLimitSeekableRange(LimitedSeekRange limitedSeekRange) {
        if (doris == null) return;
        ((ExoDoris) doris.player).limitSeekRange(limitedSeekRange);
    }

    public void commandReplaceAdTagParameters(Map<String, Object> newIdaiParams) {
        // Applies only while a DAI source is active.
        if (doris == null || newIdaiParams == null || imaDaiSrc == null) {
            return;
        }

        RNImaDaiSource newIdaiSrc = new RNImaDaiSource(newIdaiParams);
        boolean isAdValid = imaDaiSrc.getStartDate() == newIdaiSrc.getStartDate()
                && imaDaiSrc.getEndDate() == newIdaiSrc.getEndDate();

        // If the new start and end dates match the current ones, nothing is replaced; only a
        // changed validity window triggers replacement.
        if (isAdValid) return;

        Map<String, Object> params = newIdaiSrc.getAdTagParametersMap();
        long startDate = (long) newIdaiSrc.getStartDate();
        long endDate = (long) newIdaiSrc.getEndDate();

        AdTagParameters adTagParameters = AdTagParametersHelper.createAdTagParameters(
                getContext(), params);
        // Same size suffix as in initializeDoris, using the view's current width and height.
        adTagParameters.setCustParams(adTagParameters.getCustParams() + "&pw=" + getWidth() + "&ph=" + getHeight());

        // The stored DAI source is updated before the player, so later comparisons use the new
        // dates.
        imaDaiSrc.replaceAdTagParameters(params, startDate, endDate);
        doris.player.replaceAdTagParameters(adTagParameters, startDate, endDate);
    }
}
