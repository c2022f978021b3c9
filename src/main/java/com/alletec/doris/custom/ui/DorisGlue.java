/*
 * Routes events between player, UI and host: onViewEvent turns UI actions into player calls,
 * onPlayerEvent and onAdEvent turn player and ad events into view updates, and each handler then
 * passes the same event on to the host output. The three collaborators are plain fields filled by
 * setters, so each handler checks for null and skips only its own part; the host output still gets
 * events when the player or the view is missing. Player state is read back from the player only
 * for the video type and the playWhenReady flag.
 */
package com.alletec.doris.custom.ui;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.custom.ui.view.DorisOutput;
import com.alletec.doris.custom.ui.view.DorisViewEvent;
import com.alletec.doris.custom.ui.view.DorisViewInput;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;

/**
 * Joins the player and the player UI: UI events drive the player, player and ad events drive the UI,
 * and every event goes on to the host output. Output, view and player are set after construction,
 * so each of them may still be null.
 */
public class DorisGlue implements DorisOutput, DorisPlayerOutput {

    private DorisOutput output;
    private DorisViewInput view;
    private DorisPlayer player;

    public void setOutput(DorisOutput output) {
        this.output = output;
    }

    public void setView(DorisViewInput view) {
        this.view = view;
    }

    public void setPlayer(DorisPlayer player) {
        this.player = player;
    }

    @Override
    public void onViewEvent(DorisViewEvent event) {
        // Without a player the UI action is dropped, but the event still reaches the host output
        // below.
        if (player != null) {
            DorisViewEvent.Details details = event.details;
            switch (event.event) {
                case playButtonTap:
                case resumeButtonTap:
                    player.play();
                    break;
                case pauseButtonTap:
                    player.pause();
                    break;
                case forwardButtonTap:
                // All three taps share one relative seek; the distance comes from details.seekBy.
                case rewindButtonTap:
                case seekTap:
                    player.seekBy(details.seekBy);
                    break;
                case seekBarValueChanged:
                    player.seekTo(details.position);
                    break;
                // Both buttons return the player to its default position.
                case liveBadgeButtonTap:
                case forwardLiveButtonTap:
                    player.seekToDefaultPosition();
                    break;
                // Seeking to 0 before play restarts from the beginning, including after the ended
                // state, where the view shows the restart button.
                case restartButtonTap:
                    player.seekTo(0);
                    player.play();
                    break;
                case requestPreviewImage:
                    if (view != null) {
                        // The position goes back with the image, so the view receives both in one
                        // call.
                        view.showPreviewImage(player.requestPreviewImage(details.position), details.position);
                    }
                    break;
                case requestNerdStats:
                    if (view != null) {
                        view.updatePlaybackStats(player.requestPlaybackStats());
                    }
                    break;
                case playbackRateChanged:
                    player.setPlaybackSpeed(details.playbackSpeed);
                    break;
                case subtitleSelected:
                case audioTrackSelected:
                    // Subtitle and audio choices share one path; an event without a track is
                    // ignored.
                    if (details.selectedTrack != null) {
                        player.selectTrack(details.selectedTrack);
                    }
                    break;
                case playbackQualitySettingChanged:
                    if (details.playbackQuality != null) {
                        player.setPlaybackQuality(details.playbackQuality);
                    }
                    break;
                // Host start and stop switch the media session on and off.
                case hostStarted:
                    player.activateMediaSession();
                    break;
                case hostStopped:
                    player.deactivateMediaSession();
                    break;
                // Other events, such as back, share, fullscreen, picture-in-picture and playlist
                // events, only reach the host output.
                default:
                    break;
            }
        }
        // The host sees the event after the player has acted on it.
        if (output != null) {
            output.onViewEvent(event);
        }
    }

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        // View updates need a view; without one the event only goes to the output.
        if (view != null) {
            DorisPlayerEvent.Details details = event.details;
            switch (event.event) {
                case STATE_CHANGED:
                    onStateChanged(details.state);
                    break;
                case VIDEO_TYPE_CHANGED:
                    updateVideoType();
                    break;
                case POSITION_CHANGED:
                    view.updatePosition(details.currentPosition, details.duration, details.bufferedPosition);
                    break;
                case ASPECT_RATIO_CHANGED:
                    view.updateAspectRatio(details.aspectRatio);
                    break;
                case TRACK_INFO_CHANGED:
                    view.updateTracks(details.tracks);
                    break;
                case TRACK_SELECT_CHANGED:
                    view.updateTrackSelectChanged(details.tracks);
                    break;
                case CUE_CHANGED:
                    view.showCues(details.cues);
                    break;
                case TIMELINE_READY:
                    view.onTimelineReady(details.defaultPosition, details.duration);
                    break;
                case RENDERED_FIRST_FRAME:
                    view.openShutter();
                    break;
                case ERROR:
                    // The error is stored in the settings view model before the generic error view
                    // is shown.
                    view.viewModel.settingsViewModel.setPlayerError(details.error);
                    view.showGenericError();
                    break;
                default:
                    break;
            }
        }
        if (output != null) {
            output.onPlayerEvent(event);
        }
    }

    /**
     * Called only from onPlayerEvent inside its view check, so view is not null here; player may
     * still be null.
     */
    private void onStateChanged(DorisPlayerEvent.State state) {
        switch (state) {
            case PREPARED:
                updateVideoType();
                view.showPrepared();
                // If playWhenReady is off, the player does not start by itself, so loading is
                // hidden and the paused state is shown at once.
                if (player != null && !player.getExoPlayer().getPlayWhenReady()) {
                    view.hideLoading();
                    view.showPaused();
                }
                break;
            case BUFFERING:
                // The loading indicator stays until a playing, paused or ended state, or a paused
                // PREPARED state, hides it.
                view.showLoading();
                break;
            case STARTED_PLAYING:
            case PLAYING:
                view.hideLoading();
                view.showPlaying();
                break;
            case PAUSED:
                view.hideLoading();
                view.showPaused();
                break;
            case ENDED:
                view.hideLoading();
                view.showRestart();
                break;
            default:
                break;
        }
    }

    /**
     * The player events carry no video type: it is asked from the player.
     */
    private void updateVideoType() {
        // Called on VIDEO_TYPE_CHANGED and on PREPARED; without a player the stored type is left
        // as it was.
        if (player != null) {
            view.viewModel.visibilityViewModel.videoType = player.getCurrentVideoType();
        }
    }

    @Override
    public void onAdEvent(DorisAdEvent event) {
        if (view != null) {
            switch (event.event) {
                case AD_BREAK_STARTED:
                    view.onAdBreakStarted();
                    break;
                case AD_BREAK_ENDED:
                    view.onAdBreakEnded();
                    break;
                case AD_PAUSED:
                    view.onAdPause();
                    break;
                case AD_RESUMED:
                    view.onAdResume();
                    break;
                case AD_MARKERS_CHANGED:
                    // Marker events without markers are skipped; the view gets the ad group times
                    // in ms and which groups were played.
                    if (event.details.adMarkers != null) {
                        view.onAdMarkersChanged(event.details.adMarkers.adGroupTimesMs,
                                event.details.adMarkers.playedAdGroups);
                    }
                    break;
                default:
                    break;
            }
        }
        if (output != null) {
            output.onAdEvent(event);
        }
    }
}
