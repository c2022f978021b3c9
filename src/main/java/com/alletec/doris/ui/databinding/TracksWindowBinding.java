/*
 * Wraps the tracks window: an audio list and a subtitle list, each with a heading, a tracks
 * button, and three guidelines that position them. The one-argument inflate delegates to the
 * three-argument one, which inflates, optionally attaches, and calls bind. bind resolves all eight
 * children by ID in a fixed order. Because the constructor runs only after every lookup succeeds,
 * each public field is non-null for callers. Any missing view, including a guideline, stops the
 * search with a NullPointerException that names it.
 */
package com.alletec.doris.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.ui.R;

/**
 * A view binding class for the tracks_window.xml layout.
 * From there you can access the views in the layout and set their values programmatically.
 */
public final class TracksWindowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView audioTextView;

  /**
   * Guidelines are required just like the visible views, so a layout without one of the three
   * makes bind throw.
   */
  @NonNull
  public final Guideline endGuideline;

  @NonNull
  public final Guideline middleGuideline;

  @NonNull
  public final RecyclerView recyclerViewAudio;

  @NonNull
  public final RecyclerView recyclerViewSubtitle;

  @NonNull
  public final Guideline startGuideline;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final ImageView tracksButton;

  private TracksWindowBinding(@NonNull ConstraintLayout rootView, @NonNull TextView audioTextView,
      @NonNull Guideline endGuideline, @NonNull Guideline middleGuideline,
      @NonNull RecyclerView recyclerViewAudio, @NonNull RecyclerView recyclerViewSubtitle,
      @NonNull Guideline startGuideline, @NonNull TextView subtitleTextView,
      @NonNull ImageView tracksButton) {
    this.rootView = rootView;
    this.audioTextView = audioTextView;
    this.endGuideline = endGuideline;
    this.middleGuideline = middleGuideline;
    this.recyclerViewAudio = recyclerViewAudio;
    this.recyclerViewSubtitle = recyclerViewSubtitle;
    this.startGuideline = startGuideline;
    this.subtitleTextView = subtitleTextView;
    this.tracksButton = tracksButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TracksWindowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TracksWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for its layout params. The actual attach below runs only when
    // attachToParent is true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.tracks_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TracksWindowBinding bind(@NonNull View rootView) {
    int id;
    // The search order is audio text, end, middle and start guidelines interleaved with the two
    // lists, then subtitle text and button. If both recyclerViewSubtitle and tracksButton are
    // missing, the message names recyclerViewSubtitle, because the search stops at the first null.
    missingId: {
      id = R.id.audioTextView;
      TextView audioTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioTextView == null) {
        break missingId;
      }

      // The guideline IDs use underscores while the fields use camel case. Since the message
      // reports the resource name, a missing end guideline appears as end_guideline.
      id = R.id.end_guideline;
      Guideline endGuideline = ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = R.id.middle_guideline;
      Guideline middleGuideline = ViewBindings.findChildViewById(rootView, id);
      if (middleGuideline == null) {
        break missingId;
      }

      id = R.id.recyclerViewAudio;
      RecyclerView recyclerViewAudio = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewAudio == null) {
        break missingId;
      }

      id = R.id.recyclerViewSubtitle;
      RecyclerView recyclerViewSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewSubtitle == null) {
        break missingId;
      }

      id = R.id.start_guideline;
      Guideline startGuideline = ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.tracksButton;
      ImageView tracksButton = ViewBindings.findChildViewById(rootView, id);
      if (tracksButton == null) {
        break missingId;
      }

      // The root cast happens last. A root that is not a ConstraintLayout throws
      // ClassCastException only after all eight children have been found.
      return new TracksWindowBinding((ConstraintLayout) rootView, audioTextView, endGuideline,
          middleGuideline, recyclerViewAudio, recyclerViewSubtitle, startGuideline, subtitleTextView,
          tracksButton);
    }
    // getResourceName converts the stored numeric ID into its readable resource name for the
    // message, and it throws NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
