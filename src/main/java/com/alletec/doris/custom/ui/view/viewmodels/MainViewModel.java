/*
 * Groups six view models into one holder, so a single object carries the player view's text and
 * theme, settings, component visibility, external overlay, related-videos and metadata state. Each
 * field is final and assigned once in the constructor from the argument as given, with no null
 * checks, so a caller that passes null gets a null field.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MainViewModel {

    public final UiViewModel uiViewModel;
    public final SettingsViewModel settingsViewModel;
    public final UiVisibilityViewModel visibilityViewModel;
    public final OverlayViewModel overlayViewModel;
    public final RelatedVideosViewModel relatedVideosViewModel;
    public final MetadataViewModel metadataViewModel;

    public MainViewModel(UiViewModel uiViewModel,
                         SettingsViewModel settingsViewModel,
                         UiVisibilityViewModel visibilityViewModel,
                         OverlayViewModel overlayViewModel,
                         RelatedVideosViewModel relatedVideosViewModel,
                         MetadataViewModel metadataViewModel) {
        this.uiViewModel = uiViewModel;
        this.settingsViewModel = settingsViewModel;
        this.visibilityViewModel = visibilityViewModel;
        this.overlayViewModel = overlayViewModel;
        this.relatedVideosViewModel = relatedVideosViewModel;
        this.metadataViewModel = metadataViewModel;
    }

}
