/*
 * Callbacks for user actions in the player controls: a video tile or one of several buttons was
 * clicked, or a subtitle or audio language was chosen.
 */
package com.alletec.doris.ui;

import com.alletec.doris.ui.entity.VideoTile;

public interface ExoDorisPlayerControlViewListener {
    void onVideoTileClicked(VideoTile videoTile);
    void onMoreVideosButtonClicked();
    void onAnnotationsButtonClicked();
    void onFavoriteButtonClicked();
    void onWatchlistButtonClicked();
    void onEpgButtonClicked();
    void onStatsButtonClicked();
    void onSubtitleSelected(String languageCode);
    void onAudioSelected(String languageCode);
}
