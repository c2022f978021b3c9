/*
 * Builds the player's on-screen components as child views of the root CoordinatorLayout, the
 * parent ConstraintLayout and two nested bar containers, and keeps their margins in step with
 * orientation, layout direction, playlist presence and time-bar style. initComponents first caches
 * those four inputs through refreshParams and then creates each view, wraps it in its component
 * and attaches it with constraints or a behavior. The top and bottom bar containers are attached
 * through parentView.post, and isInitialized is set by a later post. onConfigurationChanged
 * refreshes the same cached inputs and, once that flag is set, rewrites the affected layout params
 * in place.
 */
package com.alletec.doris.custom.ui.view.components;

import android.content.res.Configuration;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisScreenControlsComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisScreenControlsView;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBarComponent;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBarView;
import com.alletec.doris.custom.ui.view.components.channellogo.DorisChannelLogoComponent;
import com.alletec.doris.custom.ui.view.components.channellogo.DorisChannelLogoView;
import com.alletec.doris.custom.ui.view.components.controls.DorisAdPlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.DorisAdPlaybackControlsView;
import com.alletec.doris.custom.ui.view.components.controls.DorisDelayedLoadControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.DorisDelayedLoadControlsView;
import com.alletec.doris.custom.ui.view.components.controls.DorisPlaybackControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.DorisPlaybackControlsView;
import com.alletec.doris.custom.ui.view.components.controls.DorisRestartControlsComponent;
import com.alletec.doris.custom.ui.view.components.controls.DorisRestartControlsView;
import com.alletec.doris.custom.ui.view.components.dim.DorisDimOverlayComponent;
import com.alletec.doris.custom.ui.view.components.dim.DorisDimOverlayView;
import com.alletec.doris.custom.ui.view.components.error.DorisErrorOverlayComponent;
import com.alletec.doris.custom.ui.view.components.error.DorisErrorOverlayView;
import com.alletec.doris.custom.ui.view.components.externaloverlay.DorisExternalOverlayComponent;
import com.alletec.doris.custom.ui.view.components.externaloverlay.DorisExternalOverlayView;
import com.alletec.doris.custom.ui.view.components.loading.DorisLoadingComponent;
import com.alletec.doris.custom.ui.view.components.loading.DorisLoadingView;
import com.alletec.doris.custom.ui.view.components.marker.DorisSkipMarkerComponent;
import com.alletec.doris.custom.ui.view.components.marker.DorisSkipMarkerView;
import com.alletec.doris.custom.ui.view.components.nerdstats.DorisNerdStatsComponent;
import com.alletec.doris.custom.ui.view.components.nerdstats.DorisNerdStatsView;
import com.alletec.doris.custom.ui.view.components.nowplaying.DorisNowPlayingComponent;
import com.alletec.doris.custom.ui.view.components.nowplaying.DorisNowPlayingView;
import com.alletec.doris.custom.ui.view.components.overlay.DorisControlsOverlayComponent;
import com.alletec.doris.custom.ui.view.components.overlay.DorisControlsOverlayView;
import com.alletec.doris.custom.ui.view.components.playlist.DorisPlaylistComponent;
import com.alletec.doris.custom.ui.view.components.playlist.DorisPlaylistView;
import com.alletec.doris.custom.ui.view.components.playlist.bottomsheet.DorisBottomSheetBehavior;
import com.alletec.doris.custom.ui.view.components.thumbnail.DorisContentThumbnailComponent;
import com.alletec.doris.custom.ui.view.components.thumbnail.DorisContentThumbnailView;
import com.alletec.doris.custom.ui.view.components.topbar.DorisCloseButtonComponent;
import com.alletec.doris.custom.ui.view.components.topbar.DorisCloseButtonView;
import com.alletec.doris.custom.ui.view.components.topbar.DorisTopBarComponent;
import com.alletec.doris.custom.ui.view.components.topbar.DorisTopBarView;
import com.alletec.doris.custom.ui.view.components.watermark.DorisWatermarkComponent;
import com.alletec.doris.custom.ui.view.components.watermark.DorisWatermarkView;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;

