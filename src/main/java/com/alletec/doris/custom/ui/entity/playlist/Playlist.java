package com.alletec.doris.custom.ui.entity.playlist;

import java.util.List;

/**
 * Related videos; the head index is the item now playing, or -1.
 */
public class Playlist {

    private final int headIndex;
    private final List<PlaylistItem> data;

    public Playlist(int headIndex, List<PlaylistItem> data) {
        this.headIndex = headIndex;
        this.data = data;
    }

    public int getHeadIndex() {
        return headIndex;
    }

    public List<PlaylistItem> getData() {
        return data;
    }
}
