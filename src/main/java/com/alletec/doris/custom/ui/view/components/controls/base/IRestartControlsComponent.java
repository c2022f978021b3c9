/*
 * Declares an empty Input and an Output for restarting and for choosing the previous or next
 * playlist item, all doing nothing by default.
 */
package com.alletec.doris.custom.ui.view.components.controls.base;

import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;

public interface IRestartControlsComponent {
    interface Input {
    }

    interface Output {
        default void onRestart() {

        }

        default void onPreviousPlaylistItemSelected(PlaylistItem playlistItem) {

        }

        default void onNextPlaylistItemSelected(PlaylistItem playlistItem, boolean showCanceled) {

        }
    }
}
