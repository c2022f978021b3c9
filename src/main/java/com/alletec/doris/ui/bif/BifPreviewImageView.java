/*
 * Shows a single preview bitmap inside a RelativeLayout that inflates its own child layout. Each
 * constructor calls init, which inflates the layout into this view and caches the inner ImageView
 * and a black placeholder, so showBif can run any time after construction. showBif hands the
 * bitmap to Glide, which center-crops it, rounds its corners and draws it into the cached
 * ImageView.
 */
package com.alletec.doris.ui.bif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.alletec.doris.ui.R;

public class BifPreviewImageView extends RelativeLayout {

    private ImageView imagePreview;
    /**
     * One black drawable is made in init and reused by every showBif call rather than made per
     * load.
     */
    private ColorDrawable imagePreviewPlaceholder;

    public BifPreviewImageView(Context context) {
        super(context);
        init();
    }

    public BifPreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BifPreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated into this view as parent, so its children become children here
        // and the findViewById on the next line can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.bif_preview_image_view, this);
        imagePreviewPlaceholder = new ColorDrawable(Color.BLACK);
        imagePreview = findViewById(R.id.previewImageView);
    }

    public void showBif(Bitmap bitmap) {
        // A null bitmap starts no Glide request, so whatever image was loaded last stays on
        // screen.
        if (bitmap == null) {
            return;
        }
        // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped frame;
        // Glide takes the radius of 8 in pixels, not dp.
        RequestOptions options = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(8));

        Glide.with(imagePreview).load(bitmap)
                .placeholder(imagePreviewPlaceholder)
                .apply(options)
                .into(imagePreview);
    }
}
