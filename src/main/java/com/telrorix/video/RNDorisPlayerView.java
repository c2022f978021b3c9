package com.telrorix.video;

import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;

import com.telrorix.video.dorisui.DorisPlayerView;

/**
 * React Native container for {@link DorisPlayerView}.
 *  - Property changes are received through {@link RNDorisPlayerViewManager}.
 *  - Events from the Doris player are sent to JS through {@link RNDiceVideoEventEmitter}.
 */

public class RNDorisPlayerView extends FrameLayout {
    private final DorisPlayerView playerView;
    private final RNDiceVideoEventEmitter eventEmitter;
    private final Choreographer.FrameCallback layoutCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            manuallyLayoutChildren();
            getViewTreeObserver().dispatchOnGlobalLayout();
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public RNDorisPlayerView(RNDiceAppContext reactContext) {
        super(reactContext);

        eventEmitter = new RNDiceVideoEventEmitter(reactContext);
        playerView = new DorisPlayerView(reactContext, eventEmitter);
        addView(playerView);

        Choreographer.getInstance().postFrameCallback(layoutCallback);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        eventEmitter.setViewId(id);
    }

    private void manuallyLayoutChildren() {
        // Measure and lay out children ourselves on every frame so they fill this view
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    public DorisPlayerView getPlayerView() {
        return playerView;
    }

    public void onDropViewInstance() {
        Choreographer.getInstance().removeFrameCallback(layoutCallback);
        playerView.onDropViewInstance();
    }
}
