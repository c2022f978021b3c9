/*
 * Wraps the more-videos layout: an image, a text view, an inner constraint layout and three
 * VideoTileView tiles, all exposed as typed fields. The one-argument inflate delegates to the
 * three-argument one, which inflates without attaching, optionally adds the result to parent and
 * then hands it to bind. bind searches for all six IDs in a fixed order and builds the binding
 * only when every one is found, so callers can use each tile without null checks.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.ui.R;
import com.alletec.doris.ui.VideoTileView;

/**
 * A view binding class for the more_videos_view.xml layout.
 * From there you can access the views in the layout and set their values programmatically.
 */
public final class MoreVideosViewBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot. It is the view given to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout moreVideosConstraintLayout;

  @NonNull
  public final ImageView moreVideosImageView;

  @NonNull
  public final TextView moreVideosTextView;

  @NonNull
  public final VideoTileView videoTile1;

  @NonNull
  public final VideoTileView videoTile2;

  @NonNull
  public final VideoTileView videoTile3;

  private MoreVideosViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout moreVideosConstraintLayout,
      @NonNull ImageView moreVideosImageView, @NonNull TextView moreVideosTextView,
      @NonNull VideoTileView videoTile1, @NonNull VideoTileView videoTile2,
      @NonNull VideoTileView videoTile3) {
    this.rootView = rootView;
    this.moreVideosConstraintLayout = moreVideosConstraintLayout;
    this.moreVideosImageView = moreVideosImageView;
    this.moreVideosTextView = moreVideosTextView;
    this.videoTile1 = videoTile1;
    this.videoTile2 = videoTile2;
    this.videoTile3 = videoTile3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreVideosViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no container layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MoreVideosViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to create suitable layout params. Attaching is done by hand
    // below, and only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.more_videos_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MoreVideosViewBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being searched, so a break reports the first gap in order. For
    // example, if videoTile1 is found and videoTile2 is not, id is R.id.videoTile2, videoTile3 is
    // never looked up, and the exception names videoTile2.
    missingId: {
      id = R.id.moreVideosConstraintLayout;
      ConstraintLayout moreVideosConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (moreVideosConstraintLayout == null) {
        break missingId;
      }

      id = R.id.moreVideosImageView;
      ImageView moreVideosImageView = ViewBindings.findChildViewById(rootView, id);
      if (moreVideosImageView == null) {
        break missingId;
      }

      id = R.id.moreVideosTextView;
      TextView moreVideosTextView = ViewBindings.findChildViewById(rootView, id);
      if (moreVideosTextView == null) {
        break missingId;
      }

      id = R.id.videoTile1;
      VideoTileView videoTile1 = ViewBindings.findChildViewById(rootView, id);
      if (videoTile1 == null) {
        break missingId;
      }

      id = R.id.videoTile2;
      VideoTileView videoTile2 = ViewBindings.findChildViewById(rootView, id);
      if (videoTile2 == null) {
        break missingId;
      }

      id = R.id.videoTile3;
      VideoTileView videoTile3 = ViewBindings.findChildViewById(rootView, id);
      if (videoTile3 == null) {
        break missingId;
      }

      return new MoreVideosViewBinding((ConstraintLayout) rootView, moreVideosConstraintLayout,
          moreVideosImageView, moreVideosTextView, videoTile1, videoTile2, videoTile3);
    }
    // getResourceName turns the numeric ID into its readable package:type/entry name for the
    // message. It throws NotFoundException if the ID is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
