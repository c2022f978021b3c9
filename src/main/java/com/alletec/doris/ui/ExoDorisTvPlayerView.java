/*
 * Extends the media3 PlayerView for TV remote use: the constructor looks up the control view and
 * buffering spinner, styles the spinner, and builds the skip-marker and ad-overlay helpers around
 * this view. Most setters check that the control view is present and pass the value straight to
 * it, while setPlayer hands the same player and control view to both helpers. dispatchKeyEvent
 * sends keys to the ad renderer and ad overlay while an ad plays, and otherwise handles popups,
 * play/pause, back and skip markers before falling back to PlayerView. Control-view button
 * callbacks are relayed to an optional ExoDorisPlayerViewListener, and player and ad events go to
 * the control view, ad overlay and ad renderer.
 */
package com.alletec.doris.ui;

import static androidx.media3.common.util.Assertions.checkStateNotNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.alletec.doris.DorisPlayerOutput;
import com.alletec.doris.common.ad.AdChoicesTvListener;
import com.alletec.doris.common.ad.sdk.Advert;
import com.alletec.doris.common.ad.ui.DorisAdChoicesView;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.ui.ad.AdCustomRenderer;
import com.alletec.doris.ui.ad.AdPlaybackOverlayTvCompat;
import com.alletec.doris.ui.bottomcomponent.BottomComponentLayout;
import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.alletec.doris.ui.skipmarker.SkipMarker;
import com.alletec.doris.ui.skipmarker.SkipMarkerTvCompat;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ExoDorisTvPlayerView extends PlayerView
        implements DorisPlayerView, ExoDorisPlayerControlViewListener, DorisPlayerOutput, AdChoicesTvListener {
    /**
     * Both seek steps default to 30 s (30,000 ms), and the getters report these values until the
     * setters replace them.
     */
    private static final long DEFAULT_REWIND_INCREMENT_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long DEFAULT_FAST_FORWARD_INCREMENT_MS = TimeUnit.SECONDS.toMillis(30);

    /**
     * Applied straight to the layout params, which are in raw pixels with no density scaling, so
     * the spinner's on-screen size changes with screen density.
     */
    private static final int PROGRESS_BAR_SIZE_PX = 65;

    private ExoDorisPlayerTvControlView controller;
    private ProgressBar progressBar;
    private SkipMarkerTvCompat skipMarkerTvCompat;
    private AdPlaybackOverlayTvCompat adPlaybackOverlayTvCompat;
    /**
     * Stays null until onClick inflates it on the first ad click, and key and ad events skip it
     * until then.
     */
    private AdCustomRenderer adCustomRenderer;

    private ExoDorisPlayerViewListener listener;

    private long fastForwardIncrementMs;
    private long rewindIncrementMs;

    /**
     * Kept so that an ad renderer inflated later in onClick gets the same labels that were given
     * to the control view and the skip markers.
     */
    private Labels labels;

    public ExoDorisTvPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public ExoDorisTvPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoDorisTvPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Both views come from the layout inflated by the super constructor, and the spinner is
        // used at once, so construction fails if the layout has no exo_buffering view.
        controller = findViewById(R.id.exo_controller);
        progressBar = findViewById(R.id.exo_buffering);
        progressBar.setIndeterminateDrawable(context.getDrawable(R.drawable.rotating_loader));
        progressBar.getLayoutParams().width = PROGRESS_BAR_SIZE_PX;
        progressBar.getLayoutParams().height = PROGRESS_BAR_SIZE_PX;

        // Registers this view for the control view's button callbacks, which the on...Clicked and
        // on...Selected methods below relay to listener.
        controller.setExoDorisPlayerControlViewListener(this);

        // Both helpers get this view now, but they only receive a player and the control view
        // later, in setPlayer.
        skipMarkerTvCompat = new SkipMarkerTvCompat(this);
        adPlaybackOverlayTvCompat = new AdPlaybackOverlayTvCompat(this);

        listener = null;

        fastForwardIncrementMs = DEFAULT_FAST_FORWARD_INCREMENT_MS;
        rewindIncrementMs = DEFAULT_REWIND_INCREMENT_MS;
    }

    public void setChannelLogo(String channelLogo) {
        // Each forwarding setter checks controller first, which throws IllegalStateException when
        // it is null instead of failing on the call that follows.
        checkStateNotNull(controller);
        controller.setChannelLogo(channelLogo);
    }

    public void setTitle(String title) {
        checkStateNotNull(controller);
        controller.setTitle(title);
    }

    public void setEpisodeTitle(String episodeTitle) {
        checkStateNotNull(controller);
        controller.setEpisodeTitle(episodeTitle);
    }

    public void setDescription(String description) {
        checkStateNotNull(controller);
        controller.setDescription(description);
    }

    public void setProgramDateRange(long start, long end, String format) {
        checkStateNotNull(controller);
        controller.setProgramDateRange(start, end, format);
    }

    /**
     * Labels go to both the control view and the skip-marker helper and are stored for onClick,
     * but an ad renderer that was already inflated keeps the labels it was created with.
     */
    public void setLabels(Labels labels) {
        checkStateNotNull(controller);
        controller.setLabels(labels);
        skipMarkerTvCompat.setLabels(labels);
        this.labels = labels;
    }

    public void setThumbnailsPreviewUrl(String thumbnailsPreviewUrl) {
        checkStateNotNull(controller);
        controller.setThumbnailsPreviewUrl(thumbnailsPreviewUrl);
    }

    public void setMoreVideosTiles(List<VideoTile> moreVideosTiles) {
        checkStateNotNull(controller);
        controller.setMoreVideosTiles(moreVideosTiles);
    }

    public void setBottomComponentView(View bottomComponentView, BottomComponentLayout.FocusProcessor focusProcessor) {
        checkStateNotNull(controller);
        controller.setBottomComponentView(bottomComponentView, focusProcessor);
    }

    public void setPrimaryColor(int primaryColor) {
        checkStateNotNull(controller);
        controller.setPrimaryColor(primaryColor);
        // Tints the spinner with the primary color as a single-state tint, so it matches the
        // control view in every state.
        if (progressBar != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(primaryColor));
        }
    }

    public void setIsLive(boolean isLive) {
        checkStateNotNull(controller);
        controller.setIsLive(isLive);
    }

    public void setShowAnnotationsButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowAnnotationsButton(show);
    }

    public void setShowFavoriteButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowFavoriteButton(show);
    }

    public void setShowMoreVideosButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowMoreVideosButton(show);
    }

    public void setShowWatchlistButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowWatchlistButton(show);
    }

    @Override
    public void setShowRewindButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowRewindButton(show);
    }

    @Override
    public void setShowFastForwardButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowFastForwardButton(show);
    }

    @Override
    public void setShowPreviousButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowPreviousButton(show);
    }

    @Override
    public void setShowNextButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowNextButton(show);
    }

    public void setShowReplayButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowReplayButton(show);
    }

    public void setShowInfoButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowInfoButton(show);
    }

    public void setShowStatsButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowStatsButton(show);
    }

    public void setShowEpgButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowEpgButton(show);
    }

    @Override
    public void setShowSubtitleButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowSubtitleButton(show);
    }

    public void setShowAudioLanguageButton(boolean show) {
        checkStateNotNull(controller);
        controller.setShowAudioLanguageButton(show);
    }

    public void setIsFavorite(boolean isFavorite) {
        checkStateNotNull(controller);
        controller.setIsFavorite(isFavorite);
    }

    public void setExoDorisPlayerViewListener(ExoDorisPlayerViewListener listener) {
        this.listener = listener;
    }

    /**
     * The value is only stored here and read back through getFastForwardIncrementMs, with no
     * bounds check, so zero or negative values pass through unchanged, and the same holds for the
     * rewind step.
     */
    public void setFastForwardIncrementMs(long fastForwardIncrementMs) {
        this.fastForwardIncrementMs = fastForwardIncrementMs;
    }

    public void setRewindIncrementMs(long rewindIncrementMs) {
        this.rewindIncrementMs = rewindIncrementMs;
    }

    public void setSkipMarkList(List<SkipMarker> skipMarkList) {
        skipMarkerTvCompat.setSkipMarkList(skipMarkList);
    }

    /**
     * Turns the ad overlay's play/pause handling on or off, but dispatchKeyEvent still passes it
     * every key during an ad.
     */
    public void setAdPlayPauseEnabled(boolean adPlayPauseEnabled) {
        adPlaybackOverlayTvCompat.setEnabled(adPlayPauseEnabled);
    }

    @Override
    public void setPlayer(Player player) {
        // PlayerView is attached first, then both helpers get the same player, null included,
        // along with the control view they work against.
        super.setPlayer(player);
        skipMarkerTvCompat.setPlayer(player, controller);
        adPlaybackOverlayTvCompat.setPlayer(player, controller);
    }

    @Override
    public long getFastForwardIncrementMs() {
        return fastForwardIncrementMs;
    }

    @Override
    public long getRewindIncrementMs() {
        return rewindIncrementMs;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Focusability set on this view is copied to the control view after the super call, and
        // setFocusableInTouchMode below does the same.
        super.setFocusable(focusable);
        checkStateNotNull(controller);
        controller.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        checkStateNotNull(controller);
        controller.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // When D-pad down is pressed on the ad skip text or an ad-choices view, and this view
        // itself is focused or no child holds focus, focus stays where it is. Every other case
        // uses the normal search.
        if (direction == FOCUS_DOWN && focused != null &&
                (focused.getId() == R.id.doris_ad_skip_text || focused instanceof DorisAdChoicesView)) {
            // Whatever is focused it is outside the player control view,
            // because FOCUS_DOWN didn't focus on anything
            if (isFocused() || getFocusedChild() == null) {
                return focused;
            }
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Player player = getPlayer();



        // With no control view or player, or while an ad plays, the key goes to the ad renderer if
        // it has been inflated, then to the ad overlay, then to PlayerView. Each OR stops at the
        // first handler that consumes the key, so later handlers never see it.
        if (controller == null || player == null || player.isPlayingAd()) {
            boolean isKeyConsumed = false;
            if(adCustomRenderer != null) {
                isKeyConsumed = adCustomRenderer.dispatchKeyEvent(event);
            }
            isKeyConsumed = isKeyConsumed || adPlaybackOverlayTvCompat.dispatchKeyEvent(event);
            isKeyConsumed = isKeyConsumed || super.dispatchKeyEvent(event);
            return isKeyConsumed;
        }

        // Popup, play/pause and back handling acts only on key down, and the matching key up falls
        // through to the skip-marker check and PlayerView.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {

            // Any key other than the media play/pause keys dismisses an open popup first.
            if(event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY &&
                    event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE &&
                    event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // The info popup closes on any key other than the three media play/pause keys,
                // D-pad arrows included, and that key is consumed.
                if (controller.isInfoPopupWindowVisible()){
                    controller.dismissInfoPopupWindow();
                    return true;
                }
                else if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT &&
                        event.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT &&
                        event.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP &&
                        event.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN &&

                        controller.isTracksPopupWindowVisible()) {
                    // Reached only for a key that is neither a media key nor a D-pad arrow, such
                    // as back or center, while the tracks popup is open. Arrow keys skip this
                    // branch and go on to the checks below.
                    controller.dismissTracksPopupWindow();
                    return true;
                }
            }

            // Center on a focused time bar toggles playback, but only while the controls are fully
            // shown. For example, pressing center while playing pauses, and pressing it again
            // resumes.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    && isControllerFullyVisible()
                    && controller.getTimeBar() != null && controller.getTimeBar().hasFocus()){
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                return true;
            }

            // Back hides fully visible controls and is consumed, while with the controls hidden it
            // goes on to PlayerView.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isControllerFullyVisible()) {
                controller.hide();
                return true;
            }

        }

        // With the controls hidden and the skip-marker helper focused, center is consumed on both
        // down and up, but the seek runs only on up, so one press seeks once and neither event
        // reaches PlayerView.
        if (!isControllerFullyVisible() && skipMarkerTvCompat.isFocused()
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                skipMarkerTvCompat.seekToCurrentSkipMarker();
            }
            return true;
        }

        // Anything not consumed above, including key-up events for most keys, gets PlayerView's
        // normal handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onVideoTileClicked(VideoTile videoTile) {
        // Each relay below does nothing while listener is null, which is the case until
        // setExoDorisPlayerViewListener is called with a listener.
        if (listener == null) return;
        listener.onVideoTileClicked(videoTile);
    }

    @Override
    public void onMoreVideosButtonClicked() {
        if (listener == null) return;
        listener.onMoreVideosButtonClicked();
    }

    @Override
    public void onAnnotationsButtonClicked() {
        if (listener == null) return;
        listener.onAnnotationsButtonClicked();
    }

    @Override
    public void onFavoriteButtonClicked() {
        if (listener == null) return;
        listener.onFavoriteButtonClicked();
    }

    @Override
    public void onWatchlistButtonClicked() {
        if (listener == null) return;
        listener.onWatchlistButtonClicked();
    }

    @Override
    public void onEpgButtonClicked() {
        if (listener == null) return;
        listener.onEpgButtonClicked();
    }

    @Override
    public void onStatsButtonClicked() {
        if (listener == null) return;
        listener.onStatsButtonClicked();
    }

    @Override
    public void onSubtitleSelected(String languageCode) {
        if (listener == null) return;
        listener.onSubtitleSelected(languageCode);
    }

    @Override
    public void onAudioSelected(String languageCode) {
        if (listener == null) return;
        listener.onAudioSelected(languageCode);
    }

    @Override
    public void onPlayerEvent(DorisPlayerEvent event) {
        // Player events go to the control view first and then to the ad overlay, while the ad
        // renderer gets only ad events.
        if (controller != null) {
            controller.onPlayerEvent(event);
        }
        if (adPlaybackOverlayTvCompat != null) {
            adPlaybackOverlayTvCompat.onPlayerEvent(event);
        }
    }

    @Override
    public void onAdEvent(DorisAdEvent dorisAdEvent) {
        // Ad events reach the overlay first and then the renderer, but the renderer only gets them
        // once onClick has inflated it.
        if (adPlaybackOverlayTvCompat != null) {
            adPlaybackOverlayTvCompat.onAdEvent(dorisAdEvent);
        }
        if (adCustomRenderer != null) {
            adCustomRenderer.onAdEvent(dorisAdEvent);
        }
    }

    @Override
    public void onClick(View view, Advert.ClickFallbackImage clickFallbackImage) {
        // The renderer is inflated on the first ad click with the labels stored at that moment,
        // which may be null if setLabels was never called. It is reused afterwards, and each click
        // shows the fallback image passed in.
        if (adCustomRenderer == null) {
            adCustomRenderer = AdCustomRenderer.Factory.inflate(this, labels);
        }
        adCustomRenderer.show(clickFallbackImage);
    }
}
