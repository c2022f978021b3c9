/*
 * Turns ExoPlayer player, analytics and DRM key callbacks into DorisPlayerEvent objects for one
 * DorisPlayerOutput, and fans playback milestones out to the plugins and the optional
 * BeaconManager. It also feeds timeline, position, error and track-selection callbacks into the
 * handlers held on the ExoDoris instance, such as resumeHandler, timelineConverter, errorHandler
 * and multiKeyTracksHandler. Three flags carry state between callbacks: onPreparing must run
 * before content loads, so that the next onTracksChanged emits PREPARED once and the next start of
 * playback emits STARTED_PLAYING once. While playing, a self-rescheduling runnable on the
 * handler's thread emits positions about once a second until it is cancelled.
 */
package com.alletec.doris;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.DrmKeyStatusListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.alletec.doris.beacon.BeaconManager;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.TracksPolicy;
import com.alletec.doris.internal.PlaybackErrorHandler;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.util.TrackUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Forwards player {@link Player.Listener} and {@link AnalyticsListener} events to registered {@link DorisPlayerOutput} instance.
 */
public class DorisPlayerOutputPlugin implements Player.Listener, AnalyticsListener, DrmKeyStatusListener {

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so every position
     * tick runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single stored Runnable is needed because removeCallbacks matches by instance; a fresh
     * method reference each time would leave earlier ticks uncancelled.
     */
    private final Runnable positionRunnable = this::emmitPosition;
    private final ExoDoris player;
    private final List<Plugin> plugins;
    private final BeaconManager beaconManager;
    private final Source source;
    /**
     * Never null after construction, because setDorisPlayerOutput swaps null for the dummy output,
     * so callbacks call it without checks.
     */
    private DorisPlayerOutput output;
    /**
     * Set by onPreparing and cleared by the first onTracksChanged afterwards (or by onRelease), so
     * PREPARED is emitted once per load.
     */
    private boolean isPreparing;
    private boolean isTimelineReady;
    /**
     * Set by onPreparing and cleared on the first transition to playing, so STARTED_PLAYING and
     * the beacon start happen once per load.
     */
    private boolean isPlayingFirstTime;
    /**
     * Reused buffer filled by Timeline.getWindow, so timeline changes do not allocate a new
     * Window.
     */
    private final Timeline.Window window = new Timeline.Window();

    public DorisPlayerOutputPlugin(@NonNull ExoDoris player, @NonNull Source source, @NonNull DorisPlayerOutput output, List<Plugin> plugins, BeaconManager beaconManager) {
        this.player = player;
        this.source = source;
        // A null plugin list becomes an empty list, so every plugin loop below is simply a no-op.
        this.plugins = plugins == null ? new ArrayList<>() : plugins;
        this.beaconManager = beaconManager;
        setDorisPlayerOutput(output);
    }

    public void setDorisPlayerOutput(@Nullable DorisPlayerOutput output) {
        this.output = output == null ? ExoDoris.DUMMY_PLAYER_OUTPUT : output;
    }

    public void onPreparing() {
        this.isPreparing = true;
        this.isPlayingFirstTime = true;
    }

    /**
     * Resets both readiness flags so a later load can emit PREPARED and TIMELINE_READY again, and
     * cancels any pending position tick before notifying plugins and stopping beacons.
     */
    public void onRelease() {
        this.isPreparing = false;
        this.isTimelineReady = false;
        stopEmittingPosition();
        for (Plugin plugin : plugins) {
            plugin.released();
        }
        if (beaconManager != null) {
            beaconManager.stop();
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.RENDERED_FIRST_FRAME);
        output.onPlayerEvent(event);
    }

