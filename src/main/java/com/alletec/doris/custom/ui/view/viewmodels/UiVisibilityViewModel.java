/*
 * Decides which player components must stay hidden or stay shown, using flags for the video type,
 * device state, ad playback and orientation. The Builder sets some of these flags on one instance
 * it creates up front, and the rest are written directly on the public fields. The two get methods
 * read the current flags on each call and return fresh lists of components taken from the
 * PlayerViewComponents passed in, so results follow later flag changes.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.custom.ui.view.components.PlayerViewComponents;
import com.alletec.doris.custom.ui.view.components.base.IBaseComponentInput;
import com.alletec.doris.custom.ui.view.plugin.appearance.FadeComponentProxy;
import com.alletec.doris.entity.VideoType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
 public class UiVisibilityViewModel {

    // UNKNOWN matches none of the checks in getForeverHiddenUi, so the live-only hiding does not
    // apply until the type is set to LIVE.
    public VideoType videoType = VideoType.UNKNOWN;
    public boolean hasSettings = false;
    public boolean hasCloseDown = false;
    public boolean hasShare = false;
    public boolean hasFullScreen = false;
    public boolean isAudioOnly = false;
    public boolean hasControls = false;
    public boolean isInPictureInPictureMode = false;
    public boolean isDevSettingsEnabled = false;
    public boolean isNerdStatsEnabled = false;
    public boolean isAdPlaying = false;
    public boolean isLandscape = false;

    // The branches are independent and only append. The list can therefore hold the same component
    // more than once, such as controls from both the live and no-controls branches, and can hold a
    // component both directly and wrapped in FadeComponentProxy. For example, a LIVE video with
    // controls on, no ad and landscape yields delayedLoadControls, controls, adControls, then a
    // fade proxy of adControls.
    public List<IBaseComponentInput> getForeverHiddenUi(PlayerViewComponents components) {
        List<IBaseComponentInput> hidden = new ArrayList<>();

        if (videoType == VideoType.LIVE) {
            // Live streams never show the delayed-load, playback and ad controls
            hidden.add(components.delayedLoadControls);
            hidden.add(components.controls);
            hidden.add(components.adControls);
        }

        // Picture-in-picture or a view without controls hides nearly every component, including
        // close, error and delayedLoadControls, which the ad branch below does not add.
        if (isInPictureInPictureMode || !hasControls) {
            hidden.add(components.overlay);
            hidden.add(components.controls);
            hidden.add(components.adControls);
            hidden.add(components.loading);
            hidden.add(components.topBar);
            hidden.add(components.channelLogo);
            hidden.add(components.timeBar);
            hidden.add(components.screenControls);
            hidden.add(components.delayedLoadControls);
            hidden.add(components.restartControls);
            hidden.add(components.playlist);
            hidden.add(components.thumbnail);
            hidden.add(components.close);
            hidden.add(components.watermark);
            hidden.add(components.externalOverlay);
            hidden.add(components.error);
            hidden.add(components.nowPlaying);
            hidden.add(components.skipMarker);
        }

        // During an ad the regular UI is hidden through fade proxies, otherwise the ad controls are
        if (isAdPlaying) {
            hidden.add(FadeComponentProxy.of(components.overlay));
            hidden.add(FadeComponentProxy.of(components.controls));
            hidden.add(FadeComponentProxy.of(components.loading));
            hidden.add(FadeComponentProxy.of(components.topBar));
            hidden.add(FadeComponentProxy.of(components.channelLogo));
            hidden.add(FadeComponentProxy.of(components.timeBar));
            hidden.add(FadeComponentProxy.of(components.screenControls));
            hidden.add(FadeComponentProxy.of(components.restartControls));
            hidden.add(FadeComponentProxy.of(components.playlist));
            hidden.add(FadeComponentProxy.of(components.thumbnail));
            hidden.add(FadeComponentProxy.of(components.watermark));
            hidden.add(FadeComponentProxy.of(components.externalOverlay));
            hidden.add(FadeComponentProxy.of(components.nowPlaying));
            hidden.add(FadeComponentProxy.of(components.skipMarker));

        } else {
            hidden.add(FadeComponentProxy.of(components.adControls));
        }

        // Portrait orientation, the default because isLandscape starts false, adds the playlist,
        // now-playing and channel logo components even when no other branch applied.
        if (!isLandscape){
            hidden.add(components.playlist);
            hidden.add(components.nowPlaying);
            hidden.add(components.channelLogo);
        }
        return hidden;
    }

    // Audio-only keeps the thumbnail visible and a playing ad keeps close visible. With neither
    // flag set, the list is empty.
    public List<IBaseComponentInput> getForeverShownUi(PlayerViewComponents components) {
        List<IBaseComponentInput> shown = new ArrayList<>();

        if (isAudioOnly) {
            shown.add(components.thumbnail);
        }

        if (isAdPlaying) {
            shown.add(components.close);
        }
        return shown;
    }

     // build returns the same instance the Builder created, not a copy, so setter calls after
     // build still change the returned object. videoType, picture-in-picture, dev settings, nerd
     // stats and ad state have no setter here and keep their defaults unless their fields are
     // written directly.
     public static class Builder {

         public UiVisibilityViewModel viewModel;

        public Builder (){
            viewModel = new UiVisibilityViewModel();
        }

        public Builder setHasSettings(boolean hasSettings) {
            viewModel.hasSettings = hasSettings;
            return this;
        }

        public Builder setHasShare(boolean hasShare) {
            viewModel.hasShare = hasShare;
            return this;
        }

        public Builder setHasFullScreen(boolean hasFullScreen) {
            viewModel.hasFullScreen = hasFullScreen;
            return this;
        }

        public Builder setIsAudioOnly(boolean isAudioOnly) {
            viewModel.isAudioOnly = isAudioOnly;
            return this;
        }

        public Builder setHasControls(boolean hasControls) {
            viewModel.hasControls = hasControls;
            return this;
        }

        public Builder setIsLandscape(boolean isLandscape){
            viewModel.isLandscape = isLandscape;
            return this;
        }

        public Builder setHasCloseDown(boolean hasCloseDown) {
            viewModel.hasCloseDown = hasCloseDown;
            return this;
        }

        public UiVisibilityViewModel build() {
            return viewModel;
        }
    }

}
