/*
 * Binds the three views of preview_image_layout to a parent the caller supplies: an image, a plain
 * View named as a gradient, and a text label. inflate adds the layout straight into that parent
 * and binds the parent, so the binding's root is the caller's ViewGroup. bind finds each view by
 * id in turn and throws a NullPointerException naming the first id not found.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;

public final class PreviewImageLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView imagePreview;

  /**
   * Typed as a plain View, so a view of any class with this id satisfies the lookup.
   */
  @NonNull
  public final View imagePreviewGradient;

  @NonNull
  public final TextView textPreview;

  private PreviewImageLayoutBinding(@NonNull View rootView, @NonNull ImageView imagePreview,
      @NonNull View imagePreviewGradient, @NonNull TextView textPreview) {
    this.rootView = rootView;
    this.imagePreview = imagePreview;
    this.imagePreviewGradient = imagePreviewGradient;
    this.textPreview = textPreview;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviewImageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.preview_image_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static PreviewImageLayoutBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so the error after the block can name it. For example, if
    // image_preview is found but image_preview_gradient is not, the message carries the resource
    // name of image_preview_gradient.
    int id;
    missingId: {
      id = R.id.image_preview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.image_preview_gradient;
      View imagePreviewGradient = ViewBindings.findChildViewById(rootView, id);
      if (imagePreviewGradient == null) {
        break missingId;
      }

      id = R.id.text_preview;
      TextView textPreview = ViewBindings.findChildViewById(rootView, id);
      if (textPreview == null) {
        break missingId;
      }

      return new PreviewImageLayoutBinding(rootView, imagePreview, imagePreviewGradient,
          textPreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
