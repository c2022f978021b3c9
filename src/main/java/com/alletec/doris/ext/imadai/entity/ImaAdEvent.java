package com.alletec.doris.ext.imadai.entity;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.util.Collections;
import java.util.Map;

/** An IMA {@link AdEvent} made by the player (pause and resume during an ad) for the ad of another event. */
public final class ImaAdEvent implements AdEvent {

  private final AdEventType type;
  @Nullable private final AdEvent source;

  public ImaAdEvent(final AdEventType type, @Nullable final AdEvent source) {
    this.type = type;
    this.source = source;
  }

  @Override
  public AdEventType getType() {
    return type;
  }

  @Override
  @Nullable
  public Ad getAd() {
    return source == null ? null : source.getAd();
  }

  @Override
  public Map<String, String> getAdData() {
    final Map<String, String> data = source == null ? null : source.getAdData();
    return data == null ? Collections.emptyMap() : data;
  }
}
