/*
 * Maps each language the ad UI supports to the code string passed to the IMA SDK. Codes are
 * lowercase, with a region after an underscore where one language has several variants, such as
 * ENGLISH ("en") and ENGLISH_UK ("en_gb").
 */
package com.alletec.doris.ext.imadai.entity;

/** The languages the IMA SDK can show its ad UI in, with the code {@code ImaSdkSettings.setLanguage} takes. */
public enum ImaLanguage {
  AFRIKAANS("af"),
  ARABIC("ar"),
  BULGARIAN("bg"),
  CATALAN("ca"),
  CHINESE_SIMPLIFIED("zh_cn"),
  CHINESE_HONG_KONG("zh_hk"),
  CHINESE_TRADITIONAL("zh_tw"),
  CROATIAN("hr"),
  CZECH("cs"),
  DANISH("da"),
  DUTCH("nl"),
  ENGLISH("en"),
  ENGLISH_UK("en_gb"),
  ESTONIAN("et"),
  FILIPINO("fil"),
  FINNISH("fi"),
  FRENCH("fr"),
  FRENCH_CANADA("fr_ca"),
  GERMAN("de"),
  GREEK("el"),
  HEBREW("he"),
  HINDI("hi"),
  HUNGARIAN("hu"),
  ICELANDIC("is"),
  INDONESIAN("id"),
  ITALIAN("it"),
  JAPANESE("ja"),
  KOREAN("ko"),
  LATVIAN("lv"),
  LITHUANIAN("lt"),
  MALAY("ms"),
  NORWEGIAN("no"),
  PERSIAN("fa"),
  POLISH("pl"),
  PORTUGUESE_BRAZIL("pt_br"),
  PORTUGUESE_PORTUGAL("pt_pt"),
  ROMANIAN("ro"),
  RUSSIAN("ru"),
  SERBIAN("sr"),
  SLOVAK("sk"),
  SLOVENIAN("sl"),
  SPANISH("es"),
  SPANISH_LATIN_AMERICA("es_419"),
  SWEDISH("sv"),
  THAI("th"),
  TURKISH("tr"),
  UKRAINIAN("uk"),
  URDU("ur"),
  VIETNAMESE("vi");

  private final String isoCode;

  ImaLanguage(final String isoCode) {
    this.isoCode = isoCode;
  }

  /**
   * Returns the code exactly as declared, underscore included; it is not converted to a hyphenated
   * locale tag.
   */
  public String getIsoCode() {
    return isoCode;
  }
}