/**
 * Fills in the component fields inherited from PlayerViewComponents (thumbnail, overlay, topBar,
 * timeBar, playlist and the rest), which onConfigurationChanged and isVisible then read back.
 */
public class DorisPlayerViewComponents extends PlayerViewComponents {

    /**
     * The three *_PX margins are added to layout params as raw pixel counts, while
     * TIME_BAR_OFFSET_DP is always passed through ScreenUtils.convertDpToPixel before use.
     */
    private static final int LANDSCAPE_EDGE_MARGIN_PX = 36;
    private static final int PORTRAIT_EDGE_MARGIN_PX = 8;
    private static final int LANDSCAPE_TOP_EDGE_MARGIN_PX = 24;
    /**
     * Base dp offset between the edge margin and the list, now-playing and skip-marker content;
     * the now-playing view uses this value plus one.
     */
    private static final int TIME_BAR_OFFSET_DP = 10;

    /**
     * Cached layout inputs, rewritten by refreshParams at the start of both initComponents and
     * onConfigurationChanged, so every margin computed afterwards reads the current state.
     */
    private boolean isLandscape;
    private boolean hasPlaylist;
    private boolean hasAdvancedAnnotation;
    /**
     * Either 36 in landscape or 8 in portrait; most horizontal margins in this class are derived
     * from it.
     */
    private int edgeMargin;
    private boolean isRtl;
    /**
     * Set only from a runnable posted at the end of initComponents; until then
     * onConfigurationChanged does nothing beyond refreshing the cached inputs.
     */
    private boolean isInitialized;
    /**
     * Kept so the playlist sheet can be enabled or disabled on later configuration changes; stays
     * null until addPlaylist runs.
     */
    private DorisBottomSheetBehavior<?> bottomSheetBehavior;

    public DorisPlayerViewComponents(CoordinatorLayout rootView,
                                     ConstraintLayout parentView,
                                     AspectRatioFrameLayout contentView,
                                     BaseOverlay baseOverlay,
                                     MainViewModel mainViewModel) {
        super(rootView, parentView, contentView, baseOverlay, mainViewModel);
    }

