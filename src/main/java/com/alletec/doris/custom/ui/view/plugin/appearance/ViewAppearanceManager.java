/*
 * Decides which player UI components are visible in each view state and drives the fades between
 * them. onStateChanged records the state and builds a show list and a hide list for it. The
 * forever-shown and forever-hidden sets from the visibility view model then override those lists,
 * and the result is shown and hidden. Entries wrapped in FadeComponentProxy fade their alpha,
 * while bare components are switched by their own show and hide. The recorded state also gates
 * onPlaylistSlide, which sets alphas by hand while the playlist is dragged, and onRotation passes
 * orientation changes to the components.
 */
package com.alletec.doris.custom.ui.view.plugin.appearance;

import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.components.PlayerViewComponents;
import com.alletec.doris.custom.ui.view.components.base.IBaseComponentInput;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiVisibilityViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewAppearanceManager implements ViewStateManager.StateListener {

    private final PlayerViewComponents components;
    private final UiVisibilityViewModel uiVisibilityViewModel;

    /**
     * Null until the first onStateChanged; onPlaylistSlide reads it and does nothing unless it is
     * the playlist state.
     */
    private ViewStateManager.State currentState;

    public ViewAppearanceManager(PlayerView playerView, MainViewModel mainViewModel) {
        components = playerView.components;
        uiVisibilityViewModel = mainViewModel.visibilityViewModel;
    }

    /**
     * Blends the UI with the playlist drag position. Direction 1 moves the playlist and the top
     * bar group toward offset and fades the controls group toward 1 - offset. Any other direction
     * sets the top bar group and the playlist to offset, and the controls group can only drop.
     */
    public void onPlaylistSlide(float offset, int direction) {
        if (currentState != ViewStateManager.State.playlist) {
            return;
        }

        // Once the playlist is fully opaque, this direction stops changing it.
        if (components.playlist.getAlpha() < 1 && direction == 1) {
            components.playlist.setAlpha(offset);
        }

        if (direction == 1) {
            float hideOffset = 1 - offset;

            // Hide UI
            if (components.controls.getAlpha() != 0) {
                // The minimum lets the controls group only fade out here: offset 0.3 takes it from
                // 1 to 0.7, and a later offset of 0.2 leaves it at 0.7 instead of raising it to
                // 0.8.
                float alpha = Math.min(hideOffset, components.controls.getAlpha());

                components.controls.setAlpha(alpha);
                components.timeBar.setAlpha(alpha);
                components.nowPlaying.setAlpha(alpha);
                components.screenControls.setAlpha(alpha);
            }

            // Once the top bar is fully opaque, it and its group stop following offset.
            if (components.topBar.getAlpha() != 1) {
                components.topBar.setAlpha(offset);
                components.channelLogo.setAlpha(offset);
                components.close.setAlpha(offset);
            }

            // At offset 1 the controls group is fully transparent, so it is also hidden through
            // each component's own hide.
            if (hideOffset == 0) {
                components.controls.hide();
                components.timeBar.hide();
                components.nowPlaying.hide();
                components.screenControls.hide();
            }
        } else {
            // Here too the minimum keeps the controls group from rising: at offset 0.6 with the
            // controls at 0.2, they stay at 0.2, while the top bar group and the playlist follow
            // offset either way.
            float alpha = Math.min(offset, components.controls.getAlpha());
            components.controls.setAlpha(alpha);
            components.screenControls.setAlpha(alpha);
            components.timeBar.setAlpha(alpha);
            components.nowPlaying.setAlpha(alpha);

            components.topBar.setAlpha(offset);
            components.channelLogo.setAlpha(offset);
            components.close.setAlpha(offset);
            components.playlist.setAlpha(offset);
        }
    }

    /**
     * Passes the orientation to the listed components in a fixed order, whatever the current
     * state.
     */
    public void onRotation(boolean isLandscape) {
        components.overlay.onRotation(isLandscape);
        components.controls.onRotation(isLandscape);
        components.loading.onRotation(isLandscape);
        components.topBar.onRotation(isLandscape);
        components.timeBar.onRotation(isLandscape);
        components.screenControls.onRotation(isLandscape);
        components.delayedLoadControls.onRotation(isLandscape);
        components.restartControls.onRotation(isLandscape);
        components.playlist.onRotation(isLandscape);
        components.thumbnail.onRotation(isLandscape);
        components.close.onRotation(isLandscape);
        components.watermark.onRotation(isLandscape);
        components.error.onRotation(isLandscape);
        components.nerdStats.onRotation(isLandscape);
        components.externalOverlay.onRotation(isLandscape);
        components.nowPlaying.onRotation(isLandscape);
        components.channelLogo.onRotation(isLandscape);
        components.skipMarker.onRotation(isLandscape);
    }

    @Override
    public void onStateChanged(ViewStateManager.State state) {
        // The state is stored before the lists are built, even for states that reach the default
        // branch, so onPlaylistSlide sees every change.
        currentState = state;

        List<IBaseComponentInput> showList = new ArrayList<>();
        List<IBaseComponentInput> hideList = new ArrayList<>();

        switch (state) {
            case controls:
                // Each list is copied into an ArrayList because applyForeverUi removes and adds
                // entries, which the fixed-size list from Arrays.asList does not allow. Here the
                // UI fades in, while watermark and skipMarker are switched directly.
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.screenControls),
                        FadeComponentProxy.of(components.controls),
                        FadeComponentProxy.of(components.adControls),
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.timeBar),
                        FadeComponentProxy.of(components.nowPlaying),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.playlist),
                        components.watermark,
                        components.skipMarker
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.delayedLoadControls,
                        components.restartControls,
                        components.thumbnail,
                        components.externalOverlay,
                        components.dim
                ));
                break;
            case uiHidden:
                showList = new ArrayList<>(Arrays.asList(
                        components.watermark,
                        components.skipMarker
                ));
                // Hiding the UI fades out most components; delayedLoadControls, externalOverlay
                // and dim are hidden directly.
                hideList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.screenControls),
                        FadeComponentProxy.of(components.controls),
                        FadeComponentProxy.of(components.adControls),
                        components.delayedLoadControls,
                        FadeComponentProxy.of(components.restartControls),
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.timeBar),
                        FadeComponentProxy.of(components.nowPlaying),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.loading),
                        FadeComponentProxy.of(components.playlist),
                        FadeComponentProxy.of(components.thumbnail),
                        components.externalOverlay,
                        components.dim
                ));
                break;
            case delayedLoad:
                showList = new ArrayList<>(Arrays.asList(
                        components.delayedLoadControls,
                        components.close,
                        components.watermark
                ));
                // The thumbnail fades out over 500 ms instead of the 150 ms default, while the
                // rest of the playback UI is hidden directly.
                hideList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.thumbnail, 500L),
                        components.screenControls,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.nowPlaying,
                        components.overlay,
                        components.dim,
                        components.skipMarker
                ));
                break;
            case restart:
                // Fades in the restart controls and the surrounding UI, thumbnail included, while
                // the playback controls are hidden directly.
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.screenControls),
                        FadeComponentProxy.of(components.restartControls),
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.timeBar),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.playlist),
                        FadeComponentProxy.of(components.thumbnail)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.controls,
                        components.adControls,
                        components.watermark,
                        components.externalOverlay,
                        components.nowPlaying,
                        components.dim,
                        components.skipMarker
                ));
                break;
            case error:
                // Only overlay, error and close fade in; everything in the hide list is switched
                // off directly.
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.overlay),
                        FadeComponentProxy.of(components.error),
                        FadeComponentProxy.of(components.close)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.screenControls,
                        components.controls,
                        components.adControls,
                        components.delayedLoadControls,
                        components.restartControls,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.loading,
                        components.playlist,
                        components.thumbnail,
                        components.watermark,
                        components.externalOverlay,
                        components.nowPlaying,
                        components.dim,
                        components.skipMarker
                ));
                break;
            // Both external overlay states share the same lists.
            case externalLandscapeOverlay:
            case externalOverlay:
                // The external overlay is shown directly and dim fades in; watermark and error are
                // in neither list, so they keep their visibility.
                showList = new ArrayList<>(Arrays.asList(
                        components.externalOverlay,
                        FadeComponentProxy.of(components.dim)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.screenControls,
                        components.controls,
                        components.adControls,
                        components.delayedLoadControls,
                        components.restartControls,
                        components.overlay,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.close,
                        components.loading,
                        components.playlist,
                        components.thumbnail,
                        components.nowPlaying,
                        components.skipMarker
                ));
                break;
            case playlist:
                // Only the top bar group and the overlay are shown; the controls group is left as
                // it is for onPlaylistSlide to fade as the playlist moves.
                showList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.close),
                        FadeComponentProxy.of(components.topBar),
                        FadeComponentProxy.of(components.channelLogo),
                        FadeComponentProxy.of(components.overlay)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.skipMarker
                ));
                break;
            case preparing:
                // While preparing, loading, close and overlay are shown directly and the thumbnail
                // fades in.
                showList = new ArrayList<>(Arrays.asList(
                        components.loading,
                        components.close,
                        components.overlay,
                        FadeComponentProxy.of(components.thumbnail)
                ));
                hideList = new ArrayList<>(Arrays.asList(
                        components.screenControls,
                        components.controls,
                        components.adControls,
                        components.delayedLoadControls,
                        components.restartControls,
                        components.timeBar,
                        components.topBar,
                        components.channelLogo,
                        components.playlist,
                        components.watermark,
                        components.error,
                        components.nowPlaying,
                        components.dim,
                        components.skipMarker
                ));
                break;
            case seeking:
                // Seeking has an empty show list and only fades out nowPlaying and skipMarker,
                // though applyForeverUi can still add forever-shown components.
                hideList = new ArrayList<>(Arrays.asList(
                        FadeComponentProxy.of(components.nowPlaying),
                        FadeComponentProxy.of(components.skipMarker)
                ));
                break;
            default:
                // A state without a case leaves visibility unchanged; only currentState is
                // updated.
                return;
        }

        // The forever sets are applied first so that they override the state's lists before
        // anything is shown or hidden.
        applyForeverUi(showList, hideList);
        applyAppearance(showList, hideList);
    }

    /**
     * Each forever-hidden entry is removed from both lists and then appended to the hide list, so
     * it appears there once. Forever-shown entries get the same treatment against the show list.
     * Because that pass runs second, a component in both forever sets ends up shown.
     */
    private void applyForeverUi(List<IBaseComponentInput> toShow, List<IBaseComponentInput> toHide) {
        List<IBaseComponentInput> foreverHiddenUi = uiVisibilityViewModel.getForeverHiddenUi(components);
        List<IBaseComponentInput> foreverShownUi = uiVisibilityViewModel.getForeverShownUi(components);

        toShow.removeAll(foreverHiddenUi);
        toHide.removeAll(foreverHiddenUi);

        toHide.addAll(foreverHiddenUi);

        toShow.removeAll(foreverShownUi);
        toHide.removeAll(foreverShownUi);

        toShow.addAll(foreverShownUi);
    }

    /**
     * All shows run before all hides, in list order; a fading entry only starts its animation, so
     * show and hide fades run at the same time.
     */
    private void applyAppearance(List<IBaseComponentInput> toShow, List<IBaseComponentInput> toHide) {
        for (IBaseComponentInput componentInput : toShow) {
            componentInput.show();
        }

        for (IBaseComponentInput componentInput : toHide) {
            componentInput.hide();
        }
    }
}
