/*
 * Wraps a component so that showing and hiding it fade the view's alpha instead of switching at
 * once. A show fade calls the component's own show when the animation starts and runs alpha to 1.
 * A hide fade runs alpha to 0 and calls the component's own hide only when it ends. The running
 * animator is kept in a view tag so that a later fade can cancel it.
 */
package com.alletec.doris.custom.ui.view.plugin.appearance;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseComponent;
import com.alletec.doris.custom.ui.view.components.base.BaseView;

public class FadeComponentProxy extends BaseComponentProxy {

    /**
     * Default length used by the one-argument factory; the two-argument one takes any length, such
     * as 500 ms.
     */
    public static final long FADE_DURATION_MS = 150L;

    private final long duration;

    public static FadeComponentProxy of(BaseComponent<?> component) {
        return new FadeComponentProxy(component, FADE_DURATION_MS);
    }

    public static FadeComponentProxy of(BaseComponent<?> component, long duration) {
        return new FadeComponentProxy(component, duration);
    }

    public FadeComponentProxy(BaseComponent<?> component, long duration) {
        super(component);
        this.duration = duration;
    }

    @Override
    public void show() {
        // A component without a view has nothing to fade, so the call does nothing, not even the
        // component's own show.
        if (component.getView() == null) {
            return;
        }

        startAnimation(true);
    }

    @Override
    public void hide() {
        if (component.getView() == null) {
            return;
        }

        startAnimation(false);
    }

    private void startAnimation(boolean isShow) {
        final BaseView view = component.getView();
        // Cancelling the fade stored on the view lets a reversed call take over, and its cancel
        // callback drops its listeners so that a superseded hide does not hide the component
        // afterwards.
        Object tag = view.getTag(R.id.component_animator_tag_key);
        if (tag instanceof ObjectAnimator) {
            ((ObjectAnimator) tag).cancel();
        }

        float endValue = isShow ? 1F : 0F;
        // Starting from the current alpha lets an interrupted fade carry on: a hide stopped at 0.4
        // becomes a show from 0.4 to 1 over the full duration.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), endValue)
                .setDuration(duration);

        view.setTag(R.id.component_animator_tag_key, objectAnimator);

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                if (isShow) {
                    component.show();
                }
            }

            @Override public void onAnimationEnd(Animator animation) {
                if (!isShow) {
                    component.hide();
                }

                animation.removeAllListeners();
            }

            @Override public void onAnimationCancel(Animator animation) {
                animation.removeAllListeners();
            }

            @Override public void onAnimationRepeat(Animator animation) {

            }
        });

        objectAnimator.start();
    }
}
