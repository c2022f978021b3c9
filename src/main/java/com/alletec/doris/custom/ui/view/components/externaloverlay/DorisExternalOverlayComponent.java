/*
 * Hosts an optional BaseOverlay inside the external overlay view and routes its close events to
 * the component output. A tap on the view or the overlay's close listener reports onClose(true),
 * while each hide path first reports onClose(false) and then hides the overlay and the base
 * component. The overlay's visibility is the shared state that keeps repeated show and hide calls
 * from running again.
 */
package com.alletec.doris.custom.ui.view.components.externaloverlay;

import android.view.View;

import com.alletec.doris.custom.ui.view.components.externaloverlay.base.ExternalOverlayComponent;
import com.alletec.doris.custom.ui.view.overlay.base.BaseOverlay;
import com.alletec.doris.pip.PictureInPictureController;

public class DorisExternalOverlayComponent extends ExternalOverlayComponent<DorisExternalOverlayView> {

    private final BaseOverlay overlay;

    public DorisExternalOverlayComponent(DorisExternalOverlayView view, BaseOverlay overlay) {
        super(view);

        this.overlay = overlay;

        this.view.setOnClickListener(v -> output.onClose(true));
        if (overlay != null) {
            overlay.setOnCloseListener(() -> output.onClose(true));

            view.addView(overlay);
        }
    }

    @Override
    public void show() {
        if (overlay != null && overlay.getVisibility() != View.VISIBLE) {
            // Once the overlay's show animation calls back, a 50 ms post on the view makes the
            // overlay visible and only then runs the base show.
            overlay.show(() -> view.postDelayed(() -> {
                        overlay.setVisibility(View.VISIBLE);
                        DorisExternalOverlayComponent.super.show();
                    },
                    50));
        }
    }

    @Override
    public void hide() {
        final boolean isInPiP = PictureInPictureController.getInstance().isInPictureInPictureMode();
        if (overlay != null && overlay.getVisibility() != View.GONE) {
            output.onClose(false);
            // In picture-in-picture mode the hide skips the animation.
            if (isInPiP) {
                overlay.hideImmediately(() -> {
                    overlay.setVisibility(View.GONE);
                    DorisExternalOverlayComponent.super.hide();
                });
            } else {
                overlay.hide(() -> {
                    overlay.setVisibility(View.GONE);
                    DorisExternalOverlayComponent.super.hide();
                });
            }
        }
    }

    @Override
    public void hideImmediately() {
        if (overlay != null && overlay.getVisibility() != View.GONE) {
            output.onClose(false);
            overlay.hideImmediately(() -> {
                overlay.setVisibility(View.GONE);
                DorisExternalOverlayComponent.super.hide();
            });
        }
    }

    @Override
    public void onRotation(boolean isLandscape) {
        // Only a turn to portrait triggers this, and then only if the overlay allows dismissal on
        // rotation.
        if ((overlay == null || overlay.shouldDismissOnRotation()) && !isLandscape) {
            hideImmediately();
        }
    }
}
