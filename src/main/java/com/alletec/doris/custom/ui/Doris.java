package com.alletec.doris.custom.ui;

import com.alletec.doris.DorisPlayer;
import com.alletec.doris.custom.ui.view.DorisViewController;
import com.alletec.doris.entity.Source;
import com.alletec.doris.ext.audioonly.AudioService;

/**
 * One playback with the custom player UI: the player, the view controller and the glue between them.
 */
public class Doris {

    public final DorisGlue glue;
    public final DorisViewController viewController;
    public final DorisPlayer player;
    private final AudioService bindService;

    public Doris(DorisGlue glue, DorisViewController viewController, DorisPlayer player, AudioService bindService) {
        this.glue = glue;
        this.viewController = viewController;
        this.player = player;
        this.bindService = bindService;
    }

    public void load(Source source) {
        if (bindService != null) {
            bindService.load(source);
        } else {
            player.load(source);
        }
    }

    public void onStart() {
        viewController.onStart();
    }

    public void onStop() {
        viewController.onStop();
    }

    /**
     * Tears the UI down and releases the player, unless the player belongs to the bound audio service.
     */
    public void onDestroy() {
        viewController.onDestroy();
        if (bindService == null) {
            player.release();
        }
    }
}
