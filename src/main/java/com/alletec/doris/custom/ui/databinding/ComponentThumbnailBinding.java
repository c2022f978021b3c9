/*
 * Wraps the component_thumbnail layout, whose root is a ThumbnailImageView that serves as both the
 * root and the imageThumbnail field. Both inflate overloads end in bind, which casts the given
 * view instead of searching its children.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.thumbnail.ThumbnailImageView;

public final class ComponentThumbnailBinding implements ViewBinding {
  @NonNull
  private final ThumbnailImageView rootView;

  @NonNull
  public final ThumbnailImageView imageThumbnail;

  private ComponentThumbnailBinding(@NonNull ThumbnailImageView rootView,
      @NonNull ThumbnailImageView imageThumbnail) {
    this.rootView = rootView;
    this.imageThumbnail = imageThumbnail;
  }

  @Override
  @NonNull
  public ThumbnailImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here. The view joins it through addView
    // below, and only when attachToParent is true; attachToParent true with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.component_thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentThumbnailBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if rootView is not a ThumbnailImageView; no lookup by id takes
    // place.
    ThumbnailImageView imageThumbnail = (ThumbnailImageView) rootView;

    return new ComponentThumbnailBinding((ThumbnailImageView) rootView, imageThumbnail);
  }
}
