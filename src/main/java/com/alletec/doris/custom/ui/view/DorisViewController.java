/*
 * Bridges a PlayerView and a DorisOutput in both directions. UI callbacks from the view's
 * components and plugins become ViewStateManager mutations and DorisViewEvent objects sent to the
 * output. Taps, scrubbing, gestures, the playlist and the settings dialog all take this path. In
 * the other direction, the DorisViewInput overrides push player state into view components and
 * into the shared MainViewModel. Those overrides cover playback, position, tracks, ads, errors and
 * picture-in-picture. Flags on the view model decide several branches: isLandscape, videoType,
 * isInPictureInPictureMode and isAdPlaying. The constructor must run first to register every
 * output and the cast listener, and onDestroy undoes the listener and the plugin timers.
 */
package com.alletec.doris.custom.ui.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.text.Cue;

import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.chromecast.ChromecastRouteDialog;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.bottombar.base.IScreenControlsComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.base.ITimeBarComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.IDelayedLoadControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.IPlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.IRestartControlsComponent;
import com.alletec.doris.custom.ui.view.components.error.base.IErrorOverlayComponent;
import com.alletec.doris.custom.ui.view.components.externaloverlay.base.IExternalOverlayComponent;
import com.alletec.doris.custom.ui.view.components.marker.base.ISkipMarkerComponent;
import com.alletec.doris.custom.ui.view.components.nerdstats.base.INerdStatsComponent;
import com.alletec.doris.custom.ui.view.components.playlist.base.IPlaylistComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.ICloseButtonComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.ITopBarComponent;
import com.alletec.doris.custom.ui.view.plugin.gesture.ViewGestureManager;
import com.alletec.doris.custom.ui.view.plugin.nerdstats.ViewNerdStatsManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewTimerManager;
import com.alletec.doris.custom.ui.view.settings.SettingsDialog;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.utils.LiveEdgeUtils;
import com.alletec.doris.custom.utils.StringUtils;
import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.util.LiveEdgeHolder;
import com.alletec.doris.util.TrackUtils;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.List;

/**
 * Implements CastStateListener so the top bar's Chromecast button keeps following device
 * availability after the constructor has read the initial cast state.
 */
public class DorisViewController extends DorisViewInput implements CastStateListener {

    private static final String TAG = DorisViewController.class.getName();

    private final Context context;
    /**
     * Read for the current item's id, the live flag and resume settings; its initial subtitle and
     * audio track preferences are also cleared here once applied, so this object is mutated by the
     * controller.
     */
    private final SourceProperties props;

    private final PlayerView view;

    private final DorisOutput output;

    /**
     * Filled by onTimelineReady and queried on every live position update to decide whether
     * playback sits on the live edge.
     */
    private final LiveEdgeHolder liveEdgeHolder;

    /**
     * A single dialog instance reused for every Chromecast button tap and dismissed when entering
     * picture-in-picture.
     */
    private final ChromecastRouteDialog chromecastRouteDialog;

    /**
     * Not final because each handled rotation replaces it with a freshly built dialog;
     * updatePosition still null-checks it before use.
     */
    private SettingsDialog settingsDialog;

    /**
     * The settings dialog is built before any output is registered, and the field is still null at
     * that point, so createSettingsDialog has nothing to tear down. The closing prepare mutation
     * runs only after all component and plugin outputs and the cast listener are set up.
     */
    public DorisViewController(Context context, SourceProperties props, PlayerView view, DorisOutput output, MainViewModel viewModel) {
        super(viewModel);
        this.context = context;
        this.props = props;

        this.view = view;

        this.output = output;

        this.liveEdgeHolder = new LiveEdgeHolder();

        this.chromecastRouteDialog = new ChromecastRouteDialog();

        this.settingsDialog = createSettingsDialog();

        // Main playback controls: every button tap first marks tapOnControl on the state manager
        // and then reports the matching event to the output.
        view.components.controls.setOutput(new IPlaybackControlsComponent.Output() {
            @Override
            public void onPlay() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.playButtonTap));
            }

