package com.alletec.doris;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

import com.alletec.doris.entity.Track;
import com.alletec.doris.internal.TrackPolicyHandler;
import com.alletec.doris.util.TrackUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DefaultTrackSelector} that keeps the audio and subtitle {@link Track} list shown to the
 * user and applies the user's choice from it.
 */
public class ExoDorisTrackSelector extends DefaultTrackSelector {

    private final TrackPolicyHandler trackPolicyHandler;
    private List<Track> tracks = new ArrayList<>();
    @Nullable
    private Track previousSubtitleTrack;

    public ExoDorisTrackSelector(Context context, ExoTrackSelection.Factory trackSelectionFactory,
                                 TrackPolicyHandler trackPolicyHandler) {
        super(context, trackSelectionFactory);
        this.trackPolicyHandler = trackPolicyHandler;
    }

    public TrackPolicyHandler getTrackPolicyHandler() {
        return trackPolicyHandler;
    }

    /**
     * @return the audio and subtitle tracks of the current content
     */
    @NonNull
    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(@Nullable List<Track> tracks) {
        this.tracks = tracks == null ? new ArrayList<>() : tracks;
    }

    /**
     * @return the subtitle track chosen last, or null if none was chosen or subtitles were turned off
     */
    @Nullable
    public Track getPreviousSubtitleTrack() {
        return previousSubtitleTrack;
    }

    /**
     * Selects the audio track in the track's language, or the subtitle in its language, or turns
     * subtitles off for the "off" track.
     */
    public void selectTrack(@Nullable Track track) {
        selectTrack(track, false);
    }

    /**
     * @param byUser whether the user chose the track: only the user's subtitle is remembered as the
     *               previous subtitle track.
     */
    public void selectTrack(@Nullable Track track, boolean byUser) {
        if (track == null) {
            return;
        }
        Parameters.Builder builder = buildUponParameters();
        if (track.isAudio()) {
            builder.setPreferredAudioLanguage(track.getLanguage());
        } else if (track.isSubtitle()) {
            if (track.isOff()) {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                previousSubtitleTrack = null;
            } else {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setPreferredTextLanguage(track.getLanguage());
                if (byUser) {
                    previousSubtitleTrack = track;
                }
            }
        } else {
            return;
        }
        TrackUtils.selectTrack(tracks, track);
        setParameters(builder);
    }
}
