/*
 * Holds up to three host-supplied content views and animates them in and out. A full view takes
 * priority; otherwise the type is EXPANDED when both a side view and a bottom view are given, else
 * SIDE or BOTTOM. show and hide animate each content view for DURATION_MS and post the interaction
 * callback after the same delay. create returns null when no content is supplied, so every overlay
 * built through it has at least one view.
 */
package com.alletec.doris.custom.ui.view.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;

import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

import java.util.ArrayList;
import java.util.List;

/**
 * External overlay holding the host content: a full view, or a side view and/or a bottom view.
 * Side content slides in from the end, bottom content from the bottom, full content fades in.
 */
public class DorisOverlay extends BaseOverlay {

    /**
     * Filled in add order; getContentViews returns this live list.
     */
    private final List<IOverlayContentView> contentViews = new ArrayList<>();
    private final Type type;

    public DorisOverlay(Context context,
                        @Nullable IOverlayContentView fullView,
                        @Nullable IOverlayContentView sideView,
                        @Nullable IOverlayContentView bottomView) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (fullView != null) {
            type = Type.FULL;
            add(fullView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            // With only a side view the type is SIDE, and with both it is EXPANDED. If the
            // constructor is called directly with all three null, the type is BOTTOM and the
            // overlay has no children.
            type = sideView != null && bottomView != null ? Type.EXPANDED
                    : sideView != null ? Type.SIDE : Type.BOTTOM;
            if (sideView != null) {
                // The side panel is a third of the screen width at the end edge, so a 1920 px
                // width gives 640 px.
                add(sideView, new LayoutParams(screenWidth / 3, LayoutParams.MATCH_PARENT, Gravity.END));
            }
            if (bottomView != null) {
                // The bottom panel is a third of the screen height, so a 1080 px height gives 360
                // px.
                add(bottomView, new LayoutParams(LayoutParams.MATCH_PARENT, screenHeight / 3, Gravity.BOTTOM));
            }
        }
    }

    /**
     * @return an overlay for the factory's content, or null when the factory gives none
     */
    @Nullable
    public static DorisOverlay create(Context context,
                                      @Nullable IOverlayContentView fullView,
                                      @Nullable IOverlayContentView sideView,
                                      @Nullable IOverlayContentView bottomView) {
        if (fullView == null && sideView == null && bottomView == null) {
            return null;
        }
        return new DorisOverlay(context, fullView, sideView, bottomView);
    }

    private void add(IOverlayContentView contentView, LayoutParams params) {
        contentViews.add(contentView);
        addView(contentView.getAsView(), params);
    }

    @Override
    public void show(Runnable hideInteractions) {
        // The overlay is made visible first so the entry animations can be seen.
        setVisibility(VISIBLE);
        for (IOverlayContentView contentView : contentViews) {
            View view = contentView.getAsView();
            // Resets each view to its off-screen start, so every show starts from the same place
            // even after an interrupted hide.
            moveOut(view);
            view.animate().translationX(0).translationY(0).alpha(1f).setDuration(DURATION_MS).start();
            contentView.onShow();
        }
        // hideInteractions runs once the entry animation's duration has passed.
        postDelayed(hideInteractions, DURATION_MS);
    }

    @Override
    public void hide(Runnable showInteractions) {
        for (IOverlayContentView contentView : contentViews) {
            View view = contentView.getAsView();
            // Content is told it is hiding before its exit animation starts.
            contentView.onHide();
            animateOut(view);
        }
        // This method does not change the overlay's visibility; only the content views animate
        // out.
        postDelayed(showInteractions, DURATION_MS);
    }

    @Override
    public void hideImmediately(Runnable showInteractions) {
        for (IOverlayContentView contentView : contentViews) {
            contentView.onHide();
        }
        super.hideImmediately(showInteractions);
    }

    private void moveOut(View view) {
        if (type == Type.FULL) {
            view.setAlpha(0f);
        } else if (isBottom(view)) {
            view.setTranslationY(screenHeight);
        } else {
            // In right-to-left layouts the END edge is on the left, so the panel starts at
            // -screenWidth and slides in from the left.
            view.setTranslationX(getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -screenWidth : screenWidth);
        }
    }

    private void animateOut(View view) {
        if (type == Type.FULL) {
            view.animate().alpha(0f).setDuration(DURATION_MS).start();
        } else if (isBottom(view)) {
            view.animate().translationY(screenHeight).setDuration(DURATION_MS).start();
        } else {
            view.animate().translationX(getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -screenWidth : screenWidth)
                    .setDuration(DURATION_MS).start();
        }
    }

    private boolean isBottom(View view) {
        // Only bottom views get exactly Gravity.BOTTOM in add; side views use END, so they fail
        // this check.
        return ((LayoutParams) view.getLayoutParams()).gravity == Gravity.BOTTOM;
    }

    @Override
    public List<IOverlayContentView> getContentViews() {
        return contentViews;
    }

    @Override
    public Type getType() {
        return type;
    }
}
