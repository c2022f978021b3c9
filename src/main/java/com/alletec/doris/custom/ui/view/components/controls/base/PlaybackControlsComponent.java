package com.alletec.doris.custom.ui.view.components.controls.base;

import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

// Output - to notify the View about some Events that happened in the Component
// Input - contains control methods for changing the State of the Component

@SuppressWarnings("WeakerAccess")
public abstract class PlaybackControlsComponent<T extends BaseView> extends BaseComponent<T> implements IPlaybackControlsComponent.Input {
    public static final PlaybackControlsComponent<BaseView> EMPTY = new PlaybackControlsComponent<BaseView>(null) {
    };

    public IPlaybackControlsComponent.Output output = new IPlaybackControlsComponent.Output() {
    };

    /**
     * Default constructor
     *
     * @param view - the view associated with this component
     */
    public PlaybackControlsComponent(T view) {
        super(view);
    }

    public void setOutput(IPlaybackControlsComponent.Output output) {
        this.output = output;
    }
}
