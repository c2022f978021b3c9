/*
 * Wraps a playlist and its head index to answer previous and next navigation questions. Autoplay
 * of the next item is on unless the two-argument constructor turns it off.
 */
package com.alletec.doris.custom.ui.view.viewmodels;

import com.alletec.doris.custom.ui.entity.playlist.Playlist;
import com.alletec.doris.custom.ui.entity.playlist.PlaylistItem;

@SuppressWarnings("WeakerAccess")
public class RelatedVideosViewModel {

    public final Playlist playlist;
    public final boolean isAutoPlayNextEnabled;

    public RelatedVideosViewModel(Playlist playlist) {
        this(playlist, true);
    }

    public RelatedVideosViewModel(Playlist playlist, boolean isAutoPlayNextEnabled) {
        this.playlist = playlist;
        this.isAutoPlayNextEnabled = isAutoPlayNextEnabled;
    }

    public boolean hasPreviousVideo() {
        return hasPlaylist() && (playlist.getHeadIndex() > 0);
    }

    /**
     * Needs a non-negative head index below the last index. With three items, head 1 gives true,
     * while head 2 or -1 gives false.
     */
    public boolean hasNextVideo() {
        return hasPlaylist() && (playlist.getHeadIndex() >= 0)
                && (playlist.getHeadIndex() < playlist.getData().size() - 1);
    }

    /**
     * Both getters return null instead of an item when the matching check fails, so callers need
     * not range-check the index themselves.
     */
    public PlaylistItem getPreviousPlaylistItem() {
        if (!hasPreviousVideo()) return null;
        return playlist.getData().get(playlist.getHeadIndex() - 1);
    }

    public PlaylistItem getNextPlaylistItem() {
        if (!hasNextVideo()) return null;
        return playlist.getData().get(playlist.getHeadIndex() + 1);
    }

    public boolean hasPlaylist() {
        return playlist != null && playlist.getData() != null && !playlist.getData().isEmpty();
    }
}