            @Override
            public void onPause() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.pauseButtonTap));
            }

            @Override
            public void onSeekStarted() {
                // Button seeking uses the fastSeeking states, which updatePosition checks so the
                // playback position does not overwrite the time bar while the seek text is shown.
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.fastSeekingStarted);
            }

            @Override
            public void onSeekTimeChanged(long progressInMs, long seekBy) {
                view.components.controls.showSeekText(progressInMs);
                view.components.timeBar.updateRelativePosition(seekBy);
                // The direction comes from the sign of seekBy: 10000 gives forwardButtonTap,
                // -10000 gives rewindButtonTap, and 0 falls to rewindButtonTap because only values
                // above zero count as forward.
                DorisViewEvent event = DorisViewEvent.of(seekBy > 0 ?
                        DorisViewEvent.Event.forwardButtonTap :
                        DorisViewEvent.Event.rewindButtonTap);
                event.details.seekBy = seekBy;
                output.onViewEvent(event);
            }

            @Override
            public void onSeekEnded(long progressInMs) {
                view.components.controls.hideSeekText();
                view.components.timeBar.hidePositionAboveSeekThumb();
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.fastSeekingEnded);
            }

            @Override
            public void onGoToLive() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.forwardLiveButtonTap));
            }
        });
        // Ad controls reuse the playback controls output type, but only play and pause are
        // overridden here and they send the same events as the main controls.
        view.components.adControls.setOutput(new IPlaybackControlsComponent.Output() {
            @Override
            public void onPlay() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.playButtonTap));
            }

            @Override
            public void onPause() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.pauseButtonTap));
            }
        });
        view.components.error.setOutput(new IErrorOverlayComponent.Output() {
            @Override
            public void onRetry() {
                // Retrying puts the view back into the prepare state, the same state the
                // constructor ends in.
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.prepare);
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.retryButtonTap);
                {
                    event.details.id = props.metadata.id;
                    // The type is derived from the source's live flag, so a live source reports
                    // "LIVE" and anything else reports "VOD".
                    event.details.type = props.source.isLive ? "LIVE" : "VOD";
                }
                output.onViewEvent(event);
            }

            @Override
            public void onErrorMsgLongClick() {
                // A long press copies the parsed text of the stored player error to the clipboard
                // under the label "ErrMsg"; when no error is stored nothing is copied.
                Exception exception = viewModel.settingsViewModel.getPlayerError();
                if (exception != null) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("ErrMsg", StringUtils.parseInformation(exception));
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
        view.components.topBar.setOutput(new ITopBarComponent.Output() {
            @Override
            public void onSettings() {
                // Reads the field at tap time, so after a rotation the freshly created dialog is
                // the one shown.
                settingsDialog.show();
            }

            @Override
            public void onExternalOverlay() {
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.externalOverlayButtonTap));
                // Defaults to landscape: true when there is no overlay view, or when it exists and
                // should dismiss on rotation. It is false only when an overlay view exists and
                // reports that it should not dismiss on rotation, which picks
                // externalOverlayShown.
                boolean requestOrientationLandscape = !(view.getOverlayView() != null && !view.getOverlayView().shouldDismissOnRotation());
                view.plugins.viewStateManager.mutate(requestOrientationLandscape ? ViewStateManager.StateChangingEvent.externalLandscapeOverlayShown : ViewStateManager.StateChangingEvent.externalOverlayShown);
                // The root view stops intercepting touches while the external overlay is open; the
                // overlay's onClose turns interception back on.
                view.rootView.disableInterceptingTouchEvents(true);
            }

            @Override
            public void onChromecast() {
                view.components.topBar.showChromecastDialog(chromecastRouteDialog);
            }

            @Override
            public void onShare() {
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.shareButtonTap);
                output.onViewEvent(event);
            }
        });
        view.components.externalOverlay.setOutput(new IExternalOverlayComponent.Output() {
            @Override
            public void onClose(boolean requestOrientationLandscape) {
                // Only the landscape case sends a dismissed mutation, while touch interception is
                // restored in both cases.
                if (requestOrientationLandscape) {
                    view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.externalLandscapeOverlayDismissed);
                }
                view.rootView.disableInterceptingTouchEvents(false);
            }
        });
        view.components.close.setOutput(new ICloseButtonComponent.Output() {
            @Override
            public void onClose() {
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.backButtonTap));
            }
        });
        view.components.timeBar.setOutput(new ITimeBarComponent.Output() {
            @Override
            public void onScrubStart() {
                // Scrubbing the time bar uses the seeking states, kept apart from the fastSeeking
                // states used by buttons and gestures.
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.seekingStarted);
            }

            @Override
            public void onScrubMove(long progressInMs) {
                // Each move asks the output for a preview frame at the thumb position; the image
                // comes back through showPreviewImage.
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.requestPreviewImage);
                event.details.position = progressInMs;
                output.onViewEvent(event);
            }

            @Override
            public void onScrubStop(long progressInMs) {
                view.components.controls.hideSeekText();
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.seekingEnded);
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.seekBarValueChanged);
                event.details.position = progressInMs;
                output.onViewEvent(event);
            }

            @Override
            public void onGoToLive() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.liveBadgeButtonTap));
            }

            @Override
            public void onSnappedToAnnotation(Annotation annotation) {
                view.components.timeBar.showAnnotation(annotation);
            }
        });
        view.components.delayedLoadControls.setOutput(new IDelayedLoadControlsComponent.Output() {
            @Override
            public void onResume() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.resumeButtonTap));
            }

            @Override
            public void onRestart() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.restartButtonTap));
            }
        });
        view.components.restartControls.setOutput(new IRestartControlsComponent.Output() {
            @Override
            public void onRestart() {
                // Unlike the other controls, restarting from the restart overlay hides the UI
                // instead of marking a control tap.
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.hideUi);
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.restartButtonTap));
            }

            @Override
            public void onPreviousPlaylistItemSelected(PlaylistItem item) {
                // The playlist is collapsed before the selection is reported, which also applies
                // to the next-item handler below.
                view.components.playlist.collapse();

                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.relatedVideoSelectedPrevious);
                event.details.id = item.getId();
                event.details.type = item.getType();
                output.onViewEvent(event);
            }

            @Override
            public void onNextPlaylistItemSelected(PlaylistItem item, boolean autoSelected) {
                view.components.playlist.collapse();

                // autoSelected picks relatedVideoSelectedAutoNext; a user choice gives
                // relatedVideoSelectedNext. Both carry the item's id and type.
                DorisViewEvent event = DorisViewEvent.of(autoSelected ? DorisViewEvent.Event.relatedVideoSelectedAutoNext
                        : DorisViewEvent.Event.relatedVideoSelectedNext);
                event.details.id = item.getId();
                event.details.type = item.getType();
                output.onViewEvent(event);
            }
        });
        view.components.screenControls.setOutput(new IScreenControlsComponent.Output() {
            @Override
            public void onFullScreen() {
                // isLandscape holds the last orientation applied by the config change handler:
                // landscape asks to leave full screen, portrait asks to enter it.
                if (viewModel.visibilityViewModel.isLandscape) {
                    output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.fullScreenOffButtonTap));
                } else {
                    output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.fullScreenOnButtonTap));
                }
            }
        });
        // Gesture handling on the video surface: taps, pinches and seek gestures.
        view.plugins.gestureManager.setOutput(new ViewGestureManager.Output() {
            @Override
            public void onTap(MotionEvent e) {
                // A tap starts user interaction on the state manager and forwards the raw
                // MotionEvent in the event details.
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.userInteractionBegan);
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.videoViewTap);
                event.details.touchMotionEvent = e;
                output.onViewEvent(event);
            }

            @Override
            public void onPinchIn() {
                // Pinching in zooms out and pinching out zooms in.
                view.zoomOut();
            }

            @Override
            public void onPinchOut() {
                view.zoomIn();
            }

            @Override
            public void onSeekStarted() {
                // Gesture seeking is ignored for LIVE video, while the control buttons above have
                // no such check. Forward seek gestures are also toggled off at the live edge by
                // updatePosition.
                if (viewModel.visibilityViewModel.videoType == VideoType.LIVE)
                    return;
                // Two mutations in order: the tap shows the controls as a control tap, then the
                // fast seeking state begins.
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.tapOnControl);
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.fastSeekingStarted);
            }

            @Override
            public void onSeekTimeChanged(long progressInMs, long seekBy) {
                if (viewModel.visibilityViewModel.videoType == VideoType.LIVE)
                    return;
                view.components.controls.showSeekText(progressInMs);
                view.components.timeBar.updateRelativePosition(seekBy);
                // Gesture seeks report seekTap instead of the forward or rewind button events,
                // whatever the direction of seekBy.
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.seekTap);
                event.details.seekBy = seekBy;
                output.onViewEvent(event);
            }

            @Override
            public void onSeekEnded(long progressInMs) {
                if (viewModel.visibilityViewModel.videoType == VideoType.LIVE)
                    return;
                view.components.controls.hideSeekText();
                view.components.timeBar.hidePositionAboveSeekThumb();
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.fastSeekingEnded);
            }
        });
        view.components.nerdStats.setOutput(new INerdStatsComponent.Output() {
            @Override
            public void onClose() {
                // Closing the nerd stats panel hides the UI; the stats manager keeps running until
                // the settings toggle stops it or the host is destroyed.
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.hideUi);
            }
        });
        view.components.playlist.setOutput(new IPlaylistComponent.Output() {
            @Override
            public void onInteraction() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.playlistDragged);
            }

            @Override
            public void onCollapsed() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.playlistCollapsed);
            }

            @Override
            public void onSlide(float slideOffset, int direction) {
                // The appearance manager gets every slide offset, but events fire only at the
                // ends: 0 reports playlistHide, 1 reports playlistShown, and 0.5 sends nothing.
                view.plugins.appearanceManager.onPlaylistSlide(slideOffset, direction);

                if (slideOffset == 0) {
                    output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.playlistHide));
                } else if (slideOffset == 1) {
                    output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.playlistShown));
                }
            }

            @Override
            public void onPlaylistItemSelected(PlaylistItem item) {
                view.components.playlist.collapse();
                // Picking the item that is already playing, compared by id with the current
                // metadata, only collapses the playlist and reports nothing.
                if (props.metadata.id.equals(item.getId())) {
                    return;
                }
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.relatedVideoSelected);
                event.details.id = item.getId();
                event.details.type = item.getType();
                output.onViewEvent(event);
            }
        });
        view.components.skipMarker.setOutput(new ISkipMarkerComponent.Output() {
            @Override
            public void onSkipMarkerTap(long nextSegmentStartMillis) {
                // Skipping a marker is sent as an ordinary seek-bar change to the next segment's
                // start, exactly like the end of a scrub.
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.seekBarValueChanged);
                event.details.position = nextSegmentStartMillis;
                output.onViewEvent(event);
            }
        });
        // Configuration changes during picture-in-picture are ignored entirely, so isLandscape and
        // the settings dialog keep their pre-PiP values. Otherwise the dialog is rebuilt first,
        // then the orientation flag, the appearance and the state are updated.
        view.plugins.viewConfigChangePlugin.setOutput(isLandscape -> {
            if (viewModel.visibilityViewModel.isInPictureInPictureMode) {
                return;
            }
            settingsDialog = createSettingsDialog();
            viewModel.visibilityViewModel.isLandscape = isLandscape;
            view.plugins.appearanceManager.onRotation(isLandscape);
            view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.rotation);
        });
        // When the inactivity timer fires, user interaction ends on the state manager.
        view.plugins.viewTimerManager.setOutput(new ViewTimerManager.Output() {
            @Override
            public void onUserInteractionTimeout() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.userInteractionEnd);
            }
        });
        view.plugins.viewNerdStatsManager.setOutput(new ViewNerdStatsManager.Output() {
            @Override
            public void onRequestNerdStats() {
                // A stats request is forwarded to the output; the result returns through
                // updatePlaybackStats.
                output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.requestNerdStats));
            }
        });

        // The listener is registered before the initial state is read. The button is shown for
        // every cast state other than NO_DEVICES_AVAILABLE, the same rule onCastStateChanged
        // applies later.
        view.plugins.viewChromecastManager.addCastStateListener(this);
        int castState = view.plugins.viewChromecastManager.getInitialCastState();
        view.components.topBar.showChromecastButton(castState != CastState.NO_DEVICES_AVAILABLE);

        view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.prepare);
    }

    /**
     * Any existing dialog has its output cleared and is dismissed, then the field is nulled. The
     * new dialog is returned, not stored, so callers must assign it to the field.
     */
    private SettingsDialog createSettingsDialog() {
        if (settingsDialog != null) {
            settingsDialog.clearOutput();
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        return SettingsDialog.create(view.getContext(), viewModel, new SettingsDialog.Output() {
            @Override
            public void onShown() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.settingsShown);
            }

            @Override
            public void onDismissed() {
                view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.settingsDismissed);
            }

            @Override
            public void onPlaybackSpeedChanged(float speed) {
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.playbackRateChanged);
                event.details.playbackSpeed = speed;
                output.onViewEvent(event);
            }

            @Override
            public void onSubtitleTrackSelected(Track selectedTrack) {
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.subtitleSelected);
                event.details.selectedTrack = selectedTrack;
                output.onViewEvent(event);
            }

            @Override
            public void onAudioTrackSelected(Track selectedTrack) {
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.audioTrackSelected);
                event.details.selectedTrack = selectedTrack;
                output.onViewEvent(event);
            }

            @Override
            public void onNerdStatsEnabled(boolean enabled) {
                // Turning nerd stats on starts the polling manager and shows the panel; turning it
                // off stops both.
                if (enabled) {
                    view.plugins.viewNerdStatsManager.start();
                    view.components.nerdStats.show();
                } else {
                    view.plugins.viewNerdStatsManager.stop();
                    view.components.nerdStats.hide();
                }
            }

            @Override
            public void onPlaybackQualityChanged(PlaybackQuality playbackQuality) {
                // The chosen quality is stored in the settings view model before the change is
                // reported to the output.
                viewModel.settingsViewModel.setPlaybackQuality(playbackQuality);

                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.playbackQualitySettingChanged);
                event.details.playbackQuality = playbackQuality;
                output.onViewEvent(event);
            }
        });
    }

    @Override
    public void showPlaying() {
        view.components.controls.showPlaying();
    }

    @Override
    public void showPaused() {
        view.components.controls.showPaused();
    }

    /**
     * Loading is shown on both the controls and the loading component; hideLoading reverses both.
     */
    @Override
    public void showLoading() {
        view.components.controls.setLoading(true);
        view.components.loading.show();
    }

    @Override
    public void hideLoading() {
        view.components.controls.setLoading(false);
        view.components.loading.hide();
    }

    @Override
    public void showPrepared() {
        // Resuming with the overlay enabled enters delayLoad and sends nothing. Resuming with the
        // overlay disabled enters tapOnControl and immediately sends resumeButtonTap. When there
        // is nothing to resume, it enters tapOnControl only.
        view.plugins.viewStateManager.mutate(props.hasToResume() && props.source.shouldShowResumeOverlay
                ? ViewStateManager.StateChangingEvent.delayLoad
                : ViewStateManager.StateChangingEvent.tapOnControl);

        // auto resume when no resume overlay is shown
        if (props.hasToResume() && !props.source.shouldShowResumeOverlay) {
            output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.resumeButtonTap));
        }
    }

    @Override
    public void showRestart() {
        // The playlist is collapsed before entering the restart state.
        view.components.playlist.collapse();
        view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.restart);
    }

    @Override
    public void updatePictureInPictureMode(boolean isInPictureInPictureMode) {
        // Both dialogs are closed on entering picture-in-picture. dismissAllowingStateLoss lets
        // the route dialog fragment close even when the activity state has already been saved.
        if (isInPictureInPictureMode) {
            settingsDialog.dismiss();
            chromecastRouteDialog.dismissAllowingStateLoss();
        }

        view.plugins.viewStateManager.mutate(isInPictureInPictureMode ? ViewStateManager.StateChangingEvent.enterPictureInPicture
                : ViewStateManager.StateChangingEvent.exitPictureInPicture);

        // The state change is applied before the host is told about the PiP transition.
        output.onViewEvent(DorisViewEvent.of(isInPictureInPictureMode ? DorisViewEvent.Event.enterPip
                : DorisViewEvent.Event.exitPip));
    }

    @Override
    public void updatePosition(long positionInMs, long durationInMs, long bufferedPositionInMs) {
        // While scrubbing or fast seeking, the time bar is not updated, so the user's thumb
        // position is not overwritten by playback progress.
        if (!view.plugins.viewStateManager.getCurrentState().isOneOf(ViewStateManager.State.seeking, ViewStateManager.State.fastSeeking))
            view.components.timeBar.updatePosition(positionInMs, bufferedPositionInMs, durationInMs);
        if (viewModel.visibilityViewModel.videoType.isLive()) {
            // For live content the live-edge result drives several controls at once. At the edge,
            // the forward button and forward seek gesture are disabled, and the time bar and
            // now-playing component are marked as live.
            boolean isOnLiveEdge = liveEdgeHolder.isOnLiveEdge(positionInMs, bufferedPositionInMs);
            view.components.controls.enableForwardButton(!isOnLiveEdge);
            view.components.timeBar.setIsOnLiveEdge(isOnLiveEdge);
            view.components.nowPlaying.setIsOnLiveEdge(isOnLiveEdge);
            view.plugins.gestureManager.enableForwardSeekGestureDetection(!isOnLiveEdge);
            // The DVR-start flag is computed from the position alone by LiveEdgeUtils, separately
            // from the live-edge holder.
            if (settingsDialog != null) {
                settingsDialog.setIsOnLiveEdge(isOnLiveEdge);
                settingsDialog.setIsOnDvrStart(LiveEdgeUtils.isOnDvrStart(positionInMs));
            }
        }

        // The skip marker receives every position update, live or not.
        view.components.skipMarker.updatePosition(positionInMs, bufferedPositionInMs);
    }

    @Override
    public void updateAspectRatio(float aspectRatio) {
        view.setAspectRatio(aspectRatio);
    }

    @Override
    public void updateTracks(List<Track> tracks) {

        // The initial subtitle preference is cleared only after a matching track is found. If a
        // track list lacks it, the preference is kept and retried on the next updateTracks call.
        if (props.source.initialSubtitleTrack != null) {
            Track matchingTrack = TrackUtils.selectMatchingSubtitleTrack(tracks, props.source.initialSubtitleTrack);
            if (matchingTrack != null) {
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.subtitleSelected);
                event.details.selectedTrack = matchingTrack;
                output.onViewEvent(event);
                props.source.initialSubtitleTrack = null;
            }
        }

        if (props.source.initialAudioTrack != null) {
            Track matchingTrack = TrackUtils.selectMatchingAudioTrack(tracks, props.source.initialAudioTrack);
            if (matchingTrack != null) {
                DorisViewEvent event = DorisViewEvent.of(DorisViewEvent.Event.audioTrackSelected);
                event.details.selectedTrack = matchingTrack;
                output.onViewEvent(event);
            }
            // The initial audio preference is cleared after the first attempt whether or not it
            // matched. A list without the preferred language drops it with no event sent.
            props.source.initialAudioTrack = null;
        }

        // The full track list goes to the settings view model after any initial selections have
        // been reported.
        viewModel.settingsViewModel.setTracks(tracks);
    }

    @Override
    public void updateTrackSelectChanged(List<Track> selectedTracks) {
        // A null or empty list sends nothing. Otherwise each track sends one event: audio tracks
        // give audioTrackSelected and every other track gives subtitleSelected.
        if (selectedTracks != null && !selectedTracks.isEmpty()) {
            for (Track track : selectedTracks) {
                DorisViewEvent event = DorisViewEvent.of(track.isAudio() ? DorisViewEvent.Event.audioTrackSelected
                        : DorisViewEvent.Event.subtitleSelected);
                event.details.selectedTrack = track;
                output.onViewEvent(event);
            }
        }
    }

    @Override
    public void updateProgramInfo(ProgramInfo programInfo) {
        // Program fields are copied into the metadata view model before the now-playing component
        // is asked to refresh.
        viewModel.metadataViewModel.title = programInfo.getTitle();
        viewModel.metadataViewModel.startDate = programInfo.getStartDate();
        viewModel.metadataViewModel.endDate = programInfo.getEndDate();
        viewModel.metadataViewModel.channelLogoUrl = programInfo.getChannelLogoUrl();

        view.components.nowPlaying.updateProgramInfo();
    }

    @Override
    public void updateControls(boolean hasControls) {
        // Only stored in the visibility view model; nothing is redrawn here.
        viewModel.visibilityViewModel.hasControls = hasControls;
    }

    @Override
    public void showCues(List<Cue> cues) {
        view.showCues(cues);
    }

    @Override
    public void showGenericError() {
        view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.error);
        // The generic error shows the translated errorLoadingVideo string, while showError takes
        // two caller-supplied columns.
        view.components.error.showError(viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.errorLoadingVideo));
    }

    @Override
    public void showError(String errorColumn1, String errorColumn2) {
        view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.error);
        view.components.error.showError(errorColumn1, errorColumn2);
    }

    @Override
    public void showPreviewImage(Bitmap image, long previewMillis) {
        view.components.timeBar.showPreview(image, previewMillis);
    }

    @Override
    public void updatePlaybackStats(PlaybackStats stats) {
        view.components.nerdStats.updateStats(stats);
    }

    @Override
    public void openShutter() {
        // INVISIBLE hides the shutter but keeps its layout space, unlike GONE.
        view.getShutterView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTimelineReady(long fixedWindowStartMillis, long windowDurationMillis) {
        // The window start and duration feed the live-edge holder that updatePosition queries.
        liveEdgeHolder.onTimelineReady(fixedWindowStartMillis, windowDurationMillis);
    }

    @Override
    public void onAdBreakStarted() {
        // The ad flag is set before the adStarted mutation and cleared before adEnded.
        viewModel.visibilityViewModel.isAdPlaying = true;
        view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.adStarted);
    }

    @Override
    public void onAdBreakEnded() {
        viewModel.visibilityViewModel.isAdPlaying = false;
        view.plugins.viewStateManager.mutate(ViewStateManager.StateChangingEvent.adEnded);
    }

    @Override
    public void onAdResume() {
        view.components.adControls.showPlaying();
    }

    @Override
    public void onAdPause() {
        view.components.adControls.showPaused();
    }

    @Override
    public void onAdMarkersChanged(long[] adGroupTimesMillis, boolean[] playedAdGroups) {
        // Ad group times and their played flags are passed to the time bar unchanged, paired by
        // index.
        view.components.timeBar.updateAdMarkers(adGroupTimesMillis, playedAdGroups);
    }

    @Override
    public void onCastStateChanged(int castState) {
        view.components.topBar.showChromecastButton(castState != CastState.NO_DEVICES_AVAILABLE);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onStart() {
        output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.hostStarted));
    }

    @Override
    public void onStop() {
        output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.hostStopped));
    }

    /**
     * The cast listener is removed and both plugin timers are stopped before the host is told the
     * view is destroyed.
     */
    @Override
    public void onDestroy() {
        view.plugins.viewChromecastManager.removeCastStateListener(this);
        view.plugins.viewTimerManager.stop();
        view.plugins.viewNerdStatsManager.stop();
        output.onViewEvent(DorisViewEvent.of(DorisViewEvent.Event.hostDestroyed));
    }

}
