/*
 * Gives typed access to the restart button and label plus the next and previous
 * DorisPlaylistItemView cards of component_restart_controls. inflate merges the layout into a
 * caller-supplied parent and binds against that parent, so getRoot returns it; bind alone works on
 * any view that already contains the four children. A binding is built only when all four are
 * found.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.playlist.DorisPlaylistItemView;

/**
 * ViewBinding for {@code component_restart_controls.xml}.
 */
public final class ComponentRestartControlsBinding implements ViewBinding{
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton buttonRestart;

  @NonNull
  public final DorisPlaylistItemView cardNext;

  @NonNull
  public final DorisPlaylistItemView cardPrevious;

  @NonNull
  public final TextView textRestart;

  private ComponentRestartControlsBinding(@NonNull View rootView,
      @NonNull ImageButton buttonRestart, @NonNull DorisPlaylistItemView cardNext,
      @NonNull DorisPlaylistItemView cardPrevious, @NonNull TextView textRestart) {
    this.rootView = rootView;
    this.buttonRestart = buttonRestart;
    this.cardNext = cardNext;
    this.cardPrevious = cardPrevious;
    this.textRestart = textRestart;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentRestartControlsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at run time, so a null parent is rejected here before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.component_restart_controls, parent);
    return bind(parent);
  }

  @NonNull
  public static ComponentRestartControlsBinding bind(@NonNull View rootView) {
    int id;
    // Children are searched in the order restart button, next card, previous card, restart text,
    // and the first miss leaves id set to that child for the message; if only card_previous is
    // absent, the exception names card_previous and text_restart is not searched.
    missingId: {
      id = R.id.button_restart;
      ImageButton buttonRestart = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestart == null) {
        break missingId;
      }

      id = R.id.card_next;
      // findChildViewById is generic, so a view with this id that is not a DorisPlaylistItemView
      // fails with ClassCastException at this assignment rather than with the missing-view
      // message.
      DorisPlaylistItemView cardNext = ViewBindings.findChildViewById(rootView, id);
      if (cardNext == null) {
        break missingId;
      }

      id = R.id.card_previous;
      DorisPlaylistItemView cardPrevious = ViewBindings.findChildViewById(rootView, id);
      if (cardPrevious == null) {
        break missingId;
      }

      id = R.id.text_restart;
      TextView textRestart = ViewBindings.findChildViewById(rootView, id);
      if (textRestart == null) {
        break missingId;
      }

      return new ComponentRestartControlsBinding(rootView, buttonRestart, cardNext,
          cardPrevious, textRestart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
