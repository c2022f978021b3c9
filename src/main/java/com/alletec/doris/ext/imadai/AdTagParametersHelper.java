package com.alletec.doris.ext.imadai;

import android.text.TextUtils;

import com.alletec.doris.entity.AdTagParameters;

import java.util.HashMap;
import java.util.Map;

/** Turns {@link AdTagParameters} into the ad tag parameter map of an IMA DAI stream request. */
public final class AdTagParametersHelper {

  private AdTagParametersHelper() {}

  /**
   * Returns the set parameters keyed by their Google Ad Manager ad tag names.
   *
   * @param parameters the ad tag parameters
   * @return a map from ad tag key to value, without the empty ones
   */
  public static Map<String, String> toMap(final AdTagParameters parameters) {
    final Map<String, String> map = new HashMap<>();
    put(map, "iu", parameters.getIu());
    put(map, "cust_params", parameters.getCustParams());
    put(map, "sz", parameters.getSz());
    put(map, "tfcd", parameters.getTfcd());
    put(map, "description_url", parameters.getDescriptionUrl());
    put(map, "ppid", parameters.getPpid());
    put(map, "ptpl", parameters.getPtpl());
    put(map, "ptpln", parameters.getPtpln());
    put(map, "ciu_szs", parameters.getCiuSzs());
    put(map, "mpt", parameters.getMpt());
    put(map, "mpv", parameters.getMpv());
    put(map, "npa", parameters.getNpa());
    put(map, "rdid", parameters.getRdid());
    put(map, "idtype", parameters.getIdtype());
    put(map, "is_lat", parameters.getIsLat());
    put(map, "session_update_url", parameters.getSessionUpdateUrl());
    put(map, "vconp", parameters.getVconp());
    put(map, "vpa", parameters.getVpa());
    put(map, "vpmute", parameters.getVpmute());
    put(map, "output", parameters.getOutput());
    put(map, "pp", parameters.getPp());
    put(map, "msid", parameters.getMsid());
    put(map, "an", parameters.getAn());
    put(map, "url", parameters.getUrl());
    return map;
  }

  private static void put(final Map<String, String> map, final String key, final String value) {
    if (!TextUtils.isEmpty(value)) {
      map.put(key, value);
    }
  }
}
