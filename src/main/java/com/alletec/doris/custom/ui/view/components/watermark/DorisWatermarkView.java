/*
 * Draws a semi-transparent watermark image, laid out with CoordinatorLayout params, sized as a
 * fraction of the screen along one dimension and pinned to a corner. loadWatermark applies the
 * layout first, then loads the image with Glide from a URL rewritten to ask for that same size.
 * Margins follow the gap between rootView and contentView. They are recomputed on every
 * contentView layout change, through a listener added on attach and removed on detach.
 * Configuration changes recompute only the width or height.
 */
package com.alletec.doris.custom.ui.view.components.watermark;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.watermark.Watermark;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.utils.ScreenUtils;

public class DorisWatermarkView extends BaseView implements View.OnLayoutChangeListener {

    private static final float OPACITY = 0.75f;
    /**
     * Raw pixels, not dp, so the visible gap changes with screen density.
     */
    private static final int MARGIN_PX = 24;

    private final Watermark watermark;
    private final ViewGroup contentView;
    private final ViewGroup rootView;

    private ImageView imageWatermark;

    public DorisWatermarkView(ViewGroup rootView, ViewGroup contentView, MainViewModel viewModel) {
        super(rootView, viewModel);
        // The reference is read once here, so if the view model's field is later reassigned, this
        // view does not see it.
        this.watermark = viewModel.metadataViewModel.watermark;
        this.contentView = contentView;
        this.rootView = rootView;
    }

    @Override
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.component_watermark, this);
        imageWatermark = findViewById(R.id.image_view_watermark);
    }

    public boolean loadWatermark() {
        // With an invalid watermark nothing is styled or loaded, and the caller skips showing.
        if (!Watermark.isValid(watermark)) {
            return false;
        }
        // Styling and the URL rewrite both call getTargetSize, so the fetched image size matches
        // the layout size.
        applyStyle(watermark);
        Glide.with(this)
                .load(replaceUrl(watermark.getUrl()))
                .into(imageWatermark);
        return true;
    }

    private void applyStyle(Watermark watermark) {
        if (!Watermark.isValid(watermark)) {
            return;
        }

        setAlpha(OPACITY);

        // Only one side is fixed: WIDTH fixes the width and HEIGHT fixes the height, while the
        // other side wraps content. Any other dimension leaves both sides wrapping.
        final int targetSize = getTargetSize();
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                watermark.getDimension() == Watermark.Dimension.WIDTH ? targetSize : ViewGroup.LayoutParams.WRAP_CONTENT,
                watermark.getDimension() == Watermark.Dimension.HEIGHT ? targetSize : ViewGroup.LayoutParams.WRAP_CONTENT);

        // Uses the current global rects; onLayoutChange keeps the margins updated afterwards.
        adjustMargin(params);

        // A position other than these four leaves the params' default gravity.
        switch (watermark.getPosition()) {
            case TOP_LEFT:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_RIGHT:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case BOTTOM_LEFT:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        setLayoutParams(params);
    }

    /**
     * In landscape the height basis is the full screen height, otherwise a 16:9 frame of the
     * width. For example, in portrait at width 1080 the height basis is 1080*9/16 = 607. A WIDTH
     * ratio of 0.1 gives 108, and a HEIGHT ratio of 0.1 gives 60 after the cast truncates.
     */
    private int getTargetSize() {
        if (!Watermark.isValid(watermark)) {
            return -1;
        }
        final int targetWidth = ScreenUtils.getRealScreenWidth(getContext());
        final int targetHeight = ScreenUtils.isLandscape(getContext()) ?
                ScreenUtils.getRealScreenHeight(getContext()) :
                (ScreenUtils.getRealScreenWidth(getContext()) * 9) / 16;

        return (int) ((watermark.getDimension() == Watermark.Dimension.WIDTH ?
                targetWidth :
                targetHeight) * watermark.getSizeRatio());
    }

    /**
     * Swaps the first "original" in the URL for a size token, so target 108 with WIDTH gives
     * "108xAUTO" and target 60 with HEIGHT gives "AUTOx60". A URL without "original" is returned
     * unchanged.
     */
    private String replaceUrl(String url) {
        if (url == null || !Watermark.isValid(watermark)) {
            return null;
        }

        final int targetSize = getTargetSize();
        final String size;
        if (watermark.getDimension() == Watermark.Dimension.WIDTH) {
            size = targetSize + "xAUTO";
        } else {
            size = "AUTOx" + targetSize;
        }

        return url.replaceFirst("original", size);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!Watermark.isValid(watermark)) {
            return;
        }

        final int targetSize = getTargetSize();
        // The cast relies on applyStyle having set CoordinatorLayout params.
        final CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams)getLayoutParams();
        params.width = watermark.getDimension() == Watermark.Dimension.WIDTH ? targetSize : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = watermark.getDimension() == Watermark.Dimension.HEIGHT ? targetSize : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added here and removed in onDetachedFromWindow, so contentView holds it
        // only while this view is attached.
        contentView.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        contentView.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getLayoutParams();
        adjustMargin(params);
        setLayoutParams(params);
    }

    /**
     * Each margin is MARGIN_PX plus the distance between matching edges of rootView and
     * contentView in screen coordinates. For example, with root 0..1920 and content 240..1680,
     * left is 24+240 = 264 and right is 24+240 = 264. Math.abs makes the order of the two edges
     * irrelevant.
     */
    private void adjustMargin(CoordinatorLayout.LayoutParams params) {
        Rect contentBounds = new Rect();
        contentView.getGlobalVisibleRect(contentBounds);

        Rect bounds = new Rect();
        rootView.getGlobalVisibleRect(bounds);

        params.rightMargin = MARGIN_PX + Math.abs(bounds.right - contentBounds.right);
        params.topMargin = MARGIN_PX + Math.abs(bounds.top - contentBounds.top);
        params.leftMargin = MARGIN_PX + Math.abs(bounds.left - contentBounds.left);
        params.bottomMargin = MARGIN_PX + Math.abs(bounds.bottom - contentBounds.bottom);
    }
}
