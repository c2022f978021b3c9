/*
 * Drives the TV playback controls. The constructor looks up the child views and wires their
 * clicks, scrubbing and focus callbacks; the public setters fill in metadata, labels, thumbnails
 * and button visibility; and onPlayerEvent keeps the audio and subtitle lists current. Clicks on
 * the top icons, video tiles and track rows go to an optional ExoDorisPlayerControlViewListener.
 * Replay, rewind, fast forward and the media keys seek the Player directly. Seek steps come from
 * the nearest DorisPlayerView ancestor, or are 30 seconds when there is none. The info and tracks
 * popups are built on first use, reused afterwards and dismissed when the view leaves its window.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.TimeBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.internal.preview.BIFReader;
import com.alletec.doris.ui.bif.BifPreviewImageView;
import com.alletec.doris.ui.bottomcomponent.BottomComponentLayout;
import com.alletec.doris.ui.databinding.InfoWindowBinding;
import com.alletec.doris.ui.databinding.TrackListItemBinding;
import com.alletec.doris.ui.databinding.TracksWindowBinding;
import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.alletec.doris.ui.playlist.OnSelectionListener;
import com.alletec.doris.ui.playlist.PlaylistView;
import com.alletec.doris.ui.utils.DateTimeUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Android TV control view of {@link ExoDorisTvPlayerView}: metadata, top icons with their popups (info, audio and
 * subtitles), the time bar with BIF thumbnails, the transport buttons, the "more videos" row and a bottom component.
 */
public class ExoDorisPlayerTvControlView extends ExoDorisPlayerControlView implements DorisPlayerOutput {

    /**
     * Used for both seek directions only when no DorisPlayerView ancestor is found.
     */
    private static final long DEFAULT_SEEK_INCREMENT_MS = TimeUnit.SECONDS.toMillis(30);

    private ConstraintLayout playerControlsConstraintLayout;
    private ImageView channelLogoImageView;
    private TextView titleTextView;
    private TextView episodeTitleTextView;
    private TextView programDateRangeTextView;
    private TextView liveTextView;
    private LabeledImageView infoIconView;
    private LabeledImageView statsIconView;
    private LabeledImageView epgIconView;
    private LabeledImageView tracksIconView;
    private LabeledImageView annotationsIconView;
    private LabeledImageView watchlistIconView;
    private LabeledImageView favoriteIconView;
    private DefaultTimeBar timeBar;
    private BifPreviewImageView bifPreviewImageView;
    private View replayButton;
    private TextView moreVideosButton;
    private PlaylistView playlistView;
    private BottomComponentLayout bottomComponentLayout;

    /**
     * Created on the first info icon click and reused afterwards, together with its binding below.
     */
    @Nullable
    private PopupWindow infoPopupWindow;
    @Nullable
    private InfoWindowBinding infoWindowBinding;
    /**
     * Created on the first tracks icon click. While it is null, the label and visibility updates
     * for the popup are skipped.
     */
    @Nullable
    private PopupWindow tracksPopupWindow;
    @Nullable
    private TracksWindowBinding tracksWindowBinding;
    /**
     * Built once and kept across popup rebuilds. updateTracks refreshes them even before the popup
     * exists.
     */
    private final TrackListAdapter audioAdapter = new TrackListAdapter(C.TRACK_TYPE_AUDIO);
    private final TrackListAdapter subtitleAdapter = new TrackListAdapter(C.TRACK_TYPE_TEXT);

    @Nullable
    private ExoDorisPlayerControlViewListener listener;
    @Nullable
    private Labels labels;
    /**
     * Replaced, and the old reader closed, by each setThumbnailsPreviewUrl call. When null,
     * scrubbing shows no preview.
     */
    @Nullable
    private BIFReader bifReader;

    /**
     * Kept for the info popup, which copies them into its text views each time it is shown. Never
     * null, because the setters map null to an empty string.
     */
    private String title = "";
    private String description = "";
    private boolean isLive;
    /**
     * Both flags start true. The tracks icon stays visible while either is set, and each one hides
     * its own section inside the tracks popup.
     */
    private boolean showSubtitleButton = true;
    private boolean showAudioLanguageButton = true;
    /**
     * Never null. When it is empty, the more videos button no longer toggles the playlist row.
     */
    private List<VideoTile> moreVideosTiles = Collections.emptyList();

    public ExoDorisPlayerTvControlView(Context context) {
        this(context, null);
    }

