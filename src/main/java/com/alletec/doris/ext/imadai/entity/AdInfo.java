package com.alletec.doris.ext.imadai.entity;

/** The ad groups of an IMA DAI stream: start times of its cue points and whether each was played. */
public final class AdInfo {

  private final long[] adGroupTimesMs;
  private final boolean[] playedAdGroups;

  public AdInfo(final long[] adGroupTimesMs, final boolean[] playedAdGroups) {
    this.adGroupTimesMs = adGroupTimesMs;
    this.playedAdGroups = playedAdGroups;
  }

  public long[] getAdGroupTimesMs() {
    return adGroupTimesMs;
  }

  public boolean[] getPlayedAdGroups() {
    return playedAdGroups;
  }
}
