/*
 * Wraps the component_watermark layout, whose root is an AppCompatImageView exposed both by
 * getRoot and as imageViewWatermark. Both inflate overloads finish in bind, which casts the root
 * instead of looking up children.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.custom.ui.R;

public final class ComponentWatermarkBinding implements ViewBinding {
  @NonNull
  private final AppCompatImageView rootView;

  @NonNull
  public final AppCompatImageView imageViewWatermark;

  private ComponentWatermarkBinding(@NonNull AppCompatImageView rootView,
      @NonNull AppCompatImageView imageViewWatermark) {
    this.rootView = rootView;
    this.imageViewWatermark = imageViewWatermark;
  }

  @Override
  @NonNull
  public AppCompatImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentWatermarkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: with a null parent and false, the view gets no parent layout params and
    // is added nowhere. The caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentWatermarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.component_watermark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentWatermarkBinding bind(@NonNull View rootView) {
    // Catches callers that ignore @NonNull. A non-null view of the wrong type fails at the cast
    // below instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    AppCompatImageView imageViewWatermark = (AppCompatImageView) rootView;

    return new ComponentWatermarkBinding((AppCompatImageView) rootView, imageViewWatermark);
  }
}