    /**
     * Recomputes the orientation-dependent margins for the close button, top bar, restart
     * controls, screen controls, time bar, playlist list, now-playing view and skip marker,
     * mirroring the values the add methods set at creation. Each params object is changed in
     * place, so the values here must stay in step with the matching add method.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshing comes before the guard so the cached inputs are current even when the layout
        // update is skipped.
        refreshParams();

        // Before the posted initialization runnable has run, the bar containers may not yet be
        // attached to parentView, so the views keep their creation-time params.
        if (!isInitialized) {
            return;
        }

        {
            ConstraintLayout.LayoutParams closeParams = (ConstraintLayout.LayoutParams) close.getView().getLayoutParams();
            closeParams.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
            // In LTR the close button sits 12 px inside the edge margin, which is 36 - 12 = 24 in
            // landscape and 8 - 12 = -4 in portrait; in RTL the left margin is cleared.
            closeParams.leftMargin = isRtl
                    ? 0
                    : edgeMargin - 12;
        }
        {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topBar.getView().getLayoutParams();
            params.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
            params.leftMargin = edgeMargin;
            params.rightMargin = edgeMargin;
        }
        {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) restartControls.getView().getLayoutParams();
            // Same value as in addRestartControls: 36 + 24 = 60 px in landscape, 8 + 24 = 32 px in
            // portrait.
            params.leftMargin = edgeMargin + LANDSCAPE_TOP_EDGE_MARGIN_PX;
            params.rightMargin = edgeMargin + LANDSCAPE_TOP_EDGE_MARGIN_PX;
        }
        {
            // Recomputed because both orientation and the advanced-annotation flag select which
            // dimension resource is used.
            int timeBarHeight = getTimeBarHeight();
            // Only used in landscape: 96 px when a playlist exists, otherwise 36 - 12 = 24 px;
            // portrait always applies 0.
            int bottomMargin = hasPlaylist ? 96 : edgeMargin - 12;
            {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) screenControls.getView().getLayoutParams();
                params.rightMargin = edgeMargin;
                params.bottomMargin = isLandscape ? bottomMargin : 0;
                // The screen controls share the time bar's height so the two line up in the bottom
                // bar.
                params.height = timeBarHeight;
            }
            {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) timeBar.getView().getLayoutParams();
                params.bottomMargin = isLandscape ? bottomMargin : 0;
                params.leftMargin = edgeMargin;
            }

            int padding = ScreenUtils.convertDpToPixel(rootView.getContext(), TIME_BAR_OFFSET_DP);
            // The first, third and fourth arguments get the edge margin plus the converted 10 dp
            // offset; the second is 0.
            playlist.setListPadding(edgeMargin + padding, 0, edgeMargin + padding, edgeMargin + padding);
            {
                // All constraints are reapplied rather than only the margins, so the view stays
                // anchored to the bottom bar's full width and to the time bar's bottom edge.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) nowPlaying.getView().getLayoutParams();
                params.startToStart = bottomBarContainer.getId();
                params.endToEnd = bottomBarContainer.getId();
                params.bottomToBottom = timeBar.getView().getId();
                params.horizontalBias = 0;

                int bottomOffset = ScreenUtils.convertDpToPixel(rootView.getContext(), TIME_BAR_OFFSET_DP + 1);
                // Lifts the view above the time bar: the time bar height plus 11 dp, measured from
                // the time bar's bottom.
                params.bottomMargin = timeBarHeight + bottomOffset;
                // Only the start-side margin is set in each direction; the other side is 0, and
                // with horizontalBias 0 the view hugs the start edge.
                params.leftMargin = isRtl ? 0 : edgeMargin + padding;
                params.rightMargin = isRtl ? edgeMargin + padding : 0;
                // The view's own direction is set explicitly because addBottomBar forces the
                // containing bottom bar to LTR.
                if (isRtl) {
                    nowPlaying.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                } else {
                    nowPlaying.getView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            }

            // Null only if addPlaylist has not run; the sheet is enabled only in landscape with a
            // playlist, the same condition passed when the behavior was created.
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setEnabled(isLandscape && hasPlaylist);
            }

            {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) skipMarker.getView().getLayoutParams();
                params.rightMargin = edgeMargin + padding;
                params.leftMargin = edgeMargin + padding;
                // The skip marker also lives inside the LTR bottom bar container, so it gets its
                // own direction like the now-playing view.
                skipMarker.getView().setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            }
        }
    }

    /**
     * Creates every component in a fixed order; later children of the same ViewGroup are drawn
     * over earlier ones by default, so this order sets the stacking from the thumbnail at the
     * bottom up to the bars and overlays.
     */
    @Override
    protected void initComponents() {
        // Must run first because the add methods read isLandscape, isRtl, edgeMargin, hasPlaylist
        // and hasAdvancedAnnotation.
        refreshParams();

        // The id has to be set before any child is added, since every constraint to the parent is
        // built from parentView.getId().
        parentView.setId(R.id.component_parent);

        addThumbnail();
        addOverlay();
        addDimOverlay();
        addExternalOverlay();
        addErrorOverlay();
        addNerdStatsOverlay();
        addPlaybackControls();
        addAdPlaybackControls();
        addDelayedLoadControls();
        addRestartControls();
        addLoading();
        addTopBar();
        // addBottomBar must precede addSkipMarker, which reads bottomBarContainer and timeBar, and
        // precede any call to getTimeBarHeight, which reads bottomBarContainer's resources.
        addBottomBar();
        addPlaylist();
        addWatermark();
        addChannelLogo();
        addSkipMarker();

        // Posted after the runnables queued by addTopBar and addBottomBar, so by queue order the
        // flag flips only after both containers have been attached.
        parentView.post(() -> isInitialized = true);
    }

    /**
     * Snapshots the view model and configuration into fields; it does no layout work itself.
     */
    private void refreshParams() {
        isRtl = mainViewModel.uiViewModel.isRtl;
        isLandscape = ScreenUtils.isLandscape(parentView.getContext());
        edgeMargin = isLandscape ? LANDSCAPE_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        // Only checks for a non-null playlist, so an empty playlist still counts as present.
        hasPlaylist = mainViewModel.relatedVideosViewModel.playlist != null;
        // Only affects the time bar height chosen by getTimeBarHeight.
        hasAdvancedAnnotation = mainViewModel.metadataViewModel.hasAdvancedAnnotation();
    }

