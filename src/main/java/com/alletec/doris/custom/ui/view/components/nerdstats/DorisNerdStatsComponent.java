/*
 * Nerd stats component that forwards each stats update to its DorisNerdStatsView, which renders
 * the stats as text.
 */
package com.alletec.doris.custom.ui.view.components.nerdstats;

import com.alletec.doris.analytics.playback.PlaybackStats;
import com.alletec.doris.custom.ui.view.components.nerdstats.base.NerdStatsComponent;

public class DorisNerdStatsComponent extends NerdStatsComponent<DorisNerdStatsView> {

    public DorisNerdStatsComponent(DorisNerdStatsView view) {
        super(view);
    }

    @Override
    public void updateStats(PlaybackStats stats) {
        // There is no null check here, so the bound view must exist.
        view.updateStats(stats);
    }
}
