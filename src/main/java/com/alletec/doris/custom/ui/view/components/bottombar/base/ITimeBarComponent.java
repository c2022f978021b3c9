/*
 * Defines both directions of a time bar. Input methods push playback position, live-edge state,
 * annotations, preview frames and ad markers into the bar. Output methods report scrubbing, a
 * go-to-live request and snapping to an annotation back to the owner. Every method has an empty
 * default, so an implementer overrides only what it supports and an unhandled call does nothing.
 */
package com.alletec.doris.custom.ui.view.components.bottombar.base;

import android.graphics.Bitmap;

import com.alletec.doris.custom.ui.entity.annotation.Annotation;

import java.util.List;

public interface ITimeBarComponent {
    interface Input {
        default void updatePosition(long position, long bufferedPosition, long duration) {
        }

        default void updateRelativePosition(long positionFromWindowStart) {
        }

        default void showAnnotation(Annotation annotation) {

        }

        default void hidePositionAboveSeekThumb() {

        }

        default void setIsOnLiveEdge(boolean isOnLiveEdge) {

        }

        default void setAnnotations(List<Annotation> annotations) {

        }

        default void showPreview(Bitmap bitmap, long offsetFromStart) {

        }

        default void updateAdMarkers(long[] adGroupTimesMs, boolean[] playedAdGroups) {

        }
    }

    interface Output {
        default void onScrubStart() {
        }

        default void onScrubMove(long position) {
        }

        default void onScrubStop(long position) {
        }

        default void onGoToLive() {

        }

        default void onSnappedToAnnotation(Annotation annotation) {

        }
    }
}
