/*
 * Adapts a DorisTimeBarView to the TimeBarComponent contract. Player-side calls are passed on to
 * the view, and the view's scrub, annotation-snap and go-to-live events are relayed to output.
 * Position updates are posted to the view's message queue, while the other setters call the view
 * at once. show and onRotation add view-specific steps around the base behaviour.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.ui.view.components.bottombar.base.TimeBarComponent;

import java.util.List;

public class DorisTimeBarComponent extends TimeBarComponent<DorisTimeBarView> {

    public DorisTimeBarComponent(@NonNull DorisTimeBarView view) {
        super(view);
        // The anonymous listener reads output each time an event fires rather than keeping a copy,
        // so events reach whatever output holds at that moment.
        view.setOutput(new DorisTimeBarView.Output() {
            @Override
            public void onScrubStart() {
                output.onScrubStart();
            }

            @Override
            public void onScrubMove(long position) {
                output.onScrubMove(position);
            }

            @Override
            public void onScrubStop(long position) {
                output.onScrubStop(position);
            }

            @Override
            public void onSnappedToAnnotation(Annotation annotation) {
                output.onSnappedToAnnotation(annotation);
            }

            @Override
            public void onGoToLive() {
                output.onGoToLive();
            }
        });
    }

    @Override
    public void updatePosition(long position, long bufferedPosition, long duration) {
        // View.post queues the update to run on the view's UI thread, so callers on other threads
        // can report progress; the update therefore runs after already-queued messages, not at
        // once.
        view.post(() -> view.update(position, bufferedPosition, duration));
    }

    @Override
    public void updateAdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups) {
        view.updateAdMarkers(adGroupTimesMs, playedAdGroups);
    }

    @Override
    public void updateRelativePosition(long relativePosition) {
        view.updateRelativePosition(relativePosition);
    }

    @Override
    public void showPreview(@Nullable Bitmap preview, long relativePosition) {
        view.showPreview(preview, relativePosition);
    }

    @Override
    public void showAnnotation(@Nullable Annotation annotation) {
        view.showAnnotation(annotation);
    }

    @Override
    public void hidePositionAboveSeekThumb() {
        view.hidePositionAboveSeekThumb();
    }

    @Override
    public void setIsOnLiveEdge(boolean isOnLiveEdge) {
        view.setIsOnLiveEdge(isOnLiveEdge);
    }

    @Override
    public void setAnnotations(List<Annotation> annotations) {
        view.setAnnotations(annotations);
    }

    @Override
    public void show() {
        // The view is made visible before the base class runs its own show handling.
        view.show();
        super.show();
    }

    @Override
    public void onRotation(boolean fullScreen) {
        super.onRotation(fullScreen);

        // The view's full-screen flag is updated only after the base rotation handling has
        // finished.
        view.setIsFullScreen(fullScreen);
    }
}
