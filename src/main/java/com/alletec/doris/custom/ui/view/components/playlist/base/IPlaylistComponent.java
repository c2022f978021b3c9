/*
 * Splits a playlist component's contract into Input, for commands sent to it, and Output, for
 * events it reports; every method defaults to a no-op, so implementers override only what they
 * need.
 */
package com.alletec.doris.custom.ui.view.components.playlist.base;

import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;

public interface IPlaylistComponent {

    interface Input {

        default void collapse() {
        }

        default void setListPadding(int l, int t, int r, int b) {
        }
    }

    interface Output {

        default void onSlide(float slideOffset, int direction) {
        }

        default void onCollapsed() {
        }

        default void onPlaylistItemSelected(final PlaylistItem playlistItem) {
        }

        default void onInteraction() {
        }
    }
}
