/*
 * Seek bar that paints a marker on the track for each ad group not yet played, then repaints the
 * thumb so markers do not cover it. updateAdMarkers supplies parallel arrays of group times and
 * played flags and triggers a redraw. Marker positions are scaled against getMax(), so ad times
 * must be in the same unit as the bar's max.
 */
package com.telrorix.connect.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.telrorix.connect.ads.CastTimeAdjuster;
import com.telrorix.connect.utils.Utils;

public class ContentSeekBar extends AppCompatSeekBar {
  private static final int DEFAULT_AD_MARKER_COLOR = 0xB2FFFF00;
  private static final int AD_MARKER_WIDTH_PX = 8;

  private final Paint adMarkerPaint;
  private boolean[] playedAdGroups;
  private long[] adGroupTimesMs;

  public ContentSeekBar(Context context) {
    this(context, null);
  }

  public ContentSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ContentSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    adMarkerPaint = new Paint();
    adMarkerPaint.setColor(DEFAULT_AD_MARKER_COLOR);
    // Start with empty arrays so onDraw can run before any markers are supplied.
    adGroupTimesMs = new long[0];
    playedAdGroups = new boolean[0];
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawAdMarkers(canvas);
    redrawThumbIfNeeded(canvas);
  }

  private void drawAdMarkers(Canvas canvas) {
    int duration = getMax();
    // Also guards the division by duration in drawAdMarker.
    if (duration <= 0) {
      return;
    }

    // Vertical centre of the view shifted by the padding difference; the bar's height comes from
    // the progress drawable's intrinsic height.
    int barTop = (getHeight() / 2) + getPaddingTop() - getPaddingBottom();
    int barHeight = getProgressDrawable().getIntrinsicHeight();
    int barTopPos = barTop - (barHeight / 2);
    int barBottomPos = barTopPos + barHeight;

    for (int i = 0; i < adGroupTimesMs.length; i++) {
      // A group is drawn only when it has a played flag and that flag is false; groups beyond the
      // end of playedAdGroups are skipped.
      if (i < playedAdGroups.length && !playedAdGroups[i]) {
        drawAdMarker(canvas, barTopPos, barBottomPos, Utils.constrainValue(adGroupTimesMs[i], 0, duration), duration);
      }
    }
  }

  private void drawAdMarker(Canvas canvas, int top, int bottom, long positionMs, int duration) {
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();

    // positionMs is a long, so the product is computed as a long before dividing. Example: width
    // 1000, paddings 20 and 20, duration 100000, position 25000 gives 960 * 25000 / 100000 = 240,
    // and then markerLeft = 20 + 240 - 4 = 256.
    int markerPositionOffset = (int) ((getWidth() - paddingLeft - paddingRight) * positionMs / (duration));
    int markerLeft = paddingLeft + markerPositionOffset - AD_MARKER_WIDTH_PX / 2;
    // The rightmost left edge that still fits the whole marker inside the right padding; with the
    // numbers above this is 1000 - 20 - 8 = 972.
    int markerRight = getWidth() - getPaddingRight() - AD_MARKER_WIDTH_PX;

    int constrainedX = Utils.constrainValue(markerLeft, paddingLeft, markerRight);
    canvas.drawRect(constrainedX, top, constrainedX + AD_MARKER_WIDTH_PX, bottom, adMarkerPaint);
  }

  private void redrawThumbIfNeeded(Canvas canvas) {
    // With no markers, super.onDraw has already left the thumb on top, so the second draw is
    // skipped.
    if (adGroupTimesMs.length == 0) {
      return;
    }
    Drawable thumb = getThumb();
    if (thumb == null) {
      return;
    }
    int saveCount = canvas.save();
    // Offsets the canvas the way the base seek bar does before drawing the thumb, so the thumb
    // lands at its own bounds.
    canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
    thumb.draw(canvas);
    canvas.restoreToCount(saveCount);
  }

  public void updateAdMarkers(CastTimeAdjuster.AdMarkers markers) {
    // A null array keeps the previous value, so one array can be updated without the other.
    if (markers.adGroupTimesMs != null) {
      this.adGroupTimesMs = markers.adGroupTimesMs;
    }
    if (markers.playedAdGroups != null) {
      this.playedAdGroups = markers.playedAdGroups;
    }
    // Schedules onDraw so the new markers appear.
    this.invalidate();
  }
}
