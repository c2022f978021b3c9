/*
 * Holds the player's on-screen components for PlayerView. Every public field starts as its type's
 * EMPTY instance; per BaseComponent, an EMPTY component has a null view, and BaseComponent's show,
 * hide and alpha methods do nothing when the view is null. A subclass replaces these fields with
 * real components in initComponents, which PlayerView calls right after construction. PlayerView
 * also forwards configuration changes here. The constructor only stores the views, overlay and
 * view model that the subclass builds into.
 */
package com.alletec.doris.custom.ui.view.components;

import android.content.res.Configuration;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.base.ScreenControlsComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.base.TimeBarComponent;
import com.alletec.doris.custom.ui.view.components.channellogo.base.ChannelLogoComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.DelayedLoadControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.PlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.base.RestartControlsComponent;
import com.alletec.doris.custom.ui.view.components.dim.base.DimOverlayComponent;
import com.alletec.doris.custom.ui.view.components.error.base.ErrorOverlayComponent;
import com.alletec.doris.custom.ui.view.components.externaloverlay.base.ExternalOverlayComponent;
import com.alletec.doris.custom.ui.view.components.loading.base.LoadingComponent;
import com.alletec.doris.custom.ui.view.components.marker.base.SkipMarkerComponent;
import com.alletec.doris.custom.ui.view.components.nerdstats.base.NerdStatsComponent;
import com.alletec.doris.custom.ui.view.components.nowplaying.base.NowPlayingComponent;
import com.alletec.doris.custom.ui.view.components.overlay.base.ControlsOverlayComponent;
import com.alletec.doris.custom.ui.view.components.playlist.base.PlaylistComponent;
import com.alletec.doris.custom.ui.view.components.thumbnail.base.ContentThumbnailComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.CloseButtonComponent;
import com.alletec.doris.custom.ui.view.components.topbar.base.TopBarComponent;
import com.alletec.doris.custom.ui.view.components.watermark.base.WatermarkComponent;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

/**
 * Holds the on-screen components of the player view. Every component starts as its EMPTY instance.
 */
public abstract class PlayerViewComponents {

    protected final CoordinatorLayout rootView;
    protected final ConstraintLayout parentView;
    protected final AspectRatioFrameLayout contentView;
    /**
     * May be null, because PlayerView passes through its nullable overlay.
     */
    protected final BaseOverlay baseOverlay;
    protected final MainViewModel mainViewModel;

    /**
     * Null until a subclass assigns them, normally in initComponents.
     */
    protected ConstraintLayout topBarContainer;
    protected ConstraintLayout bottomBarContainer;

    public ContentThumbnailComponent<?> thumbnail = ContentThumbnailComponent.EMPTY;
    public ControlsOverlayComponent<?> overlay = ControlsOverlayComponent.EMPTY;
    public DimOverlayComponent<?> dim = DimOverlayComponent.EMPTY;
    public ExternalOverlayComponent<?> externalOverlay = ExternalOverlayComponent.EMPTY;
    public ErrorOverlayComponent<?> error = ErrorOverlayComponent.EMPTY;
    public NerdStatsComponent<?> nerdStats = NerdStatsComponent.EMPTY;
    public PlaybackControlsComponent<?> controls = PlaybackControlsComponent.EMPTY;
    /**
     * Has the same type as controls but is a separate field, so ad playback controls can be
     * swapped in without touching the main controls.
     */
    public PlaybackControlsComponent<?> adControls = PlaybackControlsComponent.EMPTY;
    public DelayedLoadControlsComponent<?> delayedLoadControls = DelayedLoadControlsComponent.EMPTY;
    public RestartControlsComponent<?> restartControls = RestartControlsComponent.EMPTY;
    public LoadingComponent<?> loading = LoadingComponent.EMPTY;
    public CloseButtonComponent<?> close = CloseButtonComponent.EMPTY;
    public TopBarComponent<?> topBar = TopBarComponent.EMPTY;
    public ScreenControlsComponent<?> screenControls = ScreenControlsComponent.EMPTY;
    public TimeBarComponent<?> timeBar = TimeBarComponent.EMPTY;
    /**
     * Both this type and ChannelLogoComponent expose their empty instance through getEMPTY()
     * rather than a static field.
     */
    public NowPlayingComponent<?> nowPlaying = NowPlayingComponent.getEMPTY();
    public PlaylistComponent<?> playlist = PlaylistComponent.EMPTY;
    public WatermarkComponent<?> watermark = WatermarkComponent.EMPTY;
    public ChannelLogoComponent<?> channelLogo = ChannelLogoComponent.getEMPTY();
    public SkipMarkerComponent<?> skipMarker = SkipMarkerComponent.EMPTY;

    /**
     * Creates no views. initComponents runs only after the whole object, including any subclass
     * field initializers, is built, so subclass fields are ready when initComponents reads them.
     */
    public PlayerViewComponents(CoordinatorLayout rootView,
                                ConstraintLayout parentView,
                                AspectRatioFrameLayout contentView,
                                BaseOverlay baseOverlay,
                                MainViewModel mainViewModel) {
        this.rootView = rootView;
        this.parentView = parentView;
        this.contentView = contentView;
        this.baseOverlay = baseOverlay;
        this.mainViewModel = mainViewModel;
    }

    /**
     * Creates the component views and adds them to the parent and root views.
     */
    protected abstract void initComponents();

    /**
     * Lays the components out again for the new configuration.
     */
    public abstract void onConfigurationChanged(Configuration newConfig);

    /**
     * The subclass decides what counts as visible for a given component.
     */
    public abstract boolean isVisible(BaseComponent<?> component);
}
