/*
 * Track kinds whose toString gives a wire text; SUBTITLES reports "TEXT" like TEXT.
 */
package com.telrorix.connect.models;

public enum RNTrackType {
  AUDIO("AUDIO"),
  TEXT("TEXT"),
  SUBTITLES("TEXT"),
  UNKNOWN("UNKNOWN");

  private final String text;

  RNTrackType(final String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
