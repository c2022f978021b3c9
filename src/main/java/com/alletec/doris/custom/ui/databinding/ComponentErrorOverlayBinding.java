/*
 * Gives typed access to the retry button and the error title and message texts of
 * component_error_overlay. inflate merges the layout into a caller-supplied parent and binds
 * against it, so getRoot is that parent; bind can also be called on any view that already holds
 * these children. Either path yields all three views or throws.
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

/**
 * ViewBinding for {@code component_error_overlay.xml}.
 */
public final class ComponentErrorOverlayBinding implements ViewBinding{
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton buttonRetry;

  @NonNull
  public final TextView textErrorMessage;

  @NonNull
  public final TextView textErrorTitle;

  private ComponentErrorOverlayBinding(@NonNull View rootView,
      @NonNull ImageButton buttonRetry, @NonNull TextView textErrorMessage,
      @NonNull TextView textErrorTitle) {
    this.rootView = rootView;
    this.buttonRetry = buttonRetry;
    this.textErrorMessage = textErrorMessage;
    this.textErrorTitle = textErrorTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentErrorOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at run time, so a null parent is rejected here before inflating.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.component_error_overlay, parent);
    return bind(parent);
  }

  @NonNull
  public static ComponentErrorOverlayBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order retry, message, title, and the first miss breaks out with id naming
    // it; for example, if button_retry exists but text_error_message does not, the exception names
    // text_error_message and the title is never searched.
    missingId: {
      id = R.id.button_retry;
      ImageButton buttonRetry = ViewBindings.findChildViewById(rootView, id);
      if (buttonRetry == null) {
        break missingId;
      }

      id = R.id.text_error_message;
      TextView textErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (textErrorMessage == null) {
        break missingId;
      }

      id = R.id.text_error_title;
      TextView textErrorTitle = ViewBindings.findChildViewById(rootView, id);
      if (textErrorTitle == null) {
        break missingId;
      }

      return new ComponentErrorOverlayBinding(rootView, buttonRetry, textErrorMessage,
          textErrorTitle);
    }
    // getResourceName turns the numeric id into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
