/*
 * Static helpers over media3's Util. The constrainValue overloads clamp a value into [min, max].
 * Each formatTime call builds its text with a new StringBuilder and a new Formatter in the default
 * locale, and puts a minus sign in front when negative is true.
 */
package com.telrorix.connect.utils;

import androidx.media3.common.util.Util;

import java.util.Formatter;
import java.util.Locale;

public class Utils {

  public static long constrainValue(long value, long min, long max) {
    return Util.constrainValue(value, min, max);
  }

  public static int constrainValue(int value, int min, int max) {
    return Util.constrainValue(value, min, max);
  }

  /** [H:]MM:SS */
  public static String formatTime(long ms) {
    return formatTime(ms, false);
  }

  /** [H:]MM:SS, after a "-" when {@code negative} (time behind the live edge). */
  public static String formatTime(long ms, boolean negative) {
    StringBuilder builder = new StringBuilder();
    String time = Util.getStringForTime(builder, new Formatter(builder, Locale.getDefault()), ms);
    return negative ? "-" + time : time;
  }
}
