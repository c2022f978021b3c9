/*
 * Shows resume and restart buttons with a progress bar that fills over five seconds; when it
 * fills, the view fires onResume as if resume had been tapped. A single ValueAnimator built in
 * init drives the bar from 0 to 1000. startAnimation attaches fresh listeners, and stopAnimation
 * strips them and cancels. A button click, the end of the countdown and detaching from the window
 * each stop it. init must run before either animation method.
 */
package com.alletec.doris.custom.ui.view.components.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.view.components.base.BaseView;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;
import com.alletec.doris.custom.ui.view.viewmodels.UiViewModel;

import javax.annotation.Nullable;

public class DorisDelayedLoadControlsView extends BaseView {
    private static final long DURATION_MS = 5000L;
    /**
     * Progress resolution: 1000 steps over 5000 ms on a linear curve, so the bar advances one step
     * about every 5 ms.
     */
    private static final int PROGRESS_MAX = 1000;

    private ValueAnimator valueAnimator;

    /**
     * Nullable because it is cleared on detach; every call site checks it first.
     */
    @Nullable
    private Output output;
    private ProgressBar progressBar;

    public DorisDelayedLoadControlsView(ViewGroup root, MainViewModel viewModel) {
        super(root, viewModel);
    }

    public void setOutput(@Nullable Output output) {
        this.output = output;
    }

    @Override
    public void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.component_resume_controls, this);

        progressBar = findViewById(R.id.button_resume_progress);
        progressBar.setMax(PROGRESS_MAX);

        // Built once and reused; each start attaches its own listeners.
        valueAnimator = ValueAnimator.ofInt(0, PROGRESS_MAX);
        valueAnimator.setDuration(DURATION_MS);
        valueAnimator.setInterpolator(new LinearInterpolator());

        findViewById(R.id.button_resume).setOnClickListener(v -> {
            // Stops the countdown first so it cannot also fire onResume after this click.
            stopAnimation();
            if (output != null) {
                output.onResume();
            }
        });

        ((TextView)findViewById(R.id.text_resume)).setText(
                viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.resume)
        );

        findViewById(R.id.button_restart).setOnClickListener(v -> {
            // Stopping here keeps the countdown from following a restart with an automatic resume.
            stopAnimation();
            if (output != null) {
                output.onRestart();
            }
        });

        ((TextView)findViewById(R.id.text_restart)).setText(
                viewModel.uiViewModel.translation.string(UiViewModel.UiTranslationViewModel.StringId.restart)
        );
    }

    public void startAnimation() {
        // Clears listeners from an earlier run so repeated starts do not stack duplicate
        // callbacks.
        stopAnimation();
        valueAnimator.addUpdateListener(animation ->
                progressBar.setProgress((Integer) animation.getAnimatedValue()));

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Detaches the listeners before notifying, so the automatic resume is delivered
                // once.
                stopAnimation();
                if (output != null) {
                    output.onResume();
                }
            }
        });

        valueAnimator.start();
    }

    public void stopAnimation() {
        // Listeners are removed before cancel because cancelling a running animator also fires
        // onAnimationEnd, which would otherwise send an unwanted onResume.
        valueAnimator.removeAllListeners();
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.cancel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
        // Clearing the listener after detach stops clicks and late callbacks from reaching the
        // component.
        output = null;
    }

    public interface Output {
        void onResume();
        void onRestart();
    }
}
