/*
 * Input receives stats snapshots and Output reports a close; every default method does nothing.
 */
package com.alletec.doris.custom.ui.view.components.nerdstats.base;

import com.alletec.doris.analytics.playback.PlaybackStats;

public interface INerdStatsComponent {

    interface Output {
        default void onClose() {
        }
    }

    interface Input {
        default void updateStats(PlaybackStats stats) {
        }
    }
}
