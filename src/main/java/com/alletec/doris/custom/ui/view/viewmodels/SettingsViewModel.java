package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.datasaver.PlaybackQuality;
import com.alletec.doris.entity.Track;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SettingsViewModel {

    private final List<Track> audioTracks = new ArrayList<>();
    private final List<Track> subtitleTracks = new ArrayList<>();
    private float playbackSpeed = 1f;
    private final UiViewModel.UiTranslationViewModel translation;
    private PlaybackQuality playbackQuality;
    private boolean isPlaybackQualityChangeAllowed;
    private boolean isTrackPlayerError;
    private Exception playerError;
    private long seekBackwardIntervalMs;
    private long seekForwardIntervalMs;

    /**
     * Default settings view model
     *
     * @param defaultPlaybackQuality initial playback quality
     * @param translation            will be used to translate settings
     */
    public SettingsViewModel(PlaybackQuality defaultPlaybackQuality, UiViewModel.UiTranslationViewModel translation) {
        this(defaultPlaybackQuality, translation, true, false, 30_000, 30_000);
    }

    /**
     * Default settings view model
     *
     * @param defaultPlaybackQuality         initial playback quality
     * @param translation                    will be used to translate settings
     * @param isPlaybackQualityChangeAllowed whether the playback quality may be changed
     */
    public SettingsViewModel(PlaybackQuality defaultPlaybackQuality,
                             UiViewModel.UiTranslationViewModel translation,
                             boolean isPlaybackQualityChangeAllowed) {
        this(defaultPlaybackQuality, translation, isPlaybackQualityChangeAllowed, false, 30_000, 30_000);
    }

    /**
     * Default settings view model
     *
     * @param defaultPlaybackQuality         initial playback quality
     * @param translation                    will be used to translate settings
     * @param isPlaybackQualityChangeAllowed whether the playback quality may be changed
     * @param isTrackPlayerError             if set to true player error will be used only once when
     *                                       {@link #getPlayerError()} will be called.
     */
    public SettingsViewModel(PlaybackQuality defaultPlaybackQuality,
                             UiViewModel.UiTranslationViewModel translation,
                             boolean isPlaybackQualityChangeAllowed,
                             boolean isTrackPlayerError) {
        this(defaultPlaybackQuality, translation, isPlaybackQualityChangeAllowed, isTrackPlayerError, 30_000, 30_000);
    }

    /**
     * Default settings view model
     *
     * @param defaultPlaybackQuality         initial playback quality
     * @param translation                    will be used to translate settings
     * @param isPlaybackQualityChangeAllowed whether the playback quality may be changed
     * @param seekBackwardIntervalMs         sets the seek backward distance
     * @param seekForwardIntervalMs          sets the seek forward distance
     */
    public SettingsViewModel(PlaybackQuality defaultPlaybackQuality,
                             UiViewModel.UiTranslationViewModel translation,
                             boolean isPlaybackQualityChangeAllowed,
                             long seekBackwardIntervalMs,
                             long seekForwardIntervalMs) {
        this(defaultPlaybackQuality, translation, isPlaybackQualityChangeAllowed, false, seekBackwardIntervalMs, seekForwardIntervalMs);
    }


    /**
     * Default settings view model
     *
     * @param defaultPlaybackQuality         initial playback quality
     * @param translation                    will be used to translate settings
     * @param isPlaybackQualityChangeAllowed whether the playback quality may be changed
     * @param isTrackPlayerError             if set to true player error will be used only once when
     *                                       {@link #getPlayerError()} will be called.
     * @param seekBackwardIntervalMs         sets the seek backward distance
     * @param seekForwardIntervalMs          sets the seek forward distance
     */
    public SettingsViewModel(PlaybackQuality defaultPlaybackQuality,
                             UiViewModel.UiTranslationViewModel translation,
                             boolean isPlaybackQualityChangeAllowed,
                             boolean isTrackPlayerError,
                             long seekBackwardIntervalMs,
                             long seekForwardIntervalMs) {
        this.playbackQuality = defaultPlaybackQuality;
        this.translation = translation;
        this.isPlaybackQualityChangeAllowed = isPlaybackQualityChangeAllowed;
        this.isTrackPlayerError = isTrackPlayerError;
        this.seekBackwardIntervalMs = seekBackwardIntervalMs;
        this.seekForwardIntervalMs = seekForwardIntervalMs;
    }


    public void setTracks(List<Track> tracks) {
        audioTracks.clear();
        subtitleTracks.clear();
        if (tracks == null) return;
        for (Track track : tracks) {
            if (track.isAudio()) {
                audioTracks.add(track);
            } else if (track.isSubtitle()) {
                subtitleTracks.add(track);
            }
        }
    }


    public boolean areSubtitlesAvailable() {
        return subtitleTracks.size() > 1;
    }

    public boolean areAudioTracksAvailable() {
        return audioTracks.size() > 1;
    }

    public boolean areTracksAvailable() {
        return areSubtitlesAvailable() || areAudioTracksAvailable();
    }

    public List<Track> getSubtitleTracks() {
        return subtitleTracks;
    }

    public List<Track> getAudioTracks() {
        return audioTracks;
    }

    public String getSelectedSubtitleTrackDisplayName() {
        for (Track track : subtitleTracks) {
            if (track.isSelected()) {
                return track.isOff() ? translation.string(UiViewModel.UiTranslationViewModel.StringId.off)
                        : translation.getLangDisplayName(track.getName());
            }
        }
        return "";
    }

    public String getSelectedAudioTrackDisplayName() {
        for (Track track : audioTracks) {
            if (track.isSelected()) {
                return translation.getLangDisplayName(track.getName());
            }
        }
        return "";
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public long getSeekBackwardIntervalMs() {
        return seekBackwardIntervalMs;
    }

    public long getSeekForwardIntervalMs() {
        return seekForwardIntervalMs;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public void setPlaybackQuality(PlaybackQuality playbackQuality) {
        this.playbackQuality = playbackQuality;
    }

    public PlaybackQuality getPlaybackQuality() {
        return this.playbackQuality;
    }

    public boolean isPlaybackQualityChangeAllowed() {
        return isPlaybackQualityChangeAllowed;
    }

    public void setPlaybackQualityChangeAllowed(boolean playbackQualityChangeAllowed) {
        this.isPlaybackQualityChangeAllowed = playbackQualityChangeAllowed;
    }

    public void setPlayerError(Exception error) {
        if (isTrackPlayerError) {
            playerError = error;
        }
    }

    public Exception getPlayerError() {
        Exception e = this.playerError;
        playerError = null;
        return e;
    }
}