    @Override
    public void onCues(CueGroup cues) {
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.CUE_CHANGED);
        event.details.cues = cues.cues;
        output.onPlayerEvent(event);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Zero width or height is skipped to avoid dividing by zero. Example: 1440x1080 with
        // pixelWidthHeightRatio 1.333 gives 1440 * 1.333 / 1080, about 1.78.
        if (videoSize.height != 0 && videoSize.width != 0) {
            float aspectRatio = (float) videoSize.width * videoSize.pixelWidthHeightRatio / (float) videoSize.height;
            DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.ASPECT_RATIO_CHANGED);
            event.details.aspectRatio = aspectRatio;
            output.onPlayerEvent(event);
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The resume handler sees every state change before any event logic here runs.
        player.resumeHandler.onPlaybackStateChanged(playbackState);
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
                break;
            case Player.STATE_READY:
                // Entering READY emits a position at once; emmitPosition also re-arms the
                // one-second tick.
                emmitPosition();
                break;
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        ExoDorisTrackSelector selector = player.getTrackSelector();
        if (selector != null) {
            boolean isSubtitleSelected = false;
            boolean isSubtitleAvailable = false;
            // A LinkedHashSet keeps group order while dropping entries that Track.equals treats as
            // duplicates.
            Set<Track> availableTracks = new LinkedHashSet<>();
            for (Tracks.Group trackGroup : tracks.getGroups()) {
                int type = trackGroup.getType();
                boolean isAudioOrText = type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_TEXT;
                if (isAudioOrText) {
                    boolean isSelected = trackGroup.isSelected();
                    TrackGroup group = trackGroup.getMediaTrackGroup();
                    // The language of each group is taken from its first format only.
                    Format format = group.getFormat(0);
                    String trackName = TrackUtils.getTrackName(group, type);
                    String language = format.language;
                    availableTracks.add(new Track(type, trackName, language, isSelected));
                    // Both flags are sticky: once one text group is selected or present they stay
                    // true for the rest of the loop.
                    if (!isSubtitleSelected) {
                        isSubtitleSelected = isSelected && type == C.TRACK_TYPE_TEXT;
                    }
                    if (!isSubtitleAvailable) {
                        isSubtitleAvailable = type == C.TRACK_TYPE_TEXT;
                    }
                }
            }
            List<Track> tracksList = new ArrayList<>(availableTracks);
            selector.getTrackPolicyHandler().enableSubtitle(isSubtitleAvailable);
            TracksPolicy.TrackPolicy trackPolicy = getTrackPolicy(selector, tracks);
            // A synthetic "OFF" subtitle entry is put first only when text tracks exist and no
            // policy applies to the selected audio; it is marked selected when no real subtitle
            // is.
            if (trackPolicy == null && isSubtitleAvailable) {
                tracksList.add(0, new Track(C.TRACK_TYPE_TEXT, "OFF", "", !isSubtitleSelected, true));
            }
            selector.setTracks(tracksList);
        }

