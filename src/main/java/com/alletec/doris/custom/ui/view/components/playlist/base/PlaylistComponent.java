/*
 * Abstract playlist component that wraps a BaseView and holds the listener for its events, which
 * setOutput can replace.
 */
package com.alletec.doris.custom.ui.view.components.playlist.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public abstract class PlaylistComponent<T extends BaseView> extends BaseComponent<T> implements IPlaylistComponent.Input {
    public static final PlaylistComponent<BaseView> EMPTY = new PlaylistComponent<BaseView>(null) {
    };

    /**
     * Starts as an anonymous implementation that overrides nothing, so it holds an object until
     * setOutput is called.
     */
    public IPlaylistComponent.Output output = new IPlaylistComponent.Output() {
    };

    public PlaylistComponent(T view) {
        super(view);
    }

    public void setOutput(final IPlaylistComponent.Output output) {
        this.output = output;
    }
}
