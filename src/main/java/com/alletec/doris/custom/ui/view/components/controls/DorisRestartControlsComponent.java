/*
 * Connects the end-of-playback restart screen to the component output. The restart button calls
 * onRestart directly, and playlist card selections from the view are forwarded with their
 * arguments unchanged. When auto-play-next is enabled in the related videos model, showing the
 * component starts the view's countdown to the next item and hiding stops it. Rotation resizes the
 * cards.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.controls.base.RestartControlsComponent;

public class DorisRestartControlsComponent extends RestartControlsComponent<DorisRestartControlsView> {
    public DorisRestartControlsComponent(DorisRestartControlsView view) {
        super(view);
        view.findViewById(R.id.button_restart).setOnClickListener(v -> output.onRestart());

        // A separate listener object is needed because the view only knows its own Output
        // interface.
        view.setOutput(new DorisRestartControlsView.Output() {
            @Override
            public void onPreviousPlaylistItemSelected(PlaylistItem item) {
                output.onPreviousPlaylistItemSelected(item);
            }

            @Override
            public void onNextPlaylistItemSelected(PlaylistItem item, boolean autoContinue) {
                output.onNextPlaylistItemSelected(item, autoContinue);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The flag is read at each show and hide rather than stored.
        if (getViewModel().relatedVideosViewModel.isAutoPlayNextEnabled) {
            view.startAutoPlayNext();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (getViewModel().relatedVideosViewModel.isAutoPlayNextEnabled) {
            view.stopAutoPlayNext();
        }
    }

    @Override
    public void onRotation(boolean landscape) {
        // Resize the playlist cards for the new orientation
        view.adjustPlaylistCardSize();
    }
}
