/*
 * A media3 DefaultTimeBar subclass that draws annotation markers (rectangles, drawables or text)
 * along the bar, snaps scrubbing to nearby sticky annotations and treats a tap on a clickable
 * annotation as a seek to its position. The bar registers itself as its own scrub listener, keeps
 * copies of position, buffered position and duration, and forwards simplified scrub events to one
 * OnScrubListener. Marker geometry comes from AnnotationMarkerUtil, measured against
 * progressBarRect, which onLayout must set before drawing or hit-testing gives sensible results.
 * Whether a touch that ends without movement counts as a tap depends on onTouchEvent recording it
 * before onScrubStop reads it.
 */
package com.alletec.doris.custom.ui.view.components.bottombar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.TimeBar;

import com.alletec.doris.custom.ui.R;
import com.alletec.doris.custom.ui.entity.annotation.Annotation;
import com.alletec.doris.custom.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/** A time bar that shows a current position, buffered position, duration and ad markers. */
public class DorisTimeBar extends DefaultTimeBar implements TimeBar.OnScrubListener {

    /**
     * Snap window as a fraction of duration: with a 600000 ms duration, annotations within 12000
     * ms of the scrub position can capture it.
     */
    private static final float SNAP_RANGE_PERCENTAGE = 0.02f;

    /**
     * Scrub callbacks carry only the position; every method defaults to a no-op, so implementers
     * override just what they need.
     */
    public interface OnScrubListener {
        default void onScrubStart(long position) {}
        default void onScrubMove(long position) {}
        default void onScrubStop(long position) {}

        default void onSnappedToAnnotation(Annotation annotation) {}

        /**
         * Shared no-op listener, so the bar starts with a non-null listener before
         * setScrubListener is called.
         */
        OnScrubListener EMPTY =
                new OnScrubListener() {
                    // Do nothing.
                };
    }

    private OnScrubListener listener = OnScrubListener.EMPTY;
    /**
     * Holds the listener while the view is detached; onAttachedToWindow restores it only if the
     * listener field is still null.
     */
    private OnScrubListener detachedListener;

    /**
     * Bar area inset by half of scrubberPadding on each side and spanning the full view height;
     * marker positions and the played and buffered edges are all measured in it.
     */
    private Rect progressBarRect;

    /**
     * Point of the last touch-up that ended with no scrub movement; getClickedAnnotationPosition
     * uses it once and then clears it.
     */
    private Point lastTouchUpPosition;
    private Paint textMarkerPaint;
    private Paint playedRectangleMarkerPaint;
    private Paint bufferedRectangleMarkerPaint;
    private Paint unplayedRectangleMarkerPaint;
    private List<Annotation> annotations = new ArrayList<>();
    private int defaultBarHeight;
    private int scrubberPadding;
    private boolean isFullScreen;

    /**
     * Local copies of scrub and playback state, read when drawing markers and when snapping.
     */
    private boolean scrubbing;
    private boolean snappedToAnnotation;
    private boolean scrubMoving;
    private long position;
    private long bufferedPosition;
    private long scrubPosition;
    private long duration;

    public DorisTimeBar(Context context) {
        super(context);
        init();
    }

    public DorisTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DorisTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Initialises the marker helper with the context before any marker size or position is
        // asked for.
        AnnotationMarkerUtil.init(getContext());
        progressBarRect = new Rect();
        textMarkerPaint = new Paint();
        playedRectangleMarkerPaint = new Paint();
        bufferedRectangleMarkerPaint = new Paint();
        unplayedRectangleMarkerPaint = new Paint();
        playedRectangleMarkerPaint.setColor(getResources().getColor(R.color.color_main_accent));
        // Unplayed and buffered rectangles use translucent white, the buffered one more opaque.
        unplayedRectangleMarkerPaint.setColor(0x33FFFFFF);
        bufferedRectangleMarkerPaint.setColor(0xCCFFFFFF);

        defaultBarHeight = ScreenUtils.convertDpToPixel(getContext(), 4f);
        scrubberPadding = ScreenUtils.convertDpToPixel(getContext(), 16f);

