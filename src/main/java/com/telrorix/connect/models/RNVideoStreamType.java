/*
 * Enumerates the two stream kinds, each printing its own text through toString.
 */
package com.telrorix.connect.models;

public enum RNVideoStreamType {
  VOD("VOD"),
  LIVE("LIVE");

  private final String text;

  RNVideoStreamType(final String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
