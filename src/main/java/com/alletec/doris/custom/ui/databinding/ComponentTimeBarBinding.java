/*
 * Binds the views of component_time_bar: a preview image, live, position and duration texts, the
 * DorisTimeBar and its wrapper. The layout is inflated straight into a parent the caller supplies,
 * and that parent, not a new view, becomes the binding's root. bind then finds each of the six
 * views by id among the root's children. It stops with the resource name of the first one missing.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.bottombar.DorisTimeBar;
import com.alletec.doris.custom.ui.view.components.bottombar.PreviewImageView;

public final class ComponentTimeBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final PreviewImageView previewImageView;

  @NonNull
  public final TextView textLive;

  @NonNull
  public final TextView textViewDuration;

  @NonNull
  public final TextView textViewPosition;

  @NonNull
  public final DorisTimeBar timeBar;

  @NonNull
  public final RelativeLayout timeBarWrapper;

  private ComponentTimeBarBinding(@NonNull View rootView,
      @NonNull PreviewImageView previewImageView, @NonNull TextView textLive,
      @NonNull TextView textViewDuration, @NonNull TextView textViewPosition,
      @NonNull DorisTimeBar timeBar, @NonNull RelativeLayout timeBarWrapper) {
    this.rootView = rootView;
    this.previewImageView = previewImageView;
    this.textLive = textLive;
    this.textViewDuration = textViewDuration;
    this.textViewPosition = textViewPosition;
    this.timeBar = timeBar;
    this.timeBarWrapper = timeBarWrapper;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentTimeBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent at once, so there is no
    // detached option, and bind works on parent itself.
    inflater.inflate(R.layout.component_time_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static ComponentTimeBarBinding bind(@NonNull View rootView) {
    // Holds the resource id of the lookup in progress, so after a break it names the view that was
    // not found.
    int id;
    // Each lookup breaks out of this labelled block on null, and the return inside it runs only
    // when all six views are found. Checks run in field order, so if both text_live and time_bar
    // were missing, the message would name text_live.
    missingId: {
      id = R.id.preview_image_view;
      PreviewImageView previewImageView = ViewBindings.findChildViewById(rootView, id);
      if (previewImageView == null) {
        break missingId;
      }

      id = R.id.text_live;
      TextView textLive = ViewBindings.findChildViewById(rootView, id);
      if (textLive == null) {
        break missingId;
      }

      id = R.id.text_view_duration;
      TextView textViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewDuration == null) {
        break missingId;
      }

      id = R.id.text_view_position;
      TextView textViewPosition = ViewBindings.findChildViewById(rootView, id);
      if (textViewPosition == null) {
        break missingId;
      }

      id = R.id.time_bar;
      DorisTimeBar timeBar = ViewBindings.findChildViewById(rootView, id);
      if (timeBar == null) {
        break missingId;
      }

      id = R.id.time_bar_wrapper;
      RelativeLayout timeBarWrapper = ViewBindings.findChildViewById(rootView, id);
      if (timeBarWrapper == null) {
        break missingId;
      }

      return new ComponentTimeBarBinding(rootView, previewImageView, textLive, textViewDuration,
          textViewPosition, timeBar, timeBarWrapper);
    }
    // getResourceName turns the numeric id into its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
