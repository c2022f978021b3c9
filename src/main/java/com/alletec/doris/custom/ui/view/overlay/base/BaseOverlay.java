/*
 * Base for overlays that start hidden and record the landscape screen size. Subclasses provide
 * show and hide, their content views and a Type. The close listener is stored here for subclasses
 * to call.
 */
package com.alletec.doris.custom.ui.view.overlay.base;

import android.content.Context;
import android.widget.FrameLayout;

import com.alletec.doris.custom.utils.ScreenUtils;

import java.util.List;

public abstract class BaseOverlay extends FrameLayout {

    protected Context context;
    protected int screenWidth;
    protected int screenHeight;
    protected OnCloseListener onCloseListener;

    protected static final int DURATION_MS = 300;

    public BaseOverlay(Context context) {
        super(context);
        this.context = context;
        screenHeight = ScreenUtils.getLandscapeScreenHeight(context);
        screenWidth = ScreenUtils.getLandscapeScreenWidth(context);
        // Overlays stay GONE until a subclass's show runs.
        setVisibility(GONE);
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    abstract public void show(Runnable hideInteractions);

    abstract public void hide(Runnable showInteractions);

    public void hideImmediately(Runnable showInteractions) {
        setVisibility(GONE);
        // showInteractions runs right after the overlay goes GONE, with no animation, and must not
        // be null.
        showInteractions.run();
    }

    abstract public List<IOverlayContentView> getContentViews();
    abstract public Type getType();

    public boolean shouldDismissOnRotation() {
        return true;
    }

    public enum Type {
        SIDE,
        BOTTOM,
        EXPANDED,
        FULL
    }

    public interface OnCloseListener {
        void onClose();
    }
}