    public ExoDorisPlayerTvControlView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoDorisPlayerTvControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The same attribute set serves as both the view attributes and the playback attributes.
        this(context, attrs, defStyleAttr, attrs);
    }

    public ExoDorisPlayerTvControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, @Nullable AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr, playbackAttrs);

        // These lookups run after the super constructor, so each id has to be present in this
        // view's hierarchy by then, or the field is null and the setters below fail.
        playerControlsConstraintLayout = findViewById(R.id.playerControlsConstraintLayout);
        channelLogoImageView = findViewById(R.id.channelLogoImageView);
        titleTextView = findViewById(R.id.controlTitleTextView);
        episodeTitleTextView = findViewById(R.id.controlEpisodeTitleTextView);
        programDateRangeTextView = findViewById(R.id.programDateRangeTextView);
        liveTextView = findViewById(R.id.liveTextView);
        infoIconView = findViewById(R.id.infoIconView);
        statsIconView = findViewById(R.id.statsIconView);
        epgIconView = findViewById(R.id.epgIconView);
        tracksIconView = findViewById(R.id.tracksIconView);
        annotationsIconView = findViewById(R.id.annotationsIconView);
        watchlistIconView = findViewById(R.id.watchlistIconView);
        favoriteIconView = findViewById(R.id.favoriteIconView);
        timeBar = findViewById(R.id.exo_progress);
        bifPreviewImageView = findViewById(R.id.bifPreviewImageView);
        replayButton = findViewById(R.id.replayButton);
        moreVideosButton = findViewById(R.id.moreVideosButton);
        playlistView = findViewById(R.id.playlistView);
        bottomComponentLayout = findViewById(R.id.bottomComponentLayout);

        // Each icon either opens a popup owned by this view or forwards to the listener. The null
        // checks let the icons be clicked before a listener is set.
        infoIconView.setOnClickListener(v -> showInfoPopupWindow());
        tracksIconView.setOnClickListener(v -> showTracksPopupWindow());
        statsIconView.setOnClickListener(v -> {
            if (listener != null) listener.onStatsButtonClicked();
        });
        epgIconView.setOnClickListener(v -> {
            if (listener != null) listener.onEpgButtonClicked();
        });
        annotationsIconView.setOnClickListener(v -> {
            if (listener != null) listener.onAnnotationsButtonClicked();
        });
        watchlistIconView.setOnClickListener(v -> {
            if (listener != null) listener.onWatchlistButtonClicked();
        });
        favoriteIconView.setOnClickListener(v -> {
            if (listener != null) listener.onFavoriteButtonClicked();
        });
        moreVideosButton.setOnClickListener(v -> onMoreVideosButtonClicked());
        replayButton.setOnClickListener(v -> replay());

        // The rewind and fast forward buttons seek by the increments stored in the player view
        findViewById(R.id.exo_rew).setOnClickListener(v -> seekBy(-getRewindIncrementMs()));
        findViewById(R.id.exo_ffwd).setOnClickListener(v -> seekBy(getFastForwardIncrementMs()));

        // Starting or moving a scrub shows the BIF image for that position, and stopping hides it,
        // whether the scrub was canceled or not.
        timeBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(@NonNull TimeBar timeBar, long position) {
                showThumbnail(position);
            }

            @Override
            public void onScrubMove(@NonNull TimeBar timeBar, long position) {
                showThumbnail(position);
            }

            @Override
            public void onScrubStop(@NonNull TimeBar timeBar, long position, boolean canceled) {
                bifPreviewImageView.setVisibility(GONE);
            }
        });

        // Focus moving into the playlist row or the bottom component calls show(), so the controls
        // stay up while the user browses there.
        playlistView.setOnSelectionListener(new OnSelectionListener() {
            @Override
            public void onFocusChanged(boolean gainFocus) {
                if (gainFocus) {
                    show();
                }
            }

            @Override
            public void onSelected(VideoTile tile) {
                if (listener != null) {
                    listener.onVideoTileClicked(tile);
                }
            }
        });
    }

    public void setExoDorisPlayerControlViewListener(@Nullable ExoDorisPlayerControlViewListener listener) {
        this.listener = listener;
    }

    public void setChannelLogo(@Nullable String channelLogo) {
        // A null or empty URL hides the logo instead of loading nothing into it.
        if (TextUtils.isEmpty(channelLogo)) {
            channelLogoImageView.setVisibility(GONE);
            return;
        }
        channelLogoImageView.setVisibility(VISIBLE);
        Glide.with(channelLogoImageView).load(channelLogo).into(channelLogoImageView);
    }

    public void setTitle(@Nullable String title) {
        this.title = title == null ? "" : title;
        titleTextView.setText(this.title);
    }

    public void setEpisodeTitle(@Nullable String episodeTitle) {
        episodeTitleTextView.setText(episodeTitle);
        // Null or empty hides the line, so the layout closes the gap.
        episodeTitleTextView.setVisibility(TextUtils.isEmpty(episodeTitle) ? GONE : VISIBLE);
    }

    public void setDescription(@Nullable String description) {
        this.description = description == null ? "" : description;
    }

    /**
     * Shows the program's start and end time
     *
     * @param format the time format, {@code HH:mm} when it is not valid
     */
    public void setProgramDateRange(long startMs, long endMs, String format) {
        String programTime = DateTimeUtils.formatProgramTime(startMs, endMs, format);
        programDateRangeTextView.setText(programTime);
        // An empty formatted string hides the view.
        programDateRangeTextView.setVisibility(programTime.isEmpty() ? GONE : VISIBLE);
    }

    public void setLabels(@Nullable Labels labels) {
        this.labels = labels;
        // Null clears the stored labels but leaves every text already shown untouched.
        if (labels == null) {
            return;
        }
        infoIconView.setLabel(playerControlsConstraintLayout, labels.getInfoLabel());
        statsIconView.setLabel(playerControlsConstraintLayout, labels.getStatsLabel());
        epgIconView.setLabel(playerControlsConstraintLayout, labels.getEpgLabel());
        tracksIconView.setLabel(playerControlsConstraintLayout, labels.getAudioAndSubtitlesLabel());
        annotationsIconView.setLabel(playerControlsConstraintLayout, labels.getAnnotationsLabel());
        watchlistIconView.setLabel(playerControlsConstraintLayout, labels.getWatchlistLabel());
        favoriteIconView.setLabel(playerControlsConstraintLayout, labels.getFavoriteLabel());
        // Empty labels keep the text from the layout instead of blanking it.
        setTextIfNotEmpty(liveTextView, labels.getLiveLabel());
        setTextIfNotEmpty(moreVideosButton, labels.getMoreVideosLabel());
        // Covers the case where the tracks popup already exists. If it is built later,
        // showTracksPopupWindow applies the labels then.
        updateTracksWindowLabels();
    }

    /**
     * Sets the BIF file whose images are shown above the time bar while scrubbing
     */
    public void setThumbnailsPreviewUrl(@Nullable String thumbnailsPreviewUrl) {
        // The previous reader is closed before being replaced or cleared, so only one reader is
        // open at a time.
        if (bifReader != null) {
            bifReader.close();
        }
        bifReader = TextUtils.isEmpty(thumbnailsPreviewUrl) ? null : new BIFReader(thumbnailsPreviewUrl);
    }

    public void setMoreVideosTiles(@Nullable List<VideoTile> moreVideosTiles) {
        // Null is stored as an empty list. An empty list also hides the row, while a non-empty
        // list leaves its visibility as it was.
        this.moreVideosTiles = moreVideosTiles == null ? Collections.emptyList() : moreVideosTiles;
        playlistView.setVideoTiles(this.moreVideosTiles);
        if (this.moreVideosTiles.isEmpty()) {
            playlistView.setVisibility(GONE);
        }
    }

    public void setBottomComponentView(@Nullable View bottomComponentView,
                                       @Nullable BottomComponentLayout.FocusProcessor focusProcessor) {
        // Each call replaces the previous content and resets the focus callbacks. Pressing up from
        // the component goes to the play/pause button or the time bar.
        bottomComponentLayout.removeAllViews();
        if (bottomComponentView != null) {
            bottomComponentLayout.addView(bottomComponentView);
        }
        bottomComponentLayout.setOnChangedListener((view, gainFocus) -> {
            if (gainFocus) {
                show();
            }
        });
        bottomComponentLayout.setFocusProcessor(focusProcessor);
        bottomComponentLayout.setNextFocusUpViews(findViewById(R.id.exo_play_pause), timeBar);
    }

    public void setPrimaryColor(int primaryColor) {
        timeBar.setPlayedColor(primaryColor);
        timeBar.setScrubberColor(primaryColor);
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
        liveTextView.setVisibility(isLive ? VISIBLE : GONE);
    }

    /**
     * @return whether a live stream without a seekable window (DVR) is played
     */
    public boolean isLiveNoDvr() {
        Player player = getPlayer();
        // A live stream counts as having no DVR when there is no player or when the current item
        // cannot be seeked. For example, isLive with a null player returns true, and a non-live
        // item always returns false.
        return isLive && (player == null || !player.isCurrentMediaItemSeekable());
    }

    public void setShowAnnotationsButton(boolean show) {
        annotationsIconView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowFavoriteButton(boolean show) {
        favoriteIconView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowMoreVideosButton(boolean show) {
        moreVideosButton.setVisibility(show ? VISIBLE : GONE);
        // Hiding the button also hides the row it toggles. Showing the button does not open the
        // row.
        if (!show) {
            playlistView.setVisibility(GONE);
        }
    }

    public void setShowWatchlistButton(boolean show) {
        watchlistIconView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowReplayButton(boolean show) {
        replayButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowInfoButton(boolean show) {
        infoIconView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowStatsButton(boolean show) {
        statsIconView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowEpgButton(boolean show) {
        epgIconView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void setShowSubtitleButton(boolean show) {
        // The tracks icon depends on both flags, so both setters go through updateTracksButton.
        showSubtitleButton = show;
        updateTracksButton();
    }

    public void setShowAudioLanguageButton(boolean show) {
        showAudioLanguageButton = show;
        updateTracksButton();
    }

    public void setIsFavorite(boolean isFavorite) {
        favoriteIconView.setImageResource(isFavorite ? R.drawable.ui_ic_favorite : R.drawable.ui_ic_favorite_border);
    }

    @Nullable
    public DefaultTimeBar getTimeBar() {
        return timeBar;
    }

    public boolean isInfoPopupWindowVisible() {
        return infoPopupWindow != null && infoPopupWindow.isShowing();
    }

    public void dismissInfoPopupWindow() {
        if (infoPopupWindow != null) {
            infoPopupWindow.dismiss();
        }
    }

    public boolean isTracksPopupWindowVisible() {
        return tracksPopupWindow != null && tracksPopupWindow.isShowing();
    }

    public void dismissTracksPopupWindow() {
        if (tracksPopupWindow != null) {
            tracksPopupWindow.dismiss();
        }
    }

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        // Only track info and selection changes rebuild the two adapters. All other events are
        // ignored.
        if (event.event == DorisPlayerEvent.Event.TRACK_INFO_CHANGED
                || event.event == DorisPlayerEvent.Event.TRACK_SELECT_CHANGED) {
            updateTracks();
        }
    }

    @Override
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        // every key reaches the time bar through here: its step follows the current increment
        timeBar.setKeyTimeIncrement(getFastForwardIncrementMs());
        int keyCode = event.getKeyCode();
        // With a player, the fast forward and rewind media keys are consumed on both down and up
        // so that nothing else handles them, but they seek only on ACTION_DOWN. Without a player
        // they pass to super.
        if (getPlayer() != null
                && (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                seekBy(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? getFastForwardIncrementMs() : -getRewindIncrementMs());
            }
            return true;
        }
        return super.dispatchMediaKeyEvent(event);
    }

    @Override
    public void onDetachedFromWindow() {
        // Popups are shown in windows anchored to this view, so they are closed before the view
        // leaves its window.
        dismissInfoPopupWindow();
        dismissTracksPopupWindow();
        super.onDetachedFromWindow();
    }

    private long getRewindIncrementMs() {
        DorisPlayerView playerView = findDorisPlayerView();
        return playerView == null ? DEFAULT_SEEK_INCREMENT_MS : playerView.getRewindIncrementMs();
    }

    private long getFastForwardIncrementMs() {
        DorisPlayerView playerView = findDorisPlayerView();
        return playerView == null ? DEFAULT_SEEK_INCREMENT_MS : playerView.getFastForwardIncrementMs();
    }

    @Nullable
    private DorisPlayerView findDorisPlayerView() {
        // Walks up the parent chain until a DorisPlayerView is found. Reaching the root leaves
        // null, and casting null returns null.
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof DorisPlayerView)) {
            parent = parent.getParent();
        }
        return (DorisPlayerView) parent;
    }

    private void seekBy(long offsetMs) {
        Player player = getPlayer();
        // Does nothing without a player or when seeking in the current item is not allowed.
        if (player == null || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            return;
        }
        // The target is clamped to the range from zero to the duration, with the upper bound
        // applied only when the duration is known. For example, 50 s + 30 s with a 60 s duration
        // seeks to 60 s, and 10 s − 30 s seeks to 0.
        long positionMs = player.getCurrentPosition() + offsetMs;
        long durationMs = player.getDuration();
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        player.seekTo(Math.max(positionMs, 0));
    }

    private void replay() {
        Player player = getPlayer();
        if (player == null) {
            return;
        }
        // Seeking to the start comes before play(), so playback resumes from zero even after the
        // item has ended.
        player.seekTo(0);
        player.play();
    }

    private void onMoreVideosButtonClicked() {
        // The row is toggled only when there are tiles, and it takes focus when opened. The
        // listener is notified either way.
        if (!moreVideosTiles.isEmpty()) {
            boolean show = playlistView.getVisibility() != VISIBLE;
            playlistView.setVisibility(show ? VISIBLE : GONE);
            if (show) {
                playlistView.requestFocus();
            }
        }
        if (listener != null) {
            listener.onMoreVideosButtonClicked();
        }
    }

    private void showThumbnail(long positionMs) {
        // When there is no reader or no image for this position, the method returns early. A
        // preview that is already shown stays as it was.
        Bitmap bitmap = bifReader == null ? null : bifReader.getImage(positionMs);
        if (bitmap == null) {
            return;
        }
        bifPreviewImageView.showBif(bitmap);
        bifPreviewImageView.setVisibility(VISIBLE);
        Player player = getPlayer();
        long durationMs = player == null ? C.TIME_UNSET : player.getDuration();
        // Centres the preview over the scrubber and keeps it inside the controls layout. For
        // example, with the time bar at x=100 and 1000 px wide, 30 s of 120 s gives 350. A 200 px
        // preview then starts at 250, clamped between 0 and the layout width minus 200.
        if (durationMs > 0 && timeBar.getWidth() > 0) {
            float scrubberX = timeBar.getX() + timeBar.getWidth() * Math.min(1f, (float) positionMs / durationMs);
            float maxX = playerControlsConstraintLayout.getWidth() - bifPreviewImageView.getWidth();
            bifPreviewImageView.setX(Math.max(0, Math.min(scrubberX - bifPreviewImageView.getWidth() / 2f, maxX)));
        }
    }

    private void showInfoPopupWindow() {
        // The width comes from the inflated root's layout params. The inflation is given this view
        // as the parent only to read those params, and the root is not attached.
        if (infoPopupWindow == null) {
            infoWindowBinding = InfoWindowBinding.inflate(LayoutInflater.from(getContext()), this, false);
            infoWindowBinding.infoButton.setOnClickListener(v -> dismissInfoPopupWindow());
            // Not focusable: the player view dismisses it on the next key press
            infoPopupWindow = new PopupWindow(infoWindowBinding.getRoot(),
                    infoWindowBinding.getRoot().getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        // The text is refreshed on every show, so title or description changes made while the
        // popup is hidden still appear.
        infoWindowBinding.infoTitleTextView.setText(title);
        infoWindowBinding.infoDescriptionTextView.setText(description);
        infoPopupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
    }

    private void showTracksPopupWindow() {
        // The popup is focusable, unlike the info popup, so the D-pad can move through its two
        // lists.
        if (tracksPopupWindow == null) {
            tracksWindowBinding = TracksWindowBinding.inflate(LayoutInflater.from(getContext()), this, false);
            tracksWindowBinding.recyclerViewAudio.setLayoutManager(new LinearLayoutManager(getContext()));
            tracksWindowBinding.recyclerViewAudio.setAdapter(audioAdapter);
            tracksWindowBinding.recyclerViewSubtitle.setLayoutManager(new LinearLayoutManager(getContext()));
            tracksWindowBinding.recyclerViewSubtitle.setAdapter(subtitleAdapter);
            tracksWindowBinding.tracksButton.setOnClickListener(v -> dismissTracksPopupWindow());
            tracksPopupWindow = new PopupWindow(tracksWindowBinding.getRoot(),
                    tracksWindowBinding.getRoot().getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Applies labels set before the popup existed, because setLabels skips the popup while
            // it is null.
            updateTracksWindowLabels();
        }
        // Adapters and section visibility are refreshed just before showing, in case no track
        // event arrived since the last change.
        updateTracks();
        tracksPopupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
    }

    private void updateTracksWindowLabels() {
        // Both the popup and the labels are needed. Whichever arrives second triggers the update.
        if (tracksWindowBinding == null || labels == null) {
            return;
        }
        setTextIfNotEmpty(tracksWindowBinding.audioTextView, labels.getAudioLanguagesLabel());
        setTextIfNotEmpty(tracksWindowBinding.subtitleTextView, labels.getSubtitlesLabel());
    }

    private void updateTracksButton() {
        tracksIconView.setVisibility(showSubtitleButton || showAudioLanguageButton ? VISIBLE : GONE);
    }

    private void updateTracks() {
        Player player = getPlayer();
        // Without a player, Tracks.EMPTY gives both lists zero items.
        Tracks tracks = player == null ? Tracks.EMPTY : player.getCurrentTracks();
        audioAdapter.setTracks(tracks);
        subtitleAdapter.setTracks(tracks);
        // The section flags are applied only when the popup exists, and are applied again on each
        // show through this method.
        if (tracksWindowBinding != null) {
            int audioVisibility = showAudioLanguageButton ? VISIBLE : GONE;
            tracksWindowBinding.audioTextView.setVisibility(audioVisibility);
            tracksWindowBinding.recyclerViewAudio.setVisibility(audioVisibility);
            int subtitleVisibility = showSubtitleButton ? VISIBLE : GONE;
            tracksWindowBinding.subtitleTextView.setVisibility(subtitleVisibility);
            tracksWindowBinding.recyclerViewSubtitle.setVisibility(subtitleVisibility);
        }
    }

    private static void setTextIfNotEmpty(TextView textView, @Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
    }

    /**
     * One language of a track type
     */
    private static final class TrackItem {
        /**
         * The language code is the key used to drop duplicate languages, and it is what a click
         * hands to the listener.
         */
        final String languageCode;
        final String label;
        /**
         * True when any track of this language is selected, not only the first one seen.
         */
        final boolean selected;

        TrackItem(String languageCode, String label, boolean selected) {
            this.languageCode = languageCode;
            this.label = label;
            this.selected = selected;
        }
    }

    /**
     * The languages of one track type in the tracks popup
     */
    private final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {
        /**
         * Audio or text. Groups of any other type are skipped, and the value decides which
         * listener method a click calls.
         */
        private final @C.TrackType int trackType;
        private final List<TrackItem> items = new ArrayList<>();

        TrackListAdapter(@C.TrackType int trackType) {
            this.trackType = trackType;
        }

        /**
         * Builds one item per language across every group of this type, skipping tracks with no
         * language and unsupported tracks. The first track of a language supplies the label, which
         * is its format label or else the locale's display name. A later selected track of the
         * same language marks that item as selected. For example, an unselected en track followed
         * by a selected en track gives one en item that is checked.
         */
        void setTracks(Tracks tracks) {
            items.clear();
            Set<String> languages = new HashSet<>();
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != trackType) {
                    continue;
                }
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    if (format.language == null || !group.isTrackSupported(i)) {
                        continue;
                    }
                    if (languages.add(format.language)) {
                        String label = TextUtils.isEmpty(format.label)
                                ? new Locale(format.language).getDisplayLanguage() : format.label;
                        items.add(new TrackItem(format.language, label, group.isTrackSelected(i)));
                    } else if (group.isTrackSelected(i)) {
                        for (int j = 0; j < items.size(); j++) {
                            TrackItem item = items.get(j);
                            if (item.languageCode.equals(format.language)) {
                                items.set(j, new TrackItem(item.languageCode, item.label, true));
                            }
                        }
                    }
                }
            }
            // The whole list is rebuilt on each call, so the adapter reports a full data change.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(TrackListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TrackItem item = items.get(position);
            holder.binding.trackLabel.setText(item.label);
            // INVISIBLE keeps the check's space, so labels stay aligned whether they are checked
            // or not.
            holder.binding.check.setVisibility(item.selected ? VISIBLE : INVISIBLE);
            // Audio rows report their language to onAudioSelected and text rows to
            // onSubtitleSelected. The popup then closes even when there is no listener.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    if (trackType == C.TRACK_TYPE_AUDIO) {
                        listener.onAudioSelected(item.languageCode);
                    } else {
                        listener.onSubtitleSelected(item.languageCode);
                    }
                }
                dismissTracksPopupWindow();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            final TrackListItemBinding binding;

            ViewHolder(TrackListItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}