        // PREPARED is sent before plugins hear videoLoaded, and only on the first track change
        // after onPreparing.
        if (isPreparing) {
            DorisPlayerEvent event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PREPARED);
            output.onPlayerEvent(event);
            for (Plugin plugin : plugins) {
                plugin.videoLoaded(player.getCurrentVideoType());
            }
            isPreparing = false;
        }
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.TRACK_INFO_CHANGED);
        // Listeners receive a new list built from the selector's tracks, or an empty list when
        // there is no selector; this event fires on every track change.
        event.details.tracks = selector != null ? new ArrayList<>(selector.getTracks()) : new ArrayList<>();
        output.onPlayerEvent(event);
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        // Mux is told the audio language before the selector check, so it is informed even when no
        // track selector exists.
        if (player.getMuxPlugin() != null) {
            String filterISOLanguageCode = TrackUtils.getFilterISOLanguageCode(format.language);
            player.getMuxPlugin().onSelectAudioTrack(filterISOLanguageCode);
        }
        ExoDorisTrackSelector selector = player.getTrackSelector();
        if (selector == null) {
            return;
        }
        Track selectedSubtitleTrack = TrackUtils.findSelectedTrack(selector.getTracks(), C.TRACK_TYPE_TEXT);
        Track matchingSubtitleTrack = null;
        // A previously chosen subtitle language takes priority: if a text track in that language
        // still exists, it is restored instead of applying the audio-based policy.
        if (selector.getPreviousSubtitleTrack() != null) {
            matchingSubtitleTrack = TrackUtils.findMatchingTrack(selector.getTracks(), C.TRACK_TYPE_TEXT, selector.getPreviousSubtitleTrack().getLanguage());
        }
        if (matchingSubtitleTrack != null) {
            // Selection is skipped when the current subtitle already matches, which avoids a
            // redundant TRACK_SELECT_CHANGED event.
            if (selectedSubtitleTrack == null || !TrackUtils.isMatching(selectedSubtitleTrack, matchingSubtitleTrack.getLanguage())) {
                matchingSubtitleTrack = TrackUtils.selectTrack(selector.getTracks(), matchingSubtitleTrack);
                selector.selectTrack(matchingSubtitleTrack);
                List<Track> selectedTrackList = new ArrayList<>();
                selectedTrackList.add(matchingSubtitleTrack);
                DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.TRACK_SELECT_CHANGED);
                event.details.tracks = selectedTrackList;
                output.onPlayerEvent(event);
            }

        } else {
            // Without a remembered subtitle, the policy keyed by the new audio language decides; a
            // missing policy or missing matching text track leaves selection unchanged.
            TracksPolicy.TrackPolicy trackPolicy = selector.getTrackPolicyHandler().getTrackPolicyForAudio(format.language);
            if (trackPolicy == null) {
                return;
            }
            Track trackToSelect = TrackUtils.findMatchingTrack(selector.getTracks(), C.TRACK_TYPE_TEXT, trackPolicy.getSubtitle());
            if (trackToSelect == null) {
                return;
            }
            if (selectedSubtitleTrack == null || !TrackUtils.isMatching(selectedSubtitleTrack, trackPolicy.getSubtitle())) {
                trackToSelect = TrackUtils.selectTrack(selector.getTracks(), trackToSelect);
                selector.selectTrack(trackToSelect);
                List<Track> selectedTrackList = new ArrayList<>();
                selectedTrackList.add(trackToSelect);
                DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.TRACK_SELECT_CHANGED);
                event.details.tracks = selectedTrackList;
                output.onPlayerEvent(event);
            }
        }
    }

    /**
     * Returns the policy for the selected audio language, or null when there is no selector or no
     * selected audio group. The loop does not break, so if several audio groups are selected the
     * last one wins.
     */
    @Nullable
    private TracksPolicy.TrackPolicy getTrackPolicy(@Nullable ExoDorisTrackSelector selector, @NonNull Tracks tracks) {
        if (selector == null) {
            return null;
        }
        Format audioFormat = null;
        for (Tracks.Group group : tracks.getGroups()) {
            int type = group.getType();
            if (type == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                audioFormat = group.getMediaTrackGroup().getFormat(0);
            }
        }
        if (audioFormat == null) {
            return null;
        }
        return selector.getTrackPolicyHandler().getTrackPolicyForAudio(audioFormat.language);
    }


    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // UNKNOWN is emitted as-is when playback stops in a state not handled below, such as IDLE.
        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.UNKNOWN);
        if (isPlaying) {
            // On the first start both STARTED_PLAYING and then PLAYING reach the output. A beacon
            // failure stops the player and reports the error as an ERROR event.
            if (isPlayingFirstTime) {
                event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.STARTED_PLAYING);
                output.onPlayerEvent(event);
                isPlayingFirstTime = false;
                if (beaconManager != null) {
                    beaconManager.start(source.getId(), player.getCurrentVideoType().isLive(), error -> {
                        player.stop();
                        DorisPlayerEvent errorEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.ERROR);
                        errorEvent.details.error = error;
                        output.onPlayerEvent(errorEvent);
                    });
                }
            }

            event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PLAYING);
            for (Plugin plugin : plugins) {
                plugin.playing();
            }
            startEmittingPosition();
        } else {
            switch (player.getPlaybackState()) {
                case Player.STATE_ENDED:
                    event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.ENDED);
                    for (Plugin plugin : plugins) {
                        plugin.videoEnded();
                    }
                    // The final position is emitted before the tick is cancelled below; that
                    // cancel also removes the tick emmitPosition has just re-armed.
                    emmitPosition();
                    break;
                case Player.STATE_READY:
                    event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.PAUSED);
                    for (Plugin plugin : plugins) {
                        plugin.paused();
                    }
                    emmitPosition();
                    break;
                case Player.STATE_BUFFERING:
                    event = DorisPlayerEvent.ofState(DorisPlayerEvent.State.BUFFERING);
                    break;
            }
            // Ticking stops whenever playback is not active, including while buffering.
            stopEmittingPosition();
        }
        output.onPlayerEvent(event);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // TIMELINE_READY fires once per load, when the last window has a positive duration; an
        // unknown duration (C.TIME_UNSET is negative) does not count.
        if (!isTimelineReady && !timeline.isEmpty()) {
            timeline.getWindow(timeline.getLastWindowIndex(false), window);
            if (window.getDurationMs() > 0) {
                isTimelineReady = true;

                DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.TIMELINE_READY);
                event.details.defaultPosition = window.getDefaultPositionMs();
                event.details.duration = window.getDurationMs();
                output.onPlayerEvent(event);
            }
        }
        // These handlers receive every timeline change, whether or not TIMELINE_READY has been
        // sent.
        player.adHandler.onTimelineChanged(timeline);
        player.timelineConverter.onTimelineChanged(timeline);
        player.resumeHandler.maybeSeekToResume();
        player.manifestScte35Handler.onTimelineChanged(timeline);
        player.multiKeyTracksHandler.onTimelineChanged(timeline);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        player.resumeHandler.onPositionDiscontinuity(reason);
    }


    /**
     * Any pending tick is removed first so only one tick chain runs; the post runs the first tick
     * asynchronously on the handler's thread.
     */
    private void startEmittingPosition() {
        stopEmittingPosition();
        if (player == null) {
            return;
        }
        handler.post(positionRunnable);
    }

    private void stopEmittingPosition() {
        handler.removeCallbacks(positionRunnable);
    }

    /**
     * Emits raw player positions to the output, then content positions mapped to seekbar time to
     * plugins and beacons. For live content the absolute time is window start plus timeline
     * position, e.g. 10000 + 5000 = 15000 ms; otherwise it stays C.TIME_UNSET.
     */
    private void emmitPosition() {
        stopEmittingPosition();
        if (player == null) {
            return;
        }

        long currentPosition = player.getCurrentPosition();
        long bufferedPosition = player.getBufferedPosition();
        long duration = player.getDuration();

        DorisPlayerEvent event = DorisPlayerEvent.of(DorisPlayerEvent.Event.POSITION_CHANGED);
        event.details.currentPosition = currentPosition;
        event.details.bufferedPosition = bufferedPosition;
        event.details.duration = duration;
        output.onPlayerEvent(event);

        long timelinePosition = player.getContentPositionInTimeline();
        long seekbarPosition = player.timelineConverter.scaleTimelineToSeekbarMs(timelinePosition);
        long bufferedContentPosition = player.getContentBufferedPosition();
        long durationContentPosition = player.getContentDuration();
        long windowStartTime = C.TIME_UNSET;
        if (player.getCurrentVideoType().isLive()) {
            windowStartTime = player.getWindowStartTimeInTimeline();
            if (windowStartTime != C.TIME_UNSET) {
                windowStartTime = windowStartTime + timelinePosition;
            }
        }

        for (Plugin plugin : plugins) {
            plugin.currentPlaybackTimeChanged(windowStartTime, seekbarPosition, bufferedContentPosition, durationContentPosition);
        }
        if (beaconManager != null) {
            beaconManager.update(seekbarPosition);
        }
        // The timeline converter can request a pause based on the current position and duration.
        if (player.timelineConverter.onProgressUpdate(currentPosition, duration)) {
            player.pause();
        }

        // Re-arms itself one second later; only stopEmittingPosition or a later start breaks the
        // chain.
        handler.postDelayed(positionRunnable, 1000);
    }

    /**
     * Maps the error handler's decision to output events: DROP emits nothing, RELOAD_WITH_DRM_L3
     * emits a reload request without the exception, and any other value emits ERROR carrying it.
     */
    private void dispatchPlaybackError(int action, Exception error) {
        switch (action) {
            case PlaybackErrorHandler.ACTION_TYPE_DROP:
                break;
            case PlaybackErrorHandler.ACTION_TYPE_RELOAD_WITH_DRM_L3:
                DorisPlayerEvent reloadEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.RELOAD_WITH_DRM_L3);
                output.onPlayerEvent(reloadEvent);
                break;
            default:
                DorisPlayerEvent errorEvent = DorisPlayerEvent.of(DorisPlayerEvent.Event.ERROR);
                errorEvent.details.error = error;
                output.onPlayerEvent(errorEvent);
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        int errorHandlingResult = player.errorHandler.onPlayerError(error);
        dispatchPlaybackError(errorHandlingResult, error);
    }

    @Override
    public void onTrackSelectionParametersChanged(EventTime eventTime, TrackSelectionParameters trackSelectionParameters) {
        player.multiKeyTracksHandler.onTrackSelectionParametersChanged(trackSelectionParameters);
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // Load outcomes go only to the error handler, which can use them when it later decides how
        // to treat a player error.
        player.errorHandler.onLoadCompleted(loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        player.errorHandler.onLoadError(loadEventInfo, mediaLoadData, error);
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        int errorHandlingResult = player.errorHandler.onDrmSessionManagerError(error);
        dispatchPlaybackError(errorHandlingResult, error);
    }

    @Override
    public final void onDrmKeyStatusChange(EventTime eventTime, String selectedDrmScheme, String drmContentId, List<UUID> keyIds, List<UUID> removedKeyIds) {
        // Only the selected scheme, content id and current key ids are passed on; removedKeyIds is
        // not forwarded.
        player.multiKeyTracksHandler.onDrmKeyStatusChange(selectedDrmScheme, drmContentId, keyIds);
    }
}
