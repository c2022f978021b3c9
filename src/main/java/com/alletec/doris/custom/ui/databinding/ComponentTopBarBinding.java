/*
 * Binds the four top-bar controls of component_top_bar: a RelativeLayout used as the Chromecast
 * button, and ImageButtons for external stats, settings and share. inflate adds the layout's views
 * directly to the given parent and then binds that parent, so getRoot returns the caller's
 * ViewGroup. Each control is found by id, and the first missing one ends binding with a
 * NullPointerException naming it.
 */
package com.alletec.doris.custom.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alletec.doris.custom.ui.R;

public final class ComponentTopBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Declared as a RelativeLayout, not a button, so the view with this id must be a RelativeLayout
   * or the assignment from findChildViewById fails with ClassCastException.
   */
  @NonNull
  public final RelativeLayout buttonChromecast;

  @NonNull
  public final ImageButton buttonExternalStats;

  @NonNull
  public final ImageButton buttonSettings;

  @NonNull
  public final ImageButton buttonShare;

  private ComponentTopBarBinding(@NonNull View rootView,
      @NonNull RelativeLayout buttonChromecast, @NonNull ImageButton buttonExternalStats,
      @NonNull ImageButton buttonSettings, @NonNull ImageButton buttonShare) {
    this.rootView = rootView;
    this.buttonChromecast = buttonChromecast;
    this.buttonExternalStats = buttonExternalStats;
    this.buttonSettings = buttonSettings;
    this.buttonShare = buttonShare;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent must be non-null because it is both the inflation target and the binding root.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.component_top_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static ComponentTopBarBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order button_chromecast, button_external_stats, button_settings,
    // button_share. The first null breaks out with id still set to that view's id.
    missingId: {
      id = R.id.button_chromecast;
      RelativeLayout buttonChromecast = ViewBindings.findChildViewById(rootView, id);
      if (buttonChromecast == null) {
        break missingId;
      }

      id = R.id.button_external_stats;
      ImageButton buttonExternalStats = ViewBindings.findChildViewById(rootView, id);
      if (buttonExternalStats == null) {
        break missingId;
      }

      id = R.id.button_settings;
      ImageButton buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.button_share;
      ImageButton buttonShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonShare == null) {
        break missingId;
      }

      return new ComponentTopBarBinding(rootView, buttonChromecast, buttonExternalStats,
          buttonSettings, buttonShare);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
