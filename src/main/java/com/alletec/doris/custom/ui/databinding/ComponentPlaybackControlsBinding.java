/*
 * Holds typed references to the playback-controls layout: the root RelativeLayout, forward, play
 * and rewind image buttons, a rewind wrapper layout and three text views. inflate creates the
 * layout from component_playback_controls and then calls bind. bind resolves all seven children by
 * ID in a fixed order, building the binding only when every one is found. Otherwise it throws
 * NullPointerException naming the first missing ID.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;

/**
 * ViewBinding for {@code component_playback_controls.xml}.
 */
public final class ComponentPlaybackControlsBinding implements ViewBinding{
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonForward;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final ImageButton buttonRewind;

  /**
   * Unlike the other children this is a RelativeLayout, so the lookup below is typed to match.
   */
  @NonNull
  public final RelativeLayout rewindWrapper;

  @NonNull
  public final TextView textForward;

  @NonNull
  public final TextView textRewind;

  @NonNull
  public final TextView textSeekSeconds;

  private ComponentPlaybackControlsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonForward, @NonNull ImageButton buttonPlay,
      @NonNull ImageButton buttonRewind, @NonNull RelativeLayout rewindWrapper,
      @NonNull TextView textForward, @NonNull TextView textRewind,
      @NonNull TextView textSeekSeconds) {
    this.rootView = rootView;
    this.buttonForward = buttonForward;
    this.buttonPlay = buttonPlay;
    this.buttonRewind = buttonRewind;
    this.rewindWrapper = rewindWrapper;
    this.textForward = textForward;
    this.textRewind = textRewind;
    this.textSeekSeconds = textSeekSeconds;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching; the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentPlaybackControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so parent only supplies layout params. The explicit
    // addView below does the attaching, and with a null parent and true it throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.component_playback_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentPlaybackControlsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID before the lookup so a break leaves the failing ID in id. The order
    // of the lookups decides which missing view is reported when several are absent.
    missingId: {
      id = R.id.button_forward;
      ImageButton buttonForward = ViewBindings.findChildViewById(rootView, id);
      if (buttonForward == null) {
        break missingId;
      }

      id = R.id.button_play;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.button_rewind;
      ImageButton buttonRewind = ViewBindings.findChildViewById(rootView, id);
      if (buttonRewind == null) {
        break missingId;
      }

      id = R.id.rewind_wrapper;
      RelativeLayout rewindWrapper = ViewBindings.findChildViewById(rootView, id);
      if (rewindWrapper == null) {
        break missingId;
      }

      id = R.id.text_forward;
      TextView textForward = ViewBindings.findChildViewById(rootView, id);
      if (textForward == null) {
        break missingId;
      }

      id = R.id.text_rewind;
      TextView textRewind = ViewBindings.findChildViewById(rootView, id);
      if (textRewind == null) {
        break missingId;
      }

      id = R.id.text_seek_seconds;
      TextView textSeekSeconds = ViewBindings.findChildViewById(rootView, id);
      if (textSeekSeconds == null) {
        break missingId;
      }

      // Casts the given root to RelativeLayout; a root of another type throws ClassCastException
      // even when all children are present.
      return new ComponentPlaybackControlsBinding((RelativeLayout) rootView, buttonForward,
          buttonPlay, buttonRewind, rewindWrapper, textForward, textRewind, textSeekSeconds);
    }
    // Resolves the numeric ID to its resource name for the exception message, which is the only
    // detail given about the failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
