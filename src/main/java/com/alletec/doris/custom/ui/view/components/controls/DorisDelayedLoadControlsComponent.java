/*
 * Connects the resume/restart prompt view to this component's output, forwarding onResume and
 * onRestart unchanged. It ties the view's countdown to visibility: showing starts it and hiding
 * stops it.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import com.alletec.doris.custom.ui.view.components.controls.base.DelayedLoadControlsComponent;

public class DorisDelayedLoadControlsComponent extends DelayedLoadControlsComponent<DorisDelayedLoadControlsView> {
    public DorisDelayedLoadControlsComponent(DorisDelayedLoadControlsView view) {
        super(view);

        // The view keeps its own listener, so clicks and the countdown's end reach the component
        // only through this bridge.
        this.view.setOutput(new DorisDelayedLoadControlsView.Output() {
            @Override
            public void onResume() {
                DorisDelayedLoadControlsComponent.this.output.onResume();
            }

            @Override
            public void onRestart() {
                DorisDelayedLoadControlsComponent.this.output.onRestart();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        this.view.startAnimation();
    }

    @Override
    public void hide() {
        super.hide();
        this.view.stopAnimation();
    }
}
