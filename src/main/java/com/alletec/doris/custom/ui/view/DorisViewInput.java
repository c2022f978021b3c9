/*
 * Defines what the player UI must accept from the player and the host: playback-state changes,
 * position and buffering updates, tracks and program info, subtitle cues, errors, preview images,
 * playback stats, timeline, ad-break and ad-marker events, and lifecycle calls. Implementations
 * supply every method. The only state the base class holds is the view model passed to the
 * constructor.
 */
package com.alletec.doris.custom.ui.view;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.media3.common.text.Cue;

import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.custom.ui.entity.program.ProgramInfo;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.entity.Track;

import java.util.List;

/**
 * What the player (through the glue) and the host tell the player UI.
 */
public abstract class DorisViewInput {

    /**
     * Public and final, so callers and the implementation read the same view model for the whole
     * life of the object.
     */
    public final MainViewModel viewModel;

    public DorisViewInput(MainViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public abstract void showPlaying();

    public abstract void showPaused();

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showPrepared();

    public abstract void showRestart();

    public abstract void updatePictureInPictureMode(boolean isInPictureInPictureMode);

    /**
     * All three values are in milliseconds.
     */
    public abstract void updatePosition(long positionInMs, long durationInMs, long bufferedPositionInMs);

    public abstract void updateAspectRatio(float aspectRatio);

    public abstract void updateTracks(List<Track> tracks);

    public abstract void updateTrackSelectChanged(List<Track> selectedTracks);

    public abstract void updateProgramInfo(ProgramInfo programInfo);

    public abstract void updateControls(boolean hasControls);

    public abstract void showCues(List<Cue> cues);

    public abstract void showGenericError();

    public abstract void showError(String errorColumn1, String errorColumn2);

    public abstract void showPreviewImage(Bitmap image, long previewMillis);

    public abstract void updatePlaybackStats(PlaybackStats stats);

    public abstract void openShutter();

    /**
     * The window start and duration are both in milliseconds.
     */
    public abstract void onTimelineReady(long fixedWindowStartMillis, long windowDurationMillis);

    public abstract void onAdBreakStarted();

    public abstract void onAdBreakEnded();

    public abstract void onAdResume();

    public abstract void onAdPause();

    public abstract void onAdMarkersChanged(long[] adGroupTimesMillis, boolean[] playedAdGroups);

    public abstract Context getContext();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();
}
