/*
 * Wraps a layout whose root is itself a RecyclerView. There are no child views to look up, so bind
 * only checks for null and casts the root.
 */
package com.alletec.doris.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.alletec.doris.ui.R;

/**
 * A view binding class for the track_list.xml layout.
 * From there you can access the views in the layout and set their values programmatically.
 */
public final class TrackListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  private TrackListBinding(@NonNull RecyclerView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static TrackListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrackListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is handled by hand so that parent supplies layout params even when it is not
    // attached; attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.track_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackListBinding bind(@NonNull View rootView) {
    // There are no child IDs to check here, so the only validation is this null check, which fails
    // with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RecyclerView throws ClassCastException.
    return new TrackListBinding((RecyclerView) rootView);
  }
}
