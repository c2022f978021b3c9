/*
 * Reports playback and ad analytics for an ExoPlayer to the Conviva SDK. Construction initializes
 * the SDK, builds linked video and ad analytics objects, and registers this plugin as a player
 * listener. Player callbacks then report user-wait events, re-initialize the SDK after a finished
 * session, and release it on end or error. Ad events from the player's ad layer are translated
 * into Conviva ad breaks, ad lifecycle calls and metadata maps. Once an ads loader is handed over,
 * the SDK's own listener takes over reporting for that provider's ads.
 */
package com.alletec.doris.analytics.conviva

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.conviva.sdk.ConvivaAdAnalytics
import com.conviva.sdk.ConvivaAnalytics
import com.conviva.sdk.ConvivaSdkConstants
import com.conviva.sdk.ConvivaVideoAnalytics
import com.alletec.doris.ExoDorisLibraryInfo
import com.alletec.doris.analytics.AnalyticsPlugin
import com.alletec.doris.entity.DorisAdEvent
import com.mux.stats.sdk.media3_ima.adTagUrl
import java.util.concurrent.TimeUnit

class ConvivaPlugin(
    context: Context,
    exoPlayer: ExoPlayer,
    private val convivaData: ConvivaData
) : AnalyticsPlugin(context, exoPlayer), Player.Listener {

    companion object {
        private val TAG = ConvivaPlugin::class.java.name
    }

    /**
     * Guards initSdk so that repeated playback-state callbacks build the SDK objects only once per
     * session; releaseSdk clears it so the next non-ended state rebuilds them.
     */
    private var initialized = false
    /**
     * Set only when the first track change finds playWhenReady false, so USER_WAIT_ENDED is
     * reported at most once, and only after a matching USER_WAIT_STARTED.
     */
    private var userIsWaiting = false

    // Video
    private var videoAnalytics: ConvivaVideoAnalytics? = null
    /**
     * Makes the wait check in onTracksChanged run only on the first track change of each session.
     */
    private var videoLoaded = false

    // Ad
    private var adAnalytics: ConvivaAdAnalytics? = null
    /**
     * Shared content metadata: startMonitoring fills it, and the same map is handed to the ad
     * listener, so later puts are visible wherever the map is held. Keys are overwritten, not
     * cleared, on re-init.
     */
    private val contentInfo = HashMap<String, Any>()
    /**
     * Kept so that a loader set before a release is attached again to the new ad analytics built
     * by the next initSdk.
     */
    private var imaAdsLoader: Any? = null

    init {
        initSdk()
    }

    private fun initSdk() {
        // Every non-ended playback state calls this, so the early return keeps the SDK from being
        // initialized again while a session is live.
        if (initialized) return

        if (convivaData.isDebug) {
            Log.d(TAG, "Init Conviva SDK (debug).")
            val devSettings: MutableMap<String, Any> = HashMap()
            val debugProxyUrl = convivaData.debugProxyUrl
            devSettings["gatewayUrl"] = debugProxyUrl ?: ""
            devSettings["logLevel"] = ConvivaSdkConstants.LogLevel.DEBUG
            // The debug branch passes dev settings with a gateway and debug log level; the release
            // branch uses only the customer key.
            ConvivaAnalytics.init(context, convivaData.customerKey, devSettings)
        } else {
            Log.d(TAG, "Init Conviva SDK (release).")
            ConvivaAnalytics.init(context, convivaData.customerKey)
        }

        // Video
        videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context)

        // Ads
        adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics)
        // Ad analytics is built from the video analytics, so it must come after it; an ads loader
        // given earlier is attached here to the newly built instance.
        imaAdsLoader?.let { adAnalytics?.setAdListener(it, contentInfo) }
        initialized = true
        startMonitoring()
    }

    private fun startMonitoring() {
        Log.d(TAG, "Start monitoring Conviva events.")

        // A missing id is sent as "NA" instead of being left out, while a null value from the
        // other fields is simply skipped by putIfNotNull.
        putIfNotNull(contentInfo, "c3.cm.id", convivaData.id ?: "NA")
        putIfNotNull(contentInfo, "c3.cm.contentType", if (convivaData.isLive) "Live" else "VOD")
        putIfNotNull(contentInfo, "Conviva.assetName", convivaData.assetName)
        putIfNotNull(contentInfo, "Conviva.isLive", convivaData.isLive)
        putIfNotNull(contentInfo, "Conviva.playerName", convivaData.playerName)
        putIfNotNull(contentInfo, "Conviva.viewerId", convivaData.viewEverId)
        putIfNotNull(contentInfo, "Conviva.streamUrl", convivaData.streamUrl)
        // Derived from the stream URL by substring match, so a URL with neither known marker gives
        // "NA".
        putIfNotNull(contentInfo, "Conviva.defaultResource", getDefaultResource(convivaData.streamUrl))
        putIfNotNull(contentInfo, "Conviva.framework", "ExoDoris")
        // A player version from the config wins; otherwise the library's own version string is
        // sent.
        putIfNotNull(contentInfo, "Conviva.frameworkVersion", convivaData.playerVersion ?: ExoDorisLibraryInfo().version)
        // The listener is added and the player attached before the playback request, so the
        // session exists before any track or state callback reports into it.
        exoPlayer.addListener(this)
        videoAnalytics?.setPlayer(exoPlayer)
        videoAnalytics?.reportPlaybackRequested(contentInfo)
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Example: tracks arrive while playWhenReady is false, so wait started is reported; when
        // the app later calls play, onPlayWhenReadyChanged reports wait ended.
        if (!videoLoaded) {
            videoLoaded = true
            if (!exoPlayer.playWhenReady) {
                userIsWaiting = true
                videoAnalytics?.reportPlaybackEvent(ConvivaSdkConstants.Events.USER_WAIT_STARTED.toString())
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (userIsWaiting && playWhenReady) {
            userIsWaiting = false
            videoAnalytics?.reportPlaybackEvent(ConvivaSdkConstants.Events.USER_WAIT_ENDED.toString())
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // ENDED releases the SDK; any other state, such as buffering after the player is prepared
        // again, runs initSdk, which rebuilds only if a release happened.
        if (playbackState == Player.STATE_ENDED) {
            releaseSdk()
        } else {
            initSdk()
        }
    }

    /**
     * Hands an IMA SDK ads loader to Conviva, whose IMA module (`CVAIMASdkModule`) then reports the IMA ads.
     */
    fun setImaAdsLoader(adsLoader: Any) {
        adAnalytics?.setAdListener(adsLoader, contentInfo)
        imaAdsLoader = adsLoader
    }

    override fun onAdEvent(adEvent: DorisAdEvent) {
        // IMA ads are reported by Conviva's IMA module once it has the ads loader
        if (imaAdsLoader != null && adEvent.details.adProvider == DorisAdEvent.AdProvider.IMA) return
        when (adEvent.event) {
            DorisAdEvent.Event.AD_BREAK_STARTED -> {
                videoAnalytics?.reportAdBreakStarted(
                    asPlayerType(adEvent.details.adType),
                    asConvivaAdType(adEvent.details.adType),
                    asConvivaAdBreakInfo(adEvent)
                )
            }

            DorisAdEvent.Event.AD_BREAK_ENDED -> {
                videoAnalytics?.reportAdBreakEnded()
            }

            DorisAdEvent.Event.AD_LOADED -> {
                // The content metric is set to PLAYING when an ad loads, and the ad player info
                // must be set before reportAdLoaded so the loaded ad is tied to it.
                videoAnalytics?.reportPlaybackMetric(
                    "Conviva.playback_state",
                    ConvivaSdkConstants.PlayerState.PLAYING
                )
                adAnalytics?.setAdPlayerInfo(asConvivaAdPlayerInfo(adEvent))
                adAnalytics?.reportAdLoaded(asConvivaAdMetadata(adEvent))
            }

            DorisAdEvent.Event.AD_STARTED -> {
                adAnalytics?.reportAdStarted(asConvivaAdMetadata(adEvent))
                adAnalytics?.reportAdMetric(
                    "Conviva.playback_state",
                    ConvivaSdkConstants.PlayerState.PLAYING
                )
            }

            DorisAdEvent.Event.AD_ENDED -> {
                adAnalytics?.reportAdEnded()
            }

            DorisAdEvent.Event.AD_PAUSED -> {
                adAnalytics?.reportAdMetric(
                    "Conviva.playback_state",
                    ConvivaSdkConstants.PlayerState.PAUSED
                )
            }

            DorisAdEvent.Event.AD_RESUMED -> {
                adAnalytics?.reportAdMetric(
                    "Conviva.playback_state",
                    ConvivaSdkConstants.PlayerState.PLAYING
                )
            }

            DorisAdEvent.Event.AD_SKIPPED -> {
                adAnalytics?.reportAdSkipped()
            }

            DorisAdEvent.Event.ERROR -> {
                // Ad errors are reported as warnings only; playback errors go through onError
                // instead.
                adAnalytics?.reportAdError(
                    adEvent.details.error.message,
                    ConvivaSdkConstants.ErrorSeverity.WARNING
                )
            }

            else -> {}
        }
    }

    override fun onError(error: PlaybackException) {
        Log.d(TAG, "Playback error, release the Conviva plugin.")
        // release also removes the listener, so unlike the ENDED path, later state changes do not
        // re-initialize the SDK.
        release()
    }

    override fun release() {
        Log.d(TAG, "Releasing Conviva plugin.")
        exoPlayer.removeListener(this)
        releaseSdk()
    }

    private fun releaseSdk() {
        Log.d(TAG, "Releasing Conviva SDK.")
        // Playback end is reported before the analytics objects are released, and the flags are
        // reset last so a new session starts clean.
        videoAnalytics?.reportPlaybackEnded()
        videoAnalytics?.release()
        adAnalytics?.release()
        ConvivaAnalytics.release()
        initialized = false
        userIsWaiting = false
        videoLoaded = false
    }

    private fun asConvivaAdBreakInfo(adEvent: DorisAdEvent): Map<String, Any> {
        val adBreakInfo = HashMap<String, Any>()
        // podPosition is mapped through asConvivaAdPosition, which returns an empty string rather
        // than null, so that key is always present.
        putIfNotNull(adBreakInfo, "Conviva.podIndex", adEvent.details.podIndex)
        putIfNotNull(adBreakInfo, "Conviva.podPosition", asConvivaAdPosition(adEvent.details.podPosition))
        return adBreakInfo
    }

    private fun asConvivaAdMetadata(adEvent: DorisAdEvent): Map<String, Any> {
        val adMetadata = HashMap<String, Any>()
        putIfNotNull(adMetadata, "c3.ad.adManagerName", adEvent.details.adProvider.providerName)
        putIfNotNull(adMetadata, "c3.ad.adManagerVersion", adManagerVersion(adEvent.details))
        putIfNotNull(adMetadata, "c3.ad.technology", asDescription(asConvivaAdType(adEvent.details.adType)))
        putIfNotNull(adMetadata, "c3.ad.id", adEvent.details.adId)
        putIfNotNull(adMetadata, "c3.ad.videoAssetName", adEvent.details.title)
        putIfNotNull(adMetadata, "c3.ad.description", adEvent.details.description)
        putIfNotNull(adMetadata, "c3.ad.univAdIdVal", adEvent.details.adUniversalId)
        putIfNotNull(adMetadata, "c3.ad.univAdIdReg", adEvent.details.adUniversalIdRegistry)
        putIfNotNull(adMetadata, "c3.ad.system", adEvent.details.adSystem)
        putIfNotNull(adMetadata, "c3.ad.position", asConvivaAdPosition(adEvent.details.podPosition))
        putIfNotNull(adMetadata, "c3.ad.sequence", adEvent.details.adIndex)
        putIfNotNull(adMetadata, "c3.ad.adStitcher", asAdStitcher(adEvent.details.adType))
        // A missing creative id is sent as "NA" instead of being omitted.
        putIfNotNull(adMetadata, "c3.ad.creativeId", adEvent.details.creativeId ?: "NA")
        return adMetadata
    }

    private fun asConvivaAdPlayerInfo(adEvent: DorisAdEvent): Map<String, Any> {
        val adPlayerInfo = HashMap<String, Any>()
        putIfNotNull(adPlayerInfo, "Conviva.assetName", adEvent.details.title)
        putIfNotNull(adPlayerInfo, "Conviva.streamUrl", getAdStreamUrl(adEvent.details, exoPlayer))
        putIfNotNull(adPlayerInfo, "Conviva.defaultResource", getDefaultResource(convivaData.streamUrl))
        putIfNotNull(adPlayerInfo, "Conviva.isLive", convivaData.isLive)
        // toSeconds truncates: 15999 ms becomes 15 seconds.
        putIfNotNull(adPlayerInfo, "Conviva.duration", TimeUnit.MILLISECONDS.toSeconds(adEvent.details.durationMs))
        putIfNotNull(adPlayerInfo, "Conviva.framework", adEvent.details.adProvider.providerName)
        putIfNotNull(adPlayerInfo, "Conviva.frameworkVersion", adManagerVersion(adEvent.details))
        return adPlayerInfo
    }

    private fun getAdStreamUrl(adDetails: DorisAdEvent.Details, exoPlayer: ExoPlayer): String? {
        return when (adDetails.adType) {
            // Client-side ads report the player's ad tag URL, server-side ones the content stream
            // URL, since their ads are stitched into it.
            DorisAdEvent.AdType.IMA_CSAI, DorisAdEvent.AdType.IMA_CSAI_LIVE -> exoPlayer.adTagUrl
            DorisAdEvent.AdType.IMA_DAI, DorisAdEvent.AdType.YO_SSAI, DorisAdEvent.AdType.AMT_SSAI -> convivaData.streamUrl
            else -> null
        }
    }

    private fun getDefaultResource(streamUrl: String): String {
        return when {
            // Matching ignores case and the first branch wins, so a URL containing both markers
            // gives the first result.
            streamUrl.contains("akamai", true) -> "AKAMAI"
            streamUrl.contains("fastly", true) -> "FASTLY"
            else -> "NA"
        }
    }

    /**
     * Accepts null; null and any unlisted position both give an empty string.
     */
    private fun asConvivaAdPosition(adPosition: DorisAdEvent.AdPosition?): String {
        return when (adPosition) {
            DorisAdEvent.AdPosition.PREROLL -> "Pre-roll"
            DorisAdEvent.AdPosition.MIDROLL -> "Mid-roll"
            DorisAdEvent.AdPosition.POSTROLL -> "Post-roll"
            else -> ""
        }
    }

    private fun asConvivaAdType(adType: DorisAdEvent.AdType): ConvivaSdkConstants.AdType {
        // This when has no else, so it compiles only while it covers every AdType value; a new ad
        // type must be added here.
        return when (adType) {
            DorisAdEvent.AdType.IMA_CSAI, DorisAdEvent.AdType.IMA_CSAI_LIVE -> ConvivaSdkConstants.AdType.CLIENT_SIDE
            DorisAdEvent.AdType.IMA_DAI, DorisAdEvent.AdType.YO_SSAI, DorisAdEvent.AdType.AMT_SSAI -> ConvivaSdkConstants.AdType.SERVER_SIDE
        }
    }

    private fun asDescription(adType: ConvivaSdkConstants.AdType): String {
        return when (adType) {
            ConvivaSdkConstants.AdType.SERVER_SIDE -> "Server Side"
            ConvivaSdkConstants.AdType.CLIENT_SIDE -> "Client Side"
        }
    }

    private fun asPlayerType(adType: DorisAdEvent.AdType): ConvivaSdkConstants.AdPlayer {
        return when (adType) {
            // Only IMA_CSAI_LIVE plays its ads in a separate player; every other type, the
            // client-side IMA_CSAI included, is reported as sharing the content player.
            DorisAdEvent.AdType.IMA_CSAI_LIVE -> ConvivaSdkConstants.AdPlayer.SEPARATE
            else -> ConvivaSdkConstants.AdPlayer.CONTENT
        }
    }

    private fun asAdStitcher(adType: DorisAdEvent.AdType): String? {
        // Client-side types return null, so putIfNotNull leaves the stitcher key out of their
        // metadata.
        return when (adType) {
            DorisAdEvent.AdType.IMA_DAI -> "Google DAI"
            DorisAdEvent.AdType.YO_SSAI -> "VelnoDex"
            DorisAdEvent.AdType.AMT_SSAI -> "AWS MediaTailor"
            else -> null
        }
    }

    private fun adManagerVersion(details: DorisAdEvent.Details): String {
        // Fixed strings per provider; any other provider gives "NA".
        return when (details.adProvider) {
            DorisAdEvent.AdProvider.IMA -> "3.31.0"
            DorisAdEvent.AdProvider.YO_SPACE -> "3.8.1"
            else -> "NA"
        }
    }

    /**
     * Lets callers pass nullable details without checks; null values leave any existing entry for
     * that key unchanged.
     */
    private fun putIfNotNull(map: HashMap<String, Any>, key: String, value: Any?) {
        if (value != null) {
            map[key] = value
        }
    }
}
