/*
 * Assembles the player's top-level MainViewModel from a SourceProperties object and an optional
 * overlay configuration. The single static method reads the translation, theme, button, source and
 * metadata sections of the properties. It also reads right-to-left layout and screen orientation
 * from the context. These feed six sub-view-models that are passed to the MainViewModel
 * constructor. Nothing is cached, so each call builds fresh objects that reflect the context state
 * at that moment.
 */
package com.telrorix.video.dorisui;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.alletec.doris.custom.ui.SourceProperties;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.MetadataViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.OverlayViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.RelatedVideosViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.SettingsViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiVisibilityViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;
import com.facebook.react.modules.i18nmanager.I18nUtil;

public class DorisPlayerViewModelFactory {

    /**
     * The properties argument and its translation, theme, buttonConfig, source and metadata
     * sections are dereferenced without checks, so none of them may be null. Only overlayConfig is
     * allowed to be null.
     */
    public static MainViewModel createViewModel(
            RNDiceAppContext context, SourceProperties properties, OverlayConfig overlayConfig) {
        // The UI model is built first because the settings model below reuses its translation
        // object. The RTL flag is a snapshot taken here and is not updated if the layout direction
        // later changes.
        UiViewModel uiViewModel = new UiViewModel(
                new UiViewModel.UiTranslationViewModel(properties.translation.map, properties.source.appLanguageIso),
                new UiViewModel.UiThemeViewModel(properties.theme.accentColor, properties.theme.backgroundColor),
                I18nUtil.getInstance().isRTL(context),
                properties.source.loadingViewSize);
        // The landscape flag is also read once at construction, so a rotation after this call is
        // not reflected by this value.
        UiVisibilityViewModel uiVisibilityViewModel = new UiVisibilityViewModel.Builder()
                .setHasShare(properties.buttonConfig.showShare)
                .setHasFullScreen(properties.buttonConfig.showFullScreen)
                .setHasSettings(properties.buttonConfig.showSettings)
                .setIsAudioOnly(properties.source.isAudioOnly)
                .setHasControls(properties.source.hasControls)
                .setIsLandscape(ScreenUtils.isLandscape(context))
                .setHasCloseDown(properties.source.canMinimise).build();
        // With a null overlay config, the overlay model gets invalid, not-side and no button, so
        // callers without overlays can pass null.
        OverlayViewModel overlayViewModel = new OverlayViewModel(
                overlayConfig != null ? overlayConfig.isValid() : false,
                overlayConfig != null ? overlayConfig.isSide() : false,
                overlayConfig != null ? overlayConfig.getButton() : null);
        RelatedVideosViewModel related = new RelatedVideosViewModel(
                properties.metadata.playlist,
                properties.source.isAutoPlayNextEnabled
        );
        MetadataViewModel metadataViewModel = new MetadataViewModel.Builder()
                .setTitle(properties.metadata.title)
                .setStartDate(properties.metadata.startDate)
                .setEndDate(properties.metadata.endDate)
                .setChannelLogo(properties.metadata.channelLogoUrl)
                .setThumbnailUrl(properties.metadata.thumbnailUrl)
                .setWatermark(properties.metadata.watermark)
                .setAnnotations(properties.metadata.annotations)
                .setSkipMarkers(properties.metadata.skipMarkers)
                .build();
        // It shares uiViewModel.translation rather than building a second translation model, so
        // both models use the same instance.
        SettingsViewModel settingsViewModel = new SettingsViewModel(
                properties.source.playbackQuality,
                uiViewModel.translation,
                properties.source.isPlaybackQualityChangeAllowed,
                properties.source.isTrackPlayerError,
                properties.source.seekBackwardIntervalMs,
                properties.source.seekForwardIntervalMs);
        // The constructor takes its arguments by position, so this order must match the
        // MainViewModel signature.
        return new MainViewModel(uiViewModel, settingsViewModel, uiVisibilityViewModel, overlayViewModel,  related, metadataViewModel);
    }
}
