/*
 * A preview panel that inflates its own layout and shows either an annotation's thumbnail with a
 * gradient and title, or a bare bitmap frame. Both show methods load through Glide into the same
 * image view with a shared black placeholder, and differ only in whether the gradient and title
 * are visible.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;

public class PreviewImageView extends RelativeLayout {
    /**
     * One black drawable is reused by both loaders as the placeholder while an image is loading.
     */
    private ColorDrawable imagePreviewPlaceholder;
    private View imagePreviewGradient;
    private TextView titleTextView;
    private ImageView imagePreview;

    public PreviewImageView(Context context) {
        super(context);
        init();
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflation must come before the findViewById calls, or those lookups would find no
        // children.
        LayoutInflater.from(getContext()).inflate(R.layout.preview_image_layout, this);

        imagePreviewPlaceholder = new ColorDrawable(Color.BLACK);
        imagePreviewGradient = findViewById(R.id.image_preview_gradient);
        imagePreview = findViewById(R.id.image_preview);
        titleTextView = findViewById(R.id.text_preview);
    }

    public void showAnnotation(Annotation annotation) {
        // A null annotation leaves the view as it was, including the previous image and title.
        if (annotation == null) {
            return;
        }

        // The image loads from the thumbnail URL and is center-cropped.
        Glide.with(this)
                .load(annotation.getThumbnailUrl())
                .placeholder(imagePreviewPlaceholder)
                .centerCrop()
                .into(imagePreview);
        imagePreviewGradient.setVisibility(VISIBLE);
        titleTextView.setVisibility(VISIBLE);

        titleTextView.setText(annotation.getName());
    }

    public void showBif(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Glide.with(this)
                .load(bitmap)
                .placeholder(imagePreviewPlaceholder)
                .centerCrop()
                .into(imagePreview);
        // These views stay hidden until showAnnotation shows them again.
        imagePreviewGradient.setVisibility(GONE);
        titleTextView.setVisibility(GONE);
    }
}
