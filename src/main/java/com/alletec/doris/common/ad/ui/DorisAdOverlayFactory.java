/*
 * Builds the ad overlay view and attaches it to the given container. createView gives the overlay
 * a fixed id and MATCH_PARENT size, and constrains all four edges to the container's id. It adds
 * the overlay to the container and returns it, so the caller needs no extra attach step.
 */
package com.alletec.doris.common.ad.ui;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.common.ad.AdGlobalSettings;
import com.alletec.doris.common.ad.R;

public class DorisAdOverlayFactory {
    /**
     * Only static creation is offered, so instances are blocked.
     */
    private DorisAdOverlayFactory() {
    }

    @NonNull
    public static DorisAdOverlayView createView(
            final boolean isTv,
            @NonNull final ViewGroup viewGroup,
            @Nullable final AdGlobalSettings adGlobalSettings
    ) {

        final DorisAdOverlayView dorisAdOverlayView = new DorisAdOverlayView(isTv, viewGroup, adGlobalSettings);
        // A fixed id lets other code find the overlay by R.id.doris_ad_overlay.
        dorisAdOverlayView.setId(R.id.doris_ad_overlay);

        ConstraintLayout.LayoutParams adOverlayLayoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT
        );
        adOverlayLayoutParams.startToStart = viewGroup.getId();
        adOverlayLayoutParams.endToEnd = viewGroup.getId();
        adOverlayLayoutParams.topToTop = viewGroup.getId();
        adOverlayLayoutParams.bottomToBottom = viewGroup.getId();
        viewGroup.addView(dorisAdOverlayView, adOverlayLayoutParams);

        return dorisAdOverlayView;
    }
}