    /**
     * Full-size view pinned to all four parent edges; added first, so it sits beneath every other
     * component in parentView.
     */
    private void addThumbnail() {
        DorisContentThumbnailView contentThumbnailView = new DorisContentThumbnailView(parentView, mainViewModel);
        contentThumbnailView.setId(R.id.component_thumbnail);

        thumbnail = new DorisContentThumbnailComponent(contentThumbnailView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(contentThumbnailView, layoutParams);
    }

    /**
     * Full-size controls overlay pinned to all parent edges, stacked directly above the thumbnail.
     */
    private void addOverlay() {
        DorisControlsOverlayView controlsOverlayView = new DorisControlsOverlayView(parentView, mainViewModel);
        controlsOverlayView.setId(R.id.component_overlay);

        overlay = new DorisControlsOverlayComponent(controlsOverlayView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(controlsOverlayView, layoutParams);
    }

    /**
     * Full-size dim layer; unlike most components it is also handed the overlay view model.
     */
    private void addDimOverlay() {
        DorisDimOverlayView dimOverlayView = new DorisDimOverlayView(parentView, mainViewModel);
        dimOverlayView.setId(R.id.component_dim_overlay);

        dim = new DorisDimOverlayComponent(dimOverlayView, mainViewModel.overlayViewModel);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(dimOverlayView, layoutParams);
    }

    /**
     * Full-size layer whose component is given the BaseOverlay passed into the constructor.
     */
    private void addExternalOverlay() {
        DorisExternalOverlayView externalOverlayView = new DorisExternalOverlayView(parentView, mainViewModel);
        externalOverlayView.setId(R.id.component_external_overlay);

        externalOverlay = new DorisExternalOverlayComponent(externalOverlayView, baseOverlay);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(externalOverlayView, layoutParams);
    }

    /**
     * Full-size error layer, stacked above the dim and external overlays.
     */
    private void addErrorOverlay() {
        DorisErrorOverlayView errorOverlayView = new DorisErrorOverlayView(parentView, mainViewModel);
        errorOverlayView.setId(R.id.component_error_overlay);

        error = new DorisErrorOverlayComponent(errorOverlayView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(errorOverlayView, layoutParams);
    }

    /**
     * Sized to match the parent but constrained only at its start, top and bottom edges.
     */
    private void addNerdStatsOverlay() {
        DorisNerdStatsView nerdStatsView = new DorisNerdStatsView(parentView, mainViewModel);
        nerdStatsView.setId(R.id.component_nerd_stats);

        nerdStats = new DorisNerdStatsComponent(nerdStatsView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(nerdStatsView, layoutParams);
    }

    /**
     * Wraps its content and is centered by constraints on all four parent edges.
     */
    private void addPlaybackControls() {
        DorisPlaybackControlsView controlsView = new DorisPlaybackControlsView(parentView, mainViewModel);
        controlsView.setId(R.id.component_playback_controls);

        controls = new DorisPlaybackControlsComponent(controlsView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(controlsView, layoutParams);
    }

    /**
     * Centered the same way as the playback controls and added just after them, so it draws over
     * them where they overlap.
     */
    private void addAdPlaybackControls() {
        DorisAdPlaybackControlsView controlsView = new DorisAdPlaybackControlsView(parentView, mainViewModel);

        adControls = new DorisAdPlaybackControlsComponent(controlsView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(controlsView, layoutParams);
    }

    private void addDelayedLoadControls() {
        DorisDelayedLoadControlsView resumeControlsView = new DorisDelayedLoadControlsView(parentView, mainViewModel);
        resumeControlsView.setId(R.id.component_resume_controls);

        delayedLoadControls = new DorisDelayedLoadControlsComponent(resumeControlsView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(resumeControlsView, layoutParams);
    }

    /**
     * Full-size view whose horizontal margins come from edgeMargin; onConfigurationChanged later
     * rewrites the same two margins.
     */
    private void addRestartControls() {
        DorisRestartControlsView restartControlsView = new DorisRestartControlsView(parentView, mainViewModel);
        restartControlsView.setId(R.id.component_restart_controls);

        restartControls = new DorisRestartControlsComponent(restartControlsView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        layoutParams.leftMargin = edgeMargin + LANDSCAPE_TOP_EDGE_MARGIN_PX;
        layoutParams.rightMargin = edgeMargin + LANDSCAPE_TOP_EDGE_MARGIN_PX;
        parentView.addView(restartControlsView, layoutParams);
    }

    /**
     * Square view sized from uiViewModel.loadingViewSize and centered in the parent.
     */
    private void addLoading() {
        DorisLoadingView loadingView = new DorisLoadingView(parentView, mainViewModel);
        loadingView.setId(R.id.component_loading);

        loading = new DorisLoadingComponent(loadingView);
        final int loadingViewSize = mainViewModel.uiViewModel.loadingViewSize;
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(loadingViewSize, loadingViewSize);
        layoutParams.startToStart = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.bottomToBottom = parentView.getId();
        parentView.addView(loadingView, layoutParams);
    }

    /**
     * Builds a full-width top container holding the close button and the top bar, the bar
     * stretching from the button's end to the container's end.
     */
    private void addTopBar() {
        topBarContainer = new ConstraintLayout(parentView.getContext());
        topBarContainer.setId(R.id.component_top_bar_container);
        ConstraintLayout.LayoutParams topBarContainerParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        topBarContainerParams.startToStart = parentView.getId();
        topBarContainerParams.endToEnd = parentView.getId();
        topBarContainerParams.topToTop = parentView.getId();

        DorisCloseButtonView closeButtonView = new DorisCloseButtonView(parentView, mainViewModel);
        closeButtonView.setId(R.id.component_close);

        close = new DorisCloseButtonComponent(closeButtonView);
        ConstraintLayout.LayoutParams closeButtonParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.startToStart = topBarContainer.getId();
        closeButtonParams.topToTop = topBarContainer.getId();
        closeButtonParams.bottomToBottom = topBarContainer.getId();
        closeButtonParams.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        // Same rule as in onConfigurationChanged: 24 px in landscape or -4 px in portrait for LTR,
        // and 0 in RTL.
        closeButtonParams.leftMargin = isRtl
                ? 0
                : edgeMargin - 12;

        DorisTopBarView topBarView = new DorisTopBarView(parentView, mainViewModel);
        topBarView.setId(R.id.component_top_bar);

        topBar = new DorisTopBarComponent(topBarView, mainViewModel);
        // Zero width with start and end constraints makes the top bar fill the space between the
        // close button and the container's end.
        ConstraintLayout.LayoutParams topBarParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Can reference the close button by id before the button is added, because constraints are
        // resolved only at layout time.
        topBarParams.startToEnd = closeButtonView.getId();
        topBarParams.endToEnd = topBarContainer.getId();
        topBarParams.topToTop = topBarContainer.getId();
        topBarParams.topMargin = isLandscape ? LANDSCAPE_TOP_EDGE_MARGIN_PX : PORTRAIT_EDGE_MARGIN_PX;
        topBarParams.leftMargin = edgeMargin;
        topBarParams.rightMargin = edgeMargin;

        topBarContainer.addView(topBarView, topBarParams);

        // The close button and the container are attached later on the UI queue, after everything
        // else added synchronously in initComponents, so the container ends up above those earlier
        // children.
        parentView.post(() -> {
            topBarContainer.addView(closeButtonView, closeButtonParams);
            parentView.addView(topBarContainer, topBarContainerParams);
        });
    }

    /**
     * Builds the bottom container holding the screen controls, time bar, now-playing view and,
     * later, the skip marker; the time bar fills the space left of the screen controls.
     */
    private void addBottomBar() {
        bottomBarContainer = new ConstraintLayout(parentView.getContext());
        bottomBarContainer.setId(R.id.component_bottom_bar_container);
        // The bar is forced LTR so the time bar always runs left to right; children that must
        // follow RTL set their own direction.
        bottomBarContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        ConstraintLayout.LayoutParams bottomBarContainerParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        bottomBarContainerParams.startToStart = parentView.getId();
        bottomBarContainerParams.endToEnd = parentView.getId();
        bottomBarContainerParams.bottomToBottom = parentView.getId();

        // Safe here because bottomBarContainer has just been created and getTimeBarHeight reads
        // its resources.
        final int timeBarHeight = getTimeBarHeight();

        DorisScreenControlsView screenControlsView = new DorisScreenControlsView(parentView, mainViewModel);
        screenControlsView.setId(R.id.component_screen_controls);

        screenControls = new DorisScreenControlsComponent(screenControlsView);
        // Height matches the time bar so both sit on the same line at the container's bottom.
        ConstraintLayout.LayoutParams screenControlsViewParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, timeBarHeight);
        screenControlsViewParams.endToEnd = bottomBarContainer.getId();
        screenControlsViewParams.bottomToBottom = bottomBarContainer.getId();
        screenControlsViewParams.rightMargin = edgeMargin;

        // In landscape this is 96 px with a playlist or 24 px without; in portrait the bottom
        // margin is 0.
        int bottomMargin = hasPlaylist ? 96 : edgeMargin - 12;
        screenControlsViewParams.bottomMargin = isLandscape ? bottomMargin : 0;
        bottomBarContainer.addView(screenControlsView, screenControlsViewParams);

        DorisTimeBarView timeBarView = new DorisTimeBarView(parentView, mainViewModel);
        timeBarView.setId(R.id.component_time_bar);

        timeBar = new DorisTimeBarComponent(timeBarView);
        // Zero width plus start and end constraints: the time bar spans from the container's start
        // to the screen controls' start.
        ConstraintLayout.LayoutParams timeBarParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        timeBarParams.startToStart = bottomBarContainer.getId();
        timeBarParams.endToStart = screenControlsView.getId();
        timeBarParams.bottomToBottom = bottomBarContainer.getId();
        timeBarParams.bottomMargin = isLandscape ? bottomMargin : 0;
        timeBarParams.leftMargin = edgeMargin;

        int padding = ScreenUtils.convertDpToPixel(rootView.getContext(), TIME_BAR_OFFSET_DP);

        // Built against the root view rather than parentView, unlike the bar's other children.
        DorisNowPlayingView nowPlayingView = new DorisNowPlayingView(rootView, mainViewModel);
        nowPlayingView.setId(R.id.component_watch_from);

        nowPlaying = new DorisNowPlayingComponent(nowPlayingView);
        ConstraintLayout.LayoutParams nowPlayingParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        nowPlayingParams.startToStart = bottomBarContainer.getId();
        nowPlayingParams.endToEnd = bottomBarContainer.getId();
        // Anchored to the time bar by id, using timeBar which was assigned a few lines above.
        nowPlayingParams.bottomToBottom = timeBar.getView().getId();
        nowPlayingParams.horizontalBias = 0;

        int bottomOffset = ScreenUtils.convertDpToPixel(rootView.getContext(), TIME_BAR_OFFSET_DP + 1);
        // The bottom edges are aligned, so this margin equals the time bar height plus 11 dp to
        // place the view just above it.
        nowPlayingParams.bottomMargin = timeBarHeight + bottomOffset;
        nowPlayingParams.leftMargin = isRtl ? 0 : edgeMargin + padding;
        nowPlayingParams.rightMargin = isRtl ? edgeMargin + padding : 0;
        if (isRtl) {
            nowPlayingView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            nowPlayingView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        bottomBarContainer.addView(nowPlayingView, nowPlayingParams);

        // The container and time bar are attached after the rest of initComponents; the
        // now-playing and skip-marker constraints naming the time bar resolve once this runs and
        // layout occurs.
        parentView.post(() -> {
            parentView.addView(bottomBarContainer, bottomBarContainerParams);
            bottomBarContainer.addView(timeBarView, timeBarParams);
        });
    }

    /**
     * Uses the advanced height only when both the annotation flag and landscape hold; any other
     * combination uses the simple height, for example portrait with advanced annotation.
     */
    private int getTimeBarHeight() {
        return hasAdvancedAnnotation && isLandscape
                ? bottomBarContainer.getResources().getDimensionPixelSize(R.dimen.advance_time_bar_height)
                : bottomBarContainer.getResources().getDimensionPixelSize(R.dimen.simple_time_bar_height);
    }

    /**
     * Added to the root CoordinatorLayout at child index 1 rather than to parentView, and also
     * given the content view.
     */
    private void addWatermark() {
        DorisWatermarkView watermarkView = new DorisWatermarkView(rootView, contentView, mainViewModel);
        watermarkView.setId(R.id.component_watermark);

        watermark = new DorisWatermarkComponent(watermarkView);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // Index 1 places it just above the root's first child in drawing order, below children
        // added after it.
        rootView.addView(watermarkView, 1, layoutParams);
    }

    /**
     * Centered horizontally near the top of parentView with a fixed 60 dp width.
     */
    private void addChannelLogo() {
        DorisChannelLogoView channelLogoView = new DorisChannelLogoView(rootView, mainViewModel);
        channelLogoView.setId(R.id.component_channel_logo);

        channelLogo = new DorisChannelLogoComponent(channelLogoView);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ScreenUtils.convertDpToPixel(channelLogoView.getContext(), 60), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.startToStart = parentView.getId();
        layoutParams.topToTop = parentView.getId();
        layoutParams.endToEnd = parentView.getId();
        // Mixes units: 8 dp converted to pixels plus the raw 24 px landscape top margin.
        layoutParams.topMargin = ScreenUtils.convertDpToPixel(channelLogoView.getContext(), 8) + LANDSCAPE_TOP_EDGE_MARGIN_PX;
        parentView.addView(channelLogoView, layoutParams);
    }

    /**
     * The playlist is a root CoordinatorLayout child driven by a bottom-sheet behavior, not part
     * of the ConstraintLayout tree.
     */
    private void addPlaylist() {
        DorisPlaylistView playlistView = new DorisPlaylistView(rootView, mainViewModel);
        playlistView.setId(R.id.component_playlist);

        playlist = new DorisPlaylistComponent(playlistView);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Created with the same landscape-and-playlist condition that onConfigurationChanged later
        // passes to setEnabled.
        bottomSheetBehavior = new DorisBottomSheetBehavior<>(rootView.getContext(), isLandscape && hasPlaylist);
        layoutParams.setBehavior(bottomSheetBehavior);
        rootView.addView(playlistView, layoutParams);

        int padding = ScreenUtils.convertDpToPixel(rootView.getContext(), TIME_BAR_OFFSET_DP);
        // Same padding as onConfigurationChanged: edge margin plus 10 dp on the first, third and
        // fourth sides, 0 on the second.
        playlist.setListPadding(edgeMargin + padding, 0, edgeMargin + padding, edgeMargin + padding);
    }

    /**
     * Places the skip marker at the end of the bottom bar, measured from the time bar's bottom
     * edge.
     */
    private void addSkipMarker() {
        DorisSkipMarkerView markerView = new DorisSkipMarkerView(rootView, mainViewModel);
        markerView.setId(R.id.component_skip_marker);
        // Set explicitly because the marker's parent container is forced LTR.
        markerView.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        skipMarker = new DorisSkipMarkerComponent(markerView);
        int padding = ScreenUtils.convertDpToPixel(rootView.getContext(), TIME_BAR_OFFSET_DP);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.endToEnd = bottomBarContainer.getId();
        // Like the now-playing view, this refers to the time bar that is attached to the container
        // only later, in the posted runnable.
        layoutParams.bottomToBottom = timeBar.getView().getId();
        layoutParams.leftMargin = edgeMargin + padding;
        layoutParams.rightMargin = edgeMargin + padding;
        layoutParams.bottomMargin = ScreenUtils.convertDpToPixel(rootView.getContext(), 55);
        // ConstraintLayout uses this 12 dp margin instead of the 55 dp one when the time bar it is
        // anchored to is GONE.
        layoutParams.goneBottomMargin = ScreenUtils.convertDpToPixel(rootView.getContext(), 12);
        bottomBarContainer.addView(markerView, layoutParams);
    }

    /**
     * A component counts as visible only when its view exists and is exactly VISIBLE; INVISIBLE,
     * GONE and a null view all return false.
     */
    @Override
    public boolean isVisible(BaseComponent<?> component) {
        BaseView view = component.getView();
        if (view == null) {
            return false;
        }
        return view.getVisibility() == View.VISIBLE;
    }
}
