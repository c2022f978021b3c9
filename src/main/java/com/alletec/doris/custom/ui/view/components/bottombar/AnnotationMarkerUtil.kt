/*
 * Computes pixel sizes and offsets for annotation markers drawn over a progress bar. Sizes depend
 * on the annotation type, with fixed defaults when the text or drawable size is null. Positions
 * start from the annotation's share of the duration and are then clamped inside the bar rectangle.
 * init must run before rectangle heights are computed, because the offset it stores feeds
 * getMarkerHeight, which getMarkerPositionY calls by default.
 */
package com.alletec.doris.custom.ui.view.components.bottombar

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.ViewGroup
import androidx.annotation.Px
import com.alletec.doris.custom.ui.R
import com.alletec.doris.custom.ui.entity.annotation.Annotation
import com.alletec.doris.custom.utils.ScreenUtils
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

object AnnotationMarkerUtil {

    private const val RECTANGLE_MARKER_WIDTH_PX = 8

    /**
     * Stays -1 until init runs, so a rectangle's maximum height is then one pixel larger than with
     * the real offset.
     */
    private var annotationMarkerOffset = -1

    private inline val Annotation.nonNullTextSizeSp get() = textSizeSp ?: DEFAULT_TEXT_SIZE_SP

    private inline val Annotation.nonNullDrawableSizeInDp get() = drawableSizeInDp ?: DEFAULT_DRAWABLE_SIZE_DP

    @JvmStatic
    fun init(context: Context) {
        // Read once and kept for every later call in the process.
        annotationMarkerOffset = context.resources.getDimensionPixelSize(R.dimen.annotations_marker_offset)
    }

    @JvmStatic
    @Px
    fun getMarkerTextSize(annotation: Annotation, context: Context) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            annotation.nonNullTextSizeSp,
            context.resources.displayMetrics
        ).roundToInt()

    @JvmStatic
    @Px
    fun getMarkerWidth(annotation: Annotation, context: Context) : Int {
        val width: Int = when (annotation.type) {
            Annotation.Type.RECTANGLE -> RECTANGLE_MARKER_WIDTH_PX
            // This is the layout flag, not a pixel count, so callers must not treat it as a real
            // width.
            Annotation.Type.TEXT -> ViewGroup.LayoutParams.MATCH_PARENT
            Annotation.Type.DRAWABLE -> ScreenUtils.convertDpToPixel(context, annotation.nonNullDrawableSizeInDp)
        }
        return width
    }

    @JvmStatic
    @JvmOverloads
    @Px
    fun getMarkerPositionX(
        annotation: Annotation,
        context: Context,
        progressBarRect: Rect,
        duration: Long,
        markerWidth: Int = getMarkerWidth(annotation, context)
    ) : Int {
        // Example: bar width 1000, position 30000 and duration 120000 give x = 250; a CENTER
        // marker 8 px wide then starts at 246.
        var x = (progressBarRect.width() * annotation.position / duration).toInt()
        when (annotation.horizontalPosition) {
            Annotation.HorizontalPosition.START -> {}
            Annotation.HorizontalPosition.CENTER -> {
                x = x - markerWidth / 2
            }
            Annotation.HorizontalPosition.END -> {
                x = x - markerWidth
            }
        }
        // coerceAtLeast keeps the range valid when the marker is wider than the bar, since
        // coerceIn throws if max is below min.
        val maxX = (progressBarRect.width() - markerWidth).coerceAtLeast(0)
        return progressBarRect.left + x.coerceIn(0, maxX)
    }

    @JvmStatic
    @Px
    fun getMarkerHeight(
        annotation: Annotation,
        context: Context,
        progressBarRect: Rect,
        defaultBarHeight: Int
    ) : Int {
        val markerMargin = ScreenUtils.convertDpToPixel(context, annotation.marginVerticalDp)
        val barHeight = progressBarRect.height()

        val height : Int = when (annotation.type) {
            Annotation.Type.TEXT -> getMarkerTextSize(annotation, context)
            Annotation.Type.DRAWABLE -> ScreenUtils.convertDpToPixel(context, annotation.nonNullDrawableSizeInDp)
            Annotation.Type.RECTANGLE -> {
                // This is the space from the bar's vertical center to the thin bar's top edge,
                // minus margin and offset. Example: bar 60, thin bar 10, margin 4, offset 2 gives
                // 30 - 5 - 4 - 2 = 19.
                val maxHeight = barHeight / 2 - defaultBarHeight / 2 - markerMargin - annotationMarkerOffset
                // -1f means fill the available space; otherwise the converted height is capped at
                // that space.
                if (annotation.rectangleHeight == -1f) maxHeight else ScreenUtils.convertDpToPixel(context, annotation.rectangleHeight).coerceAtMost(maxHeight)
            }
        }
        return height
    }

    @JvmStatic
    @JvmOverloads
    @Px
    fun getMarkerPositionY(
        annotation: Annotation,
        context: Context,
        progressBarRect: Rect,
        defaultBarHeight: Int,
        markerHeight: Int = getMarkerHeight(annotation, context, progressBarRect, defaultBarHeight)
    ) : Int {
        val markerMargin = ScreenUtils.convertDpToPixel(context, annotation.marginVerticalDp)
        val barHeight = progressBarRect.height()

        var y : Int = when (annotation.verticalPosition) {
            Annotation.VerticalPosition.CENTER -> {
                (barHeight - markerHeight) / 2
            }
            Annotation.VerticalPosition.TOP -> {
                // Places the marker's bottom edge one margin above the thin bar's top edge.
                barHeight / 2 - markerHeight - markerMargin - defaultBarHeight / 2
            }
            Annotation.VerticalPosition.BOTTOM -> {
                // Places the marker's top edge one margin below the thin bar's bottom edge.
                barHeight / 2 + markerMargin + defaultBarHeight / 2
            }
        }
        // Keeps the marker inside the rectangle; the lower bound of zero avoids an invalid range
        // when the marker is taller.
        y = y.coerceIn(0, (progressBarRect.height() - markerHeight).coerceAtLeast(0))
        return y
    }

    private const val DEFAULT_DRAWABLE_SIZE_DP = 24f
    private const val DEFAULT_TEXT_SIZE_SP = 16f
}
