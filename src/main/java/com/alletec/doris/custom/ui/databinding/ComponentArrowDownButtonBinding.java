/*
 * Gives typed access to the close ImageButton of component_arrow_down_button: inflate adds the
 * layout's views straight into a caller-supplied parent and then binds against that parent, so
 * getRoot returns the parent.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;

/**
 * ViewBinding for {@code component_arrow_down_button.xml}.
 */
public final class ComponentArrowDownButtonBinding implements ViewBinding{
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton buttonClose;

  private ComponentArrowDownButtonBinding(@NonNull View rootView,
      @NonNull ImageButton buttonClose) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentArrowDownButtonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not checked at run time, so a null parent fails here with the message "parent"
    // before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent, which is why bind is given parent
    // rather than a fresh view.
    inflater.inflate(R.layout.component_arrow_down_button, parent);
    return bind(parent);
  }

  @NonNull
  public static ComponentArrowDownButtonBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id still set to the missing
    // identifier, which then names the view in the exception.
    missingId: {
      id = R.id.button_close;
      ImageButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      return new ComponentArrowDownButtonBinding(rootView, buttonClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
