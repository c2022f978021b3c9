/*
 * Keeps display label strings keyed by name, seeded with English defaults, which callers can
 * override through updateLabels and read back through getLabel.
 */
package com.telrorix.connect.models;

import java.util.HashMap;
import java.util.Map;

public class RNLabels {
  private static final String DEFAULT_LIVE = "Live";
  private static final String DEFAULT_ADS_COUNT_DOWN_AD = "Ad";
  private static final String DEFAULT_ADS_COUNTDOWN_OF = "of";
  private static final String DEFAULT_ADS_LEARN_MORE = "Learn more";
  private static final String DEFAULT_SKIP_AD = "Skip Ad";
  private static final String DEFAULT_SKIP_AD_IN = "Skip In";

  public static final String KEY_LIVE = "liveLabel";
  public static final String KEY_ADS_COUNT_DOWN_AD = "adsCountdownAd";
  public static final String KEY_ADS_COUNTDOWN_OF = "adsCountdownOf";
  public static final String KEY_ADS_LEARN_MORE = "adsLearnMore";
  public static final String KEY_SKIP_AD = "skipAd";
  public static final String KEY_SKIP_AD_IN = "skipAdIn";

  private final Map<String, String> labelMap = new HashMap<>();

  public RNLabels() {
    labelMap.put(KEY_LIVE, DEFAULT_LIVE);
    labelMap.put(KEY_ADS_COUNT_DOWN_AD, DEFAULT_ADS_COUNT_DOWN_AD);
    labelMap.put(KEY_ADS_COUNTDOWN_OF, DEFAULT_ADS_COUNTDOWN_OF);
    labelMap.put(KEY_ADS_LEARN_MORE, DEFAULT_ADS_LEARN_MORE);
    labelMap.put(KEY_SKIP_AD, DEFAULT_SKIP_AD);
    labelMap.put(KEY_SKIP_AD_IN, DEFAULT_SKIP_AD_IN);
  }

  /**
   * Overlays caller values on the current map: existing keys are replaced and unknown keys are
   * added. A value that is not a String throws ClassCastException at the cast, and a null value is
   * stored as null, so the default for that key is lost.
   */
  public void updateLabels(HashMap<String, Object> labels) {
    if(labels != null) {
      for (String key : labels.keySet()) {
        labelMap.put(key, (String) labels.get(key));
      }
    }
  }

  /**
   * Returns null for any key that was never seeded or supplied.
   */
  public String getLabel(String key) {
    return labelMap.get(key);
  }
}
