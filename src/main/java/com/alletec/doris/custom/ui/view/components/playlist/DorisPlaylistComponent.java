/*
 * Connects the playlist bottom-sheet view to the generic playlist component. The constructor
 * registers an output on the view that forwards dragging, collapse, slide and item-selection
 * events to the component's own output. Showing sets a peek height before the base show logic
 * runs. Hiding collapses the sheet, drops the peek height to zero and makes the view invisible. On
 * rotation to portrait while the sheet is open, the component hides it and also removes it from
 * layout.
 */
package com.alletec.doris.custom.ui.view.components.playlist;

import android.view.View;

import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;
import com.alletec.doris.custom.ui.view.components.playlist.base.PlaylistComponent;

public class DorisPlaylistComponent extends PlaylistComponent<DorisPlaylistView> {

    public DorisPlaylistComponent(DorisPlaylistView view) {
        super(view);

        // Dragging is reported upward as a generic interaction rather than as a dedicated drag
        // event.
        this.view.setOutput(new DorisPlaylistView.Output() {
            @Override
            public void onDragging() {
                output.onInteraction();
            }

            @Override
            public void onCollapsed() {
                DorisPlaylistComponent.this.output.onCollapsed();
            }

            @Override
            public void onSlide(final float slideOffset, final int direction) {
                DorisPlaylistComponent.this.output.onSlide(slideOffset, direction);
            }

            @Override
            public void onPlaylistItemSelected(final PlaylistItem playlistItem) {
                DorisPlaylistComponent.this.output.onPlaylistItemSelected(playlistItem);
            }
        });
    }

    @Override
    public void collapse() {
        view.collapse();
    }

    @Override
    public void show() {
        view.setPeekHeight(80);

        super.show();
    }

    @Override
    public void hide() {
        view.collapse();

        view.setPeekHeight(0);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Set list padding
     *
     * @param left   left padding
     * @param top    top padding
     * @param right  right padding
     * @param bottom bottom padding
     */
    @Override
    public void setListPadding(final int left, final int top, final int right, final int bottom) {
        view.setListPadding(left, top, right, bottom);
    }

    @Override
    public void onRotation(final boolean isLandscape) {
        if (!isLandscape && view.isExpanded()) {
            hide();
            view.setVisibility(View.GONE);
        }
    }
}
