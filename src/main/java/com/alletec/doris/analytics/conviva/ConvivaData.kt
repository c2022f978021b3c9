/*
 * Holds the settings for a Conviva analytics session and builds them from an untyped map. The
 * companion's from casts each map entry to its declared type and returns null instead of throwing
 * when a value is missing or of the wrong type.
 */
package com.alletec.doris.analytics.conviva

import androidx.media3.common.util.Log

/**
 * Stores session details for Conviva video analytics.
 */
public data class ConvivaData(
  val streamUrl: String,
  val customerKey: String,
  private val _assetName: String?,
  val id: String?,
  val playerVersion: String?,
  val playerName: String?,
  val viewEverId: String,
  val isLive: Boolean,
  val isDebug: Boolean,
  val debugProxyUrl: String?
) {

  /**
   * Null and empty titles both give "NA"; for example, a title of "" yields "NA".
   */
  public val assetName: String
    get() = _assetName?.takeIf { it.isNotEmpty() } ?: "NA"

  public companion object {

    /**
     *  Build Conviva data from a Map.
     *
     *  @param metaDataMap a [Map] containing the details required for Conviva analytics.
     */
    @JvmStatic public fun from(metaDataMap: Map<String, Any?>): ConvivaData? {
      // A missing url, customerKey, viewerId, isLive or debug key casts null to a non-null type
      // and throws, and so does a value of the wrong type (for example, isLive given as "true");
      // the catch turns all of these into a null result.
      try {
        return ConvivaData(
          streamUrl = metaDataMap["url"] as String,
          customerKey = metaDataMap["customerKey"] as String,
          id = metaDataMap["id"] as String?,
          _assetName = metaDataMap["title"] as String?,
          viewEverId = metaDataMap["viewerId"] as String,
          playerName = metaDataMap["playerName"] as String?,
          playerVersion = metaDataMap["playerVersion"] as String?,
          isLive = metaDataMap["isLive"] as Boolean,
          isDebug = metaDataMap["debug"] as Boolean,
          debugProxyUrl = metaDataMap["debugProxyUrl"] as String?,
        )
      } catch (e: Exception) {
        // The error is logged under the class's simple name, and callers see only the null return.
        Log.e(ConvivaData::class.java.simpleName, "Couldn't build ConvivaData", e)
        return null
      }
    }
  }
}
