/*
 * Holds typed references to the views of the now-playing layout: the root RelativeLayout plus
 * label, live-dot image, time and title children. inflate creates the layout and always delegates
 * to bind. bind looks up each child by ID in a fixed order and throws NullPointerException naming
 * the first one it cannot find.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;

/**
 * ViewBinding for {@code component_now_playing.xml}.
 */
public final class ComponentNowPlayingBinding implements ViewBinding{
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView nowPlayingLabel;

  @NonNull
  public final ImageView nowPlayingLiveDot;

  @NonNull
  public final TextView nowPlayingTime;

  @NonNull
  public final TextView nowPlayingTitle;

  private ComponentNowPlayingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView nowPlayingLabel, @NonNull ImageView nowPlayingLiveDot,
      @NonNull TextView nowPlayingTime, @NonNull TextView nowPlayingTitle) {
    this.rootView = rootView;
    this.nowPlayingLabel = nowPlayingLabel;
    this.nowPlayingLiveDot = nowPlayingLiveDot;
    this.nowPlayingTime = nowPlayingTime;
    this.nowPlayingTitle = nowPlayingTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentNowPlayingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentNowPlayingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false so layout params come from parent without
    // attaching. Attaching happens separately below; passing true with a null parent throws on
    // addView.
    View root = inflater.inflate(R.layout.component_now_playing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentNowPlayingBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so after a break it still holds the ID of the view that
    // was missing. Only the first missing view is reported.
    missingId: {
      id = R.id.now_playing_label;
      TextView nowPlayingLabel = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingLabel == null) {
        break missingId;
      }

      id = R.id.now_playing_live_dot;
      ImageView nowPlayingLiveDot = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingLiveDot == null) {
        break missingId;
      }

      id = R.id.now_playing_time;
      TextView nowPlayingTime = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingTime == null) {
        break missingId;
      }

      id = R.id.now_playing_title;
      TextView nowPlayingTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingTitle == null) {
        break missingId;
      }

      // Requires the root itself to be a RelativeLayout; any other view type fails here with
      // ClassCastException.
      return new ComponentNowPlayingBinding((RelativeLayout) rootView, nowPlayingLabel,
          nowPlayingLiveDot, nowPlayingTime, nowPlayingTitle);
    }
    // Turns the numeric ID into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
