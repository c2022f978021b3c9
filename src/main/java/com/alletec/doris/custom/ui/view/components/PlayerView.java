/*
 * Builds the player's view tree in code and adds itself as child 0 of the root coordinator layout.
 * Inside the frame, from bottom to top, are the aspect-ratio content frame, a ConstraintLayout for
 * the components, and the ad overlay frame. The content frame holds the primary surface, a hidden
 * secondary surface, a black shutter and the subtitles. The ad overlay frame is handed to media3
 * through AdViewProvider. Once the tree exists, the constructor creates the components and
 * initializes them; touches and configuration changes are then forwarded to the components and,
 * when set, to the plugins.
 */
package com.alletec.doris.custom.ui.view.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.plugin.ViewPlugins;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

import java.util.List;

/**
 * The player view: the video surfaces in an aspect-ratio frame, a shutter over them until the first frame,
 * subtitles, the ad overlay and the components. It is the first child of the root layout.
 */
@SuppressLint("ViewConstructor")
public class PlayerView extends FrameLayout implements AdViewProvider {

    /**
     * Kept public so owners can reach the root; the same instance is passed to the components.
     */
    public final DorisCoordinatorLayout rootView;
    public PlayerViewComponents components;
    /**
     * Null until the owner assigns it, so onTouchEvent and onConfigurationChanged check for null
     * before using it.
     */
    public ViewPlugins plugins;

    private final AspectRatioFrameLayout contentView;
    private final SurfaceView surfaceView;
    private final SurfaceView secondarySurfaceView;
    private final View shutterView;
    private final SubtitleView subtitleView;
    private final FrameLayout adOverlayView;
    private final ConstraintLayout parentView;
    @Nullable
    private final BaseOverlay overlayView;

    public PlayerView(DorisCoordinatorLayout rootView, @Nullable BaseOverlay overlayView, MainViewModel viewModel) {
        super(rootView.getContext());
        Context context = rootView.getContext();
        this.rootView = rootView;
        this.overlayView = overlayView;
        setBackgroundColor(Color.BLACK);

        contentView = new AspectRatioFrameLayout(context);
        contentView.setId(R.id.doris_content_frame);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        surfaceView = new SurfaceView(context);
        surfaceView.setId(R.id.doris_surface_view);
        contentView.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        secondarySurfaceView = new SurfaceView(context);
        secondarySurfaceView.setId(R.id.doris_secondary_surface_view);
        // Draws the secondary surface above the primary surface. It stays GONE until a caller
        // shows it through getSecondarySurfaceView.
        secondarySurfaceView.setZOrderMediaOverlay(true);
        secondarySurfaceView.setVisibility(GONE);
        contentView.addView(secondarySurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A FrameLayout draws children in the order they were added, so the shutter covers both
        // surfaces, and the subtitles added next draw above the shutter.
        shutterView = new View(context);
        shutterView.setId(R.id.doris_shutter);
        shutterView.setBackgroundColor(Color.BLACK);
        contentView.addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        subtitleView = new SubtitleView(context);
        subtitleView.setId(R.id.doris_subtitles);
        // Subtitle style and size follow the user's system caption settings.
        subtitleView.setUserDefaultStyle();
        subtitleView.setUserDefaultTextSize();
        contentView.addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added before the ad overlay frame, so ad views draw above every component.
        parentView = new ConstraintLayout(context);
        addView(parentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        adOverlayView = new FrameLayout(context);
        adOverlayView.setId(R.id.doris_ad_overlay);
        addView(adOverlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Index 0 places the player view beneath any views already in the root layout.
        rootView.addView(this, 0, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Created last because the components need parentView and contentView to exist;
        // initComponents adds the component views to them.
        components = new DorisPlayerViewComponents(rootView, parentView, contentView, overlayView, viewModel);
        components.initComponents();
    }

    @Nullable
    public BaseOverlay getOverlayView() {
        return overlayView;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public SurfaceView getSecondarySurfaceView() {
        return secondarySurfaceView;
    }

    public View getShutterView() {
        return shutterView;
    }

    public void zoomIn() {
        // Zoom fills the frame and crops the video where the aspect ratios differ; zoomOut
        // switches back to fit, which letterboxes instead.
        contentView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
    }

    public void zoomOut() {
        contentView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    public void setAspectRatio(float aspectRatio) {
        // The ratio is width over height, so 16:9 video gives about 1.78.
        contentView.setAspectRatio(aspectRatio);
    }

    public void showCues(List<Cue> cues) {
        subtitleView.setCues(cues);
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return adOverlayView;
    }

    /**
     * Touches that no component took (taps on the video) go to the gesture manager.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without plugins, the default FrameLayout handling applies.
        if (plugins == null) {
            return super.onTouchEvent(event);
        }
        plugins.gestureManager.onTouchEvent(event);
        // Returning true after ACTION_DOWN keeps the following MOVE and UP events coming here, so
        // the gesture manager sees the whole gesture.
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Components are laid out before the plugin reports any orientation change.
        components.onConfigurationChanged(newConfig);
        if (plugins != null) {
            plugins.viewConfigChangePlugin.onConfigurationChanged(newConfig);
        }
    }
}
