/*
 * Wraps the component_skip_marker layout, whose root view is itself a TextView, so the binding
 * holds one view under two names: the private root and skipButton. Callers either inflate a new
 * view or bind an existing one, and both paths end in bind, which casts the root and builds the
 * binding.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.custom.ui.R;

public final class ComponentSkipMarkerBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView skipButton;

  private ComponentSkipMarkerBinding(@NonNull TextView rootView, @NonNull TextView skipButton) {
    this.rootView = rootView;
    this.skipButton = skipButton;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentSkipMarkerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentSkipMarkerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout params but leaves attaching to
    // the explicit addView below. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.component_skip_marker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentSkipMarkerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if rootView is not a TextView.
    TextView skipButton = (TextView) rootView;

    return new ComponentSkipMarkerBinding((TextView) rootView, skipButton);
  }
}