        // Subscribes the bar to its own scrub events so it can snap, resolve taps and forward to
        // the listener.
        addListener(this);
    }

    /**
     * Keeps the given list itself, not a copy; null is accepted, and drawing, snapping and
     * hit-testing then skip annotations.
     */
    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
        requestLayout();
    }

    public void setScrubListener(OnScrubListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(long position) {
        // Each setter passes the value to the superclass and keeps a copy for marker colouring and
        // the snap range.
        super.setPosition(position);
        this.position = position;
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        super.setBufferedPosition(bufferedPosition);
        this.bufferedPosition = bufferedPosition;
    }

    @Override
    public void setDuration(long duration) {
        super.setDuration(duration);
        this.duration = duration;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int barLeft = getPaddingLeft();
        int barRight = (right - left) - getPaddingRight();

        // Example: width 1000 px, no padding, scrubberPadding 48 px gives a rect from x 24 to 976,
        // so markers line up with where the scrubber sits at 0 and at the end.
        progressBarRect.set(barLeft + scrubberPadding/2, 0, barRight - scrubberPadding/2, bottom - top);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Markers are drawn before super.onDraw, so the default bar and scrubber paint over them;
        // with no duration, only the default bar is drawn.
        if (duration > 0 && annotations != null) {
            for (Annotation annotation : annotations) {
                // Markers flagged full-screen-only are hidden until setIsFullScreen(true).
                if (annotation.isShowOnFullScreenOnly() && !isFullScreen) {
                    continue;
                }
                drawAnnotationMarker(canvas, annotation);
            }
            super.onDraw(canvas);
        }
        else {
            super.onDraw(canvas);
        }
    }

    private void drawAnnotationMarker(Canvas canvas, Annotation annotation) {
        if (annotation.getType() == Annotation.Type.RECTANGLE) {
            drawRectangleAnnotationMarker(canvas, annotation);
        }
        else if (annotation.getType() == Annotation.Type.DRAWABLE) {
            drawImageAnnotationMarker(canvas, annotation);
        }
        else if (annotation.getType() == Annotation.Type.TEXT) {
            drawTextAnnotationMarker(canvas, annotation);
        }
    }

    private void drawRectangleAnnotationMarker(Canvas canvas, Annotation annotation) {
        int markerWidth = getMarkerWidth(annotation);
        int markerPositionX = getMarkerPositionX(annotation, markerWidth);
        int markerHeight = getMarkerHeight(annotation);
        int markerPositionY = getMarkerPositionY(annotation, markerHeight);

        Paint paint;
        // While scrubbing, the scrub position rather than the playback position sets the played
        // colour, so markers recolour as the user drags.
        long pos = scrubbing ? scrubPosition : position;
        // The played edge is left plus width times the played fraction, capped at right. Example:
        // width 952, left 24, pos 30000, duration 120000 gives 24 + 238 = 262; a marker starting
        // left of 262 gets the played paint, otherwise the buffered edge is tested the same way.
        if (Math.min(progressBarRect.left + (int)(progressBarRect.width() * pos / duration), progressBarRect.right) > markerPositionX) {
            paint = playedRectangleMarkerPaint;
        }
        else if (Math.min(progressBarRect.left + (int)(progressBarRect.width() * bufferedPosition / duration), progressBarRect.right) > markerPositionX) {
            paint = bufferedRectangleMarkerPaint;
        }
        else {
            paint = unplayedRectangleMarkerPaint;
        }

        canvas.drawRect(markerPositionX, markerPositionY, markerPositionX + markerWidth, markerPositionY + markerHeight, paint);
    }

    private void drawTextAnnotationMarker(Canvas canvas, Annotation annotation) {
        int markerWidth = getMarkerWidth(annotation);
        int markerPositionX = getMarkerPositionX(annotation, markerWidth);
        int markerHeight = getMarkerHeight(annotation);
        // Baseline anchor is the marker box's bottom edge.
        int anchoreBottom = getMarkerPositionY(annotation, markerHeight) + markerHeight;

        int markerTextSize = AnnotationMarkerUtil.getMarkerTextSize(annotation, getContext());
        // A null text colour falls back to the app's main text colour.
        @ColorInt int markerTextColor = annotation.getTextColor() == null ? getResources().getColor(R.color.color_main_text) : annotation.getTextColor();

        // The shared paint is reset first so no setting from an earlier marker carries over.
        textMarkerPaint.reset();
        textMarkerPaint.setTextSize(markerTextSize);
        textMarkerPaint.setColor(markerTextColor);
        textMarkerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        String text = annotation.getText() == null ? "" : annotation.getText();
        if (annotation.getVerticalPosition() == Annotation.VerticalPosition.BOTTOM) {
            Paint.FontMetricsInt fontMetricsInt = textMarkerPaint.getFontMetricsInt();
            // For bottom-placed markers, the baseline is raised by the gap between the font's top
            // and ascent.
            int spaceAbove = fontMetricsInt.ascent - fontMetricsInt.top;
            canvas.drawText(text, markerPositionX, anchoreBottom - spaceAbove, textMarkerPaint);
        }
        else {
            canvas.drawText(text, markerPositionX, anchoreBottom, textMarkerPaint);
        }

    }

    private void drawImageAnnotationMarker(Canvas canvas, Annotation annotation) {
        Integer drawableRes = annotation.getDrawableResId();
        if(drawableRes == null){
            return;
        }
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), drawableRes, null);
        if(drawable != null){
            int markerWidth = getMarkerWidth(annotation);
            int markerPositionX = getMarkerPositionX(annotation, markerWidth);
            // The marker width is used for the height too, so drawable markers are square.
            int markerPositionY = getMarkerPositionY(annotation, markerWidth);

            drawable.setBounds(markerPositionX, markerPositionY, markerPositionX + markerWidth, markerPositionY + markerWidth);
            drawable.draw(canvas);
        }
    }

    /**
     * Overload without a width, open to subclasses.
     */
    protected int getMarkerPositionX(Annotation marker) {
        return AnnotationMarkerUtil.getMarkerPositionX(marker, getContext(), progressBarRect, duration);
    }

    private int getMarkerWidth(Annotation annotation) {
        return AnnotationMarkerUtil.getMarkerWidth(annotation, getContext());
    }

    private int getMarkerHeight(Annotation annotation) {
        return AnnotationMarkerUtil.getMarkerHeight(annotation, getContext(), progressBarRect, defaultBarHeight);
    }

    private int getMarkerPositionX(Annotation annotation, int markerWidth) {
        return AnnotationMarkerUtil.getMarkerPositionX(annotation, getContext(), progressBarRect, duration, markerWidth);
    }

    private int getMarkerPositionY(Annotation annotation, int markerHeight) {
        return AnnotationMarkerUtil.getMarkerPositionY(annotation, getContext(), progressBarRect, defaultBarHeight, markerHeight);
    }

    protected void setIsFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an ACTION_UP with no scrub movement since onScrubStart is recorded, so drags never
        // count as taps on a marker.
        if (event.getAction() == MotionEvent.ACTION_UP && !scrubMoving) {
            lastTouchUpPosition = new Point();
            lastTouchUpPosition.set((int)event.getX(), (int)event.getY());
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        scrubPosition = position;
        scrubbing = true;
        scrubMoving = false;

        if (listener != null) {
            listener.onScrubStart(position);
        }
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
        scrubPosition = position;
        scrubMoving = true;
        // Cleared on every move and set again only if this move snaps, so isSnappedToAnnotation
        // reflects the latest move.
        snappedToAnnotation = false;

        if (listener != null) {
            listener.onScrubMove(position);
        }

        if (annotations != null && duration > 0) {
            Annotation snapAnnotation = null;
            // Closest match wins; on equal distance the earlier annotation in the list is kept
            // because the comparison is strict.
            long minDistance = Long.MAX_VALUE;
            for (Annotation annotation : annotations) {
                long distance = Math.abs(position - annotation.getPosition());
                if (annotation.isShowOnFullScreenOnly() && !isFullScreen) {
                    continue;
                }
                // To capture the scrub, an annotation must be scrub-sticky, within the snap window
                // and closer than any earlier candidate.
                if (distance <= (float) duration * SNAP_RANGE_PERCENTAGE && annotation.isScrubSticky() && distance < minDistance) {
                    minDistance = distance;
                    snapAnnotation = annotation;
                }
            }
            if (snapAnnotation != null) {
                snappedToAnnotation = true;

                // The bar is moved to the annotation, then a synthetic ACTION_MOVE at the marker's
                // horizontal centre is dispatched so the superclass's scrub state follows it.
                setPosition(snapAnnotation.getPosition());
                int width = getMarkerWidth(snapAnnotation);
                int x = getMarkerPositionX(snapAnnotation, width);
                dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, x + width / 2.0f, 0, 0));

                if (listener != null) {
                    listener.onSnappedToAnnotation(snapAnnotation);
                }
            }
        }
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        // A tap that landed on a clickable marker replaces the stop position with that
        // annotation's position.
        Long clickedAnnotationPosition = getClickedAnnotationPosition();
        if (clickedAnnotationPosition != null) {
            position = clickedAnnotationPosition;
        }
        // The final position is stored both as playback and scrub position before the scrub flags
        // are cleared.
        setPosition(position);
        scrubPosition = position;
        scrubMoving = false;
        scrubbing = false;
        if (listener != null) {
            listener.onScrubStop(position);
        }
    }

    @Nullable
    private Long getClickedAnnotationPosition() {
        // Applies only when the scrub had no movement; the stored point is cleared, so a touch
        // resolves at most once.
        if (!scrubMoving && lastTouchUpPosition != null) {
            Annotation annotation = getTouchedAnnotation(lastTouchUpPosition.x, lastTouchUpPosition.y);
            lastTouchUpPosition = null;
            return annotation != null ? annotation.getPosition() : null;
        }
        return null;
    }

    private Annotation getTouchedAnnotation(int x, int y) {
        if (annotations != null && duration > 0) {
            for (Annotation annotation : annotations) {
                // Hidden annotations are skipped; the first clickable one in list order that
                // contains the point is returned.
                if (isFullScreen || !annotation.isShowOnFullScreenOnly()) {
                    if (annotation.isClickable() && isInAnnotation(annotation, x, y)) {
                        return annotation;
                    }
                }
            }
        }
        return null;
    }

    private boolean isInAnnotation(Annotation annotation, int x, int y) {
        int width = getMarkerWidth(annotation);
        int leftX = getMarkerPositionX(annotation, width);
        // Bounds are inclusive: a touch exactly on a marker edge counts as inside.
        if (x < leftX || x > leftX + width) return false;
        int height = getMarkerHeight(annotation);
        int topY = getMarkerPositionY(annotation, height);
        if (y < topY || y > topY + height) return false;
        return true;
    }

    public boolean isSnappedToAnnotation() {
        return snappedToAnnotation;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-adds itself as scrub listener, matching the removal in onDetachedFromWindow.
        addListener(this);
        if (listener == null) {
            listener = detachedListener;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeListener(this);
        // The listener is parked and nulled while detached; callbacks check for null before each
        // call.
        detachedListener = listener;
        listener = null;
    }
}
