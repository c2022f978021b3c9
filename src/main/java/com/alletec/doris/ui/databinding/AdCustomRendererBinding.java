/*
 * Binds the ad_custom_renderer layout, whose root view is an AdCustomRenderer, to typed fields.
 * Both inflate overloads inflate the layout detached, optionally add it to a parent, and pass the
 * root to bind. bind casts the root, looks up four required children by id in turn, and throws a
 * NullPointerException naming the first id it cannot find. adCusRen and the private rootView hold
 * the same object.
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
import com.alletec.doris.ui.ad.AdCustomRenderer;

public final class AdCustomRendererBinding implements ViewBinding {
  @NonNull
  private final AdCustomRenderer rootView;

  @NonNull
  public final AdCustomRenderer adCusRen;

  @NonNull
  public final TextView adCusRenAlt;

  @NonNull
  public final TextView adCusRenClose;

  @NonNull
  public final ConstraintLayout adCusRenContainer;

  @NonNull
  public final ImageView adCusRenImage;

  private AdCustomRendererBinding(@NonNull AdCustomRenderer rootView,
      @NonNull AdCustomRenderer adCusRen, @NonNull TextView adCusRenAlt,
      @NonNull TextView adCusRenClose, @NonNull ConstraintLayout adCusRenContainer,
      @NonNull ImageView adCusRenImage) {
    this.rootView = rootView;
    this.adCusRen = adCusRen;
    this.adCusRenAlt = adCusRenAlt;
    this.adCusRenClose = adCusRenClose;
    this.adCusRenContainer = adCusRenContainer;
    this.adCusRenImage = adCusRenImage;
  }

  @Override
  @NonNull
  public AdCustomRenderer getRoot() {
    return rootView;
  }

  @NonNull
  public static AdCustomRendererBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent to build layout parameters for the root from its
    // XML layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdCustomRendererBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the root by hand keeps root pointing at the
    // inflated view; inflating attached would return the parent instead. A true flag with a null
    // parent throws on addView.
    View root = inflater.inflate(R.layout.ad_custom_renderer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdCustomRendererBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before looking it up, so after a break id names the missing view;
    // when several are missing, the first in this order is reported.
    missingId: {
      // The root itself is the renderer, so this cast throws ClassCastException before any child
      // lookup if another view type is passed.
      AdCustomRenderer adCusRen = (AdCustomRenderer) rootView;

      id = R.id.ad_cus_ren_alt;
      TextView adCusRenAlt = ViewBindings.findChildViewById(rootView, id);
      if (adCusRenAlt == null) {
        break missingId;
      }

      id = R.id.ad_cus_ren_close;
      TextView adCusRenClose = ViewBindings.findChildViewById(rootView, id);
      if (adCusRenClose == null) {
        break missingId;
      }

      id = R.id.ad_cus_ren_container;
      ConstraintLayout adCusRenContainer = ViewBindings.findChildViewById(rootView, id);
      if (adCusRenContainer == null) {
        break missingId;
      }

      id = R.id.ad_cus_ren_image;
      ImageView adCusRenImage = ViewBindings.findChildViewById(rootView, id);
      if (adCusRenImage == null) {
        break missingId;
      }

      return new AdCustomRendererBinding((AdCustomRenderer) rootView, adCusRen, adCusRenAlt,
          adCusRenClose, adCusRenContainer, adCusRenImage);
    }
    // getResourceName returns the full "package:type/entry" name of the id, e.g. the alt text id
    // when that child is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
