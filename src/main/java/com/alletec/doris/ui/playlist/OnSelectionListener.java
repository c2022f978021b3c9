/*
 * Callback contract reporting focus changes and the chosen VideoTile.
 */
package com.alletec.doris.ui.playlist;

import com.alletec.doris.ui.entity.VideoTile;

public interface OnSelectionListener {
    public void onFocusChanged(boolean gainFocus);
    public void onSelected(VideoTile tile);
}
