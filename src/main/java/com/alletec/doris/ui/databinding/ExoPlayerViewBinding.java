/*
 * Binds the exo_player_view player layout, which is inflated straight into a caller's parent, to
 * typed fields for the player surfaces, overlays and controls. inflate requires a parent, inflates
 * attached to it and then binds the parent itself, so getRoot returns that parent. bind treats
 * nine views as required and throws a NullPointerException naming the first one missing, while
 * three views are looked up without checks and may be null.
 */
package com.alletec.doris.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.ui.LabeledImageView;
import com.alletec.doris.ui.R;

public final class ExoPlayerViewBinding implements ViewBinding {
  /**
   * Holds the parent passed to inflate, or any view passed to bind, rather than a view the layout
   * created.
   */
  @NonNull
  private final View rootView;

  /**
   * This field, adPlayButton and skipMarkTextView are null when the inflated layout lacks them, so
   * callers must check before use.
   */
  @Nullable
  public final LabeledImageView adInvisibleFocusView;

  @Nullable
  public final LabeledImageView adPlayButton;

  @NonNull
  public final FrameLayout exoAdOverlay;

  @NonNull
  public final ImageView exoArtwork;

  @NonNull
  public final ProgressBar exoBuffering;

  @NonNull
  public final AspectRatioFrameLayout exoContentFrame;

  /**
   * Typed as plain View, so any view class under this id is accepted without a cast.
   */
  @NonNull
  public final View exoController;

  @NonNull
  public final TextView exoErrorMessage;

  @NonNull
  public final FrameLayout exoOverlay;

  @NonNull
  public final View exoShutter;

  @NonNull
  public final SubtitleView exoSubtitles;

  @Nullable
  public final TextView skipMarkTextView;

  private ExoPlayerViewBinding(@NonNull View rootView,
      @Nullable LabeledImageView adInvisibleFocusView, @Nullable LabeledImageView adPlayButton,
      @NonNull FrameLayout exoAdOverlay, @NonNull ImageView exoArtwork,
      @NonNull ProgressBar exoBuffering, @NonNull AspectRatioFrameLayout exoContentFrame,
      @NonNull View exoController, @NonNull TextView exoErrorMessage,
      @NonNull FrameLayout exoOverlay, @NonNull View exoShutter, @NonNull SubtitleView exoSubtitles,
      @Nullable TextView skipMarkTextView) {
    this.rootView = rootView;
    this.adInvisibleFocusView = adInvisibleFocusView;
    this.adPlayButton = adPlayButton;
    this.exoAdOverlay = exoAdOverlay;
    this.exoArtwork = exoArtwork;
    this.exoBuffering = exoBuffering;
    this.exoContentFrame = exoContentFrame;
    this.exoController = exoController;
    this.exoErrorMessage = exoErrorMessage;
    this.exoOverlay = exoOverlay;
    this.exoShutter = exoShutter;
    this.exoSubtitles = exoSubtitles;
    this.skipMarkTextView = skipMarkTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ExoPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parameter is marked non-null, but a Java caller can still pass null; the explicit check
    // gives a named exception before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a parent given, this inflate call attaches the views to it and returns the parent, so
    // the result is ignored and bind searches the parent; lookups may then match existing children
    // of the parent that share these ids.
    inflater.inflate(R.layout.exo_player_view, parent);
    return bind(parent);
  }

  /**
   * Optional lookups do not set id and never break out, so a missing optional view cannot appear
   * in the error; required ones are checked in field order and the first miss is reported.
   */
  @NonNull
  public static ExoPlayerViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // optional views, may be absent from the layout
      LabeledImageView adInvisibleFocusView = ViewBindings.findChildViewById(rootView, R.id.ad_invisible_focus_view);

      LabeledImageView adPlayButton = ViewBindings.findChildViewById(rootView, R.id.ad_play_button);

      id = R.id.exo_ad_overlay;
      FrameLayout exoAdOverlay = ViewBindings.findChildViewById(rootView, id);
      if (exoAdOverlay == null) {
        break missingId;
      }

      id = R.id.exo_artwork;
      ImageView exoArtwork = ViewBindings.findChildViewById(rootView, id);
      if (exoArtwork == null) {
        break missingId;
      }

      id = R.id.exo_buffering;
      ProgressBar exoBuffering = ViewBindings.findChildViewById(rootView, id);
      if (exoBuffering == null) {
        break missingId;
      }

      id = R.id.exo_content_frame;
      AspectRatioFrameLayout exoContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (exoContentFrame == null) {
        break missingId;
      }

      id = R.id.exo_controller;
      View exoController = ViewBindings.findChildViewById(rootView, id);
      if (exoController == null) {
        break missingId;
      }

      id = R.id.exo_error_message;
      TextView exoErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (exoErrorMessage == null) {
        break missingId;
      }

      id = R.id.exo_overlay;
      FrameLayout exoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (exoOverlay == null) {
        break missingId;
      }

      id = R.id.exo_shutter;
      View exoShutter = ViewBindings.findChildViewById(rootView, id);
      if (exoShutter == null) {
        break missingId;
      }

      id = R.id.exo_subtitles;
      SubtitleView exoSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (exoSubtitles == null) {
        break missingId;
      }

      // Looked up only after every required view has been found, so it is never reached when the
      // binding throws.
      TextView skipMarkTextView = ViewBindings.findChildViewById(rootView, R.id.skipMarkTextView);

      return new ExoPlayerViewBinding(rootView, adInvisibleFocusView, adPlayButton, exoAdOverlay,
          exoArtwork, exoBuffering, exoContentFrame, exoController, exoErrorMessage, exoOverlay,
          exoShutter, exoSubtitles, skipMarkTextView);
    }
    // Resolves the id of the first missing required view to its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
