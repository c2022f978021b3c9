/*
 * Picks the first item of an optional TracksPolicy whose audio field matches a given audio
 * language, using a LocalizationService built from the device's default locale. It also holds a
 * subtitle on/off flag that callers set and read back.
 */
package com.alletec.doris.internal

import androidx.media3.common.C
import com.alletec.doris.entity.TracksPolicy
import com.alletec.doris.util.LocalizationService
import java.util.Locale

internal class TrackPolicyHandler(private val tracksPolicy: TracksPolicy?) {

    private val localizationService = LocalizationService(Locale.getDefault())
    private var isSubtitleEnabled: Boolean = true
    private var isAudioEnabled: Boolean = true

    /**
     * Returns null when there is no policy, when hasPolicy() is false, or when no item matches.
     * Items are checked in list order, so if two items both match, the earlier one is returned. A
     * null language is compared as the literal "und".
     */
    fun getTrackPolicyForAudio(audioLang: String?): TracksPolicy.TrackPolicy? {
        if (tracksPolicy != null && tracksPolicy.hasPolicy()) {
            for (policy in tracksPolicy.items) {
                if (localizationService.isMatch(policy.audio, audioLang ?: "und")){
                    return policy
                }
            }
        } else {
            return null
        }
        return null
    }

    fun enableSubtitle(isSubtitleEnabled: Boolean){
        this.isSubtitleEnabled = isSubtitleEnabled
    }

    fun isSubtitleEnabled(): Boolean {
        return isSubtitleEnabled
    }


    private fun isAudio(trackType: Int): Boolean {
        return trackType == C.TRACK_TYPE_AUDIO
    }

    private fun isSubtitle(trackType: Int): Boolean {
        return trackType == C.TRACK_TYPE_TEXT
    }
}
