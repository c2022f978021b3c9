/*
 * Hosts a supplied view as overlay content and shows or hides the first SurfaceView found among
 * that view's direct children as the overlay is shown or hidden. Each toggle is posted to the
 * hosted view's message queue rather than run at once.
 */
package com.telrorix.video.dorisui.overlay.tvxray;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

/**
 * Basic implementation of overlay view for video player
 */
public class TvxOverlayView extends RelativeLayout implements IOverlayContentView {

    private final View tvxView;

    public TvxOverlayView(@NonNull Context context, View tvxView) {
        super(context);
        this.tvxView = tvxView;
        addView(tvxView);
    }

    @Override
    public void onShow() {
        // Posting defers the visibility change until the hosted view's queue runs it, after work
        // already queued there.
        this.tvxView.post(() -> {
            showSurfaceView(true);
        });
    }

    @Override
    public void onHide() {
        this.tvxView.post(() -> {
            showSurfaceView(false);
        });
    }

    public View getTvxView() {
        return tvxView;
    }

    /**
     * Only direct children are searched, and only the first SurfaceView is toggled; a hosted view
     * that is not a ViewGroup leaves nothing to change.
     */
    private void showSurfaceView(boolean isShown) {
        if (!(tvxView instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup)tvxView).getChildCount(); i++){
            View view = ((ViewGroup)tvxView).getChildAt(i);
            if(view instanceof SurfaceView){
                view.setVisibility(isShown ? View.VISIBLE : View.GONE);
                break;
            }
        }
    }

    @Override
    public View getAsView() {
        return this;
    }
}
