/*
 * Bridges IMA ad events to Conviva. The constructor registers on the ads loader, and
 * onAdsManagerLoaded moves the event and error listeners to the newest ads or stream manager and
 * sets the ad type. onAdEvent maps each IMA event to the abstract hooks a subclass implements.
 * Shared flags track an open pod, a server-side ad period and a slate session, so pod start and
 * pod end are each sent once however many events signal them. cleanup() detaches from the loader
 * and manager and clears the flags.
 */
package com.conviva.imasdkinterface;

import com.conviva.api.ContentMetadata;
import com.conviva.sdk.ConvivaSdkConstants;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.BaseManager;
import com.google.ads.interactivemedia.v3.api.UniversalAdId;

import java.util.HashMap;
import java.util.Map;

/** Listens to an IMA SDK {@link AdsLoader} and its ads or stream manager, and turns the IMA ad events into
 * the Conviva reporting hooks a module implements.<br>
 * Client side ads (an AdsManager) are reported with ad type 5, server side ads (a StreamManager, IMA DAI) with
 * ad type 6; for server side streams the time of an ad period that no ad covers is reported as a slate.
 **/
public abstract class CVAIMASdkListener implements AdsLoader.AdsLoadedListener, AdEvent.AdEventListener,
        AdErrorEvent.AdErrorListener
{
    /**
     * Passed as the ad type to sendCustomEvent and chosen in onAdsManagerLoaded by manager kind;
     * it also picks the c3.ad.technology label.
     */
    protected static final int AD_TYPE_CLIENT_SIDE = 5;
    protected static final int AD_TYPE_SERVER_SIDE = 6;

    /**
     * Names of the custom events sent when a pod opens and closes.
     */
    private static final String POD_START = "Conviva.PodStart";
    private static final String POD_END = "Conviva.PodEnd";

    /**
     * Read here to choose between the slate and error paths; this class never sets it, so the
     * subclass's session hooks must keep it current.
     */
    protected boolean isAdSessionCreated;
    protected int mAdSessionKey = -1;
    protected ConvivaSdkConstants.AdPlayer mAdPlayer = ConvivaSdkConstants.AdPlayer.CONTENT;
    protected final int mVideoSessionId;

    private AdsLoader mAdsLoader;
    private BaseManager mAdsManager;
    private final Map<String, Object> mContentInfo;
    /**
     * Client side until a manager has loaded.
     */
    private int mAdType = AD_TYPE_CLIENT_SIDE;
    /**
     * True between startPod and endPod; several event types start or end a pod, and this keeps
     * duplicates from sending a second POD_START or POD_END.
     */
    private boolean isInPod;
    /**
     * Set during a server-side ad period; while set, break-end events leave the pod open for
     * AD_PERIOD_ENDED to close.
     */
    private boolean isInAdPeriod;
    /**
     * True while a slate session is open; endPod and cleanup close it, and STARTED and endAd pause
     * and resume it.
     */
    private boolean isSlateCreated;

    /**
     * @param adsLoader      IMA SDK ads loader, listened to until {@link #cleanup()}.
     * @param videoSessionId Conviva video session id, -1 without one.
     * @param contentInfo    Content metadata, added to the metadata of every ad.
     */
    public CVAIMASdkListener(AdsLoader adsLoader, int videoSessionId, Map<String, Object> contentInfo)
    {
        mAdsLoader = adsLoader;
        mVideoSessionId = videoSessionId;
        // A null contentInfo becomes an empty map, so getAdMetadata can copy it without a check.
        mContentInfo = contentInfo != null ? contentInfo : new HashMap<String, Object>();
        if (mAdsLoader != null) {
            mAdsLoader.addAdsLoadedListener(this);
            mAdsLoader.addAdErrorListener(this);
        }
    }

    protected abstract void createAdSession(AdEvent adEvent);

    protected abstract void notifyServerSideAdsStarted();

    protected abstract void notifyServerSideAdsStopped();

    protected abstract void cleanupAdSession();

    protected abstract void createSlateSession(AdEvent adEvent);

    /** @param pause false when an ad interrupts the slate, true when the slate goes on after it. */
    protected abstract void setSlateMonitoring(boolean pause);

    protected abstract void cleanupSlateSession();

    protected abstract void sendCustomEvent(String event, Map<String, Object> info, int adType);

    protected abstract void setAdPlayerBitrate(int bitRateKbps);

    protected abstract void setAdPlayerNameAndVersion(String playerName, String version);

    protected abstract void setAdResolution(int width, int height);

    protected abstract void setAdPlayerState(ConvivaSdkConstants.PlayerState state);

    protected abstract void reportAdError(String error, boolean fatal);

    protected abstract void handleAdError(ContentMetadata contentMetadata, String error);

    protected abstract void skipAd();

    protected abstract Map<String, Object> getConentMetadata();

    protected abstract Map<String, Object> getAdMetadata();

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event)
    {
        // Detach from the previous manager so a reload does not leave two managers reporting here.
        if (mAdsManager != null) {
            mAdsManager.removeAdEventListener(this);
            mAdsManager.removeAdErrorListener(this);
        }
        // An event carries either an ads manager (client side) or a stream manager (DAI); the type
        // chosen here labels every later pod event and every ad's metadata.
        if (event.getAdsManager() != null) {
            mAdsManager = event.getAdsManager();
            mAdType = AD_TYPE_CLIENT_SIDE;
        } else {
            mAdsManager = event.getStreamManager();
            mAdType = AD_TYPE_SERVER_SIDE;
        }
        // If neither manager is present, no ad events arrive until the next load.
        if (mAdsManager != null) {
            mAdsManager.addAdEventListener(this);
            mAdsManager.addAdErrorListener(this);
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent)
    {
        Ad ad = adEvent.getAd();
        switch (adEvent.getType()) {
            case AD_BREAK_STARTED:
            case CONTENT_PAUSE_REQUESTED:
                startPod(adEvent);
                break;
            case AD_PERIOD_STARTED:
                isInAdPeriod = true;
                startPod(adEvent);
                // A server-side period with no ad session yet opens a slate session for the
                // period's time that ads do not fill.
                if (mAdType == AD_TYPE_SERVER_SIDE && !isAdSessionCreated) {
                    createSlateSession(adEvent);
                    isSlateCreated = true;
                }
                break;
            case LOADED:
                // Both LOADED and STARTED call createAdSession for the same ad, so the hook sees
                // repeated calls.
                createAdSession(adEvent);
                if (ad != null) {
                    // Reports the VAST media file's size and bitrate as the ad player's resolution
                    // and bitrate.
                    setAdResolution(ad.getVastMediaWidth(), ad.getVastMediaHeight());
                    setAdPlayerBitrate(ad.getVastMediaBitrate());
                }
                break;
            case STARTED:
                // Pause slate monitoring while a real ad plays; endAd resumes it.
                if (isSlateCreated) {
                    setSlateMonitoring(false);
                }
                createAdSession(adEvent);
                setAdPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
                break;
            case PAUSED:
                setAdPlayerState(ConvivaSdkConstants.PlayerState.PAUSED);
                break;
            case RESUMED:
                setAdPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
                break;
            case AD_BUFFERING:
                setAdPlayerState(ConvivaSdkConstants.PlayerState.BUFFERING);
                break;
            case SKIPPED:
                skipAd();
                endAd();
                break;
            case COMPLETED:
                endAd();
                break;
            case LOG:
                // LOG events are forwarded only when they carry an errorMessage entry, and always
                // as non-fatal.
                Map<String, String> data = adEvent.getAdData();
                if (data != null && data.get("errorMessage") != null) {
                    reportAdError(data.get("errorMessage"), false);
                }
                break;
            case AD_PERIOD_ENDED:
                isInAdPeriod = false;
                endPod(adEvent);
                break;
            case AD_BREAK_ENDED:
            case CONTENT_RESUME_REQUESTED:
            case ALL_ADS_COMPLETED:
                // Inside a server-side ad period these events are ignored, so the pod stays open
                // until AD_PERIOD_ENDED.
                if (!isInAdPeriod) {
                    endPod(adEvent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent)
    {
        AdError error = adErrorEvent.getError();
        // The message is the numeric IMA error code, a space, then IMA's message text.
        String message = error == null ? "Unknown IMA error" : error.getErrorCodeNumber() + " " + error.getMessage();
        // With an ad session open, the error is reported as fatal and that session is closed.
        // Otherwise the message and the content's asset name go to handleAdError.
        if (isAdSessionCreated) {
            reportAdError(message, true);
            cleanupAdSession();
        } else {
            ContentMetadata contentMetadata = new ContentMetadata();
            Map<String, Object> content = getConentMetadata();
            // A missing metadata map or asset name leaves assetName null.
            Object assetName = content == null ? null : content.get("Conviva.assetName");
            contentMetadata.assetName = assetName == null ? null : assetName.toString();
            handleAdError(contentMetadata, message);
        }
    }

    /**
     * Builds the Conviva metadata of the ad an IMA event is about: the content information given to this
     * listener, then the ad's own fields.
     */
    protected Map<String, Object> getAdMetadata(AdEvent adEvent)
    {
        // Works on a copy so ad fields never leak into mContentInfo or into the next ad's map;
        // keys put below overwrite content keys of the same name, as Conviva.assetName does.
        Map<String, Object> metadata = new HashMap<>(mContentInfo);
        boolean isClientSide = mAdType == AD_TYPE_CLIENT_SIDE;
        metadata.put("c3.ad.technology", isClientSide ? "Client Side" : "Server Side");
        metadata.put("c3.ad.adManagerName", "Google IMA SDK");
        Ad ad = adEvent == null ? null : adEvent.getAd();
        // No Ad object means the event is for a slate, so isSlate is "true" and only the shared
        // fields are returned.
        metadata.put("c3.ad.isSlate", String.valueOf(ad == null));
        if (ad == null) {
            return metadata;
        }
        // Absent ad fields are skipped, so any content value under the same key is kept.
        putIfNotNull(metadata, "c3.ad.id", ad.getAdId());
        putIfNotNull(metadata, "c3.ad.system", ad.getAdSystem());
        putIfNotNull(metadata, "c3.ad.creativeId", ad.getCreativeId());
        putIfNotNull(metadata, "c3.ad.advertiser", ad.getAdvertiserName());
        putIfNotNull(metadata, "c3.ad.description", ad.getDescription());
        putIfNotNull(metadata, "Conviva.assetName", ad.getTitle());
        // IMA gives the duration in seconds as a double, so the cast truncates it: a 15.7 s ad is
        // reported as 15.
        metadata.put("Conviva.duration", (int) ad.getDuration());
        UniversalAdId[] universalAdIds = ad.getUniversalAdIds();
        if (universalAdIds != null && universalAdIds.length > 0) {
            // Only the first universal ad id is reported.
            putIfNotNull(metadata, "c3.ad.univAdIdVal", universalAdIds[0].getAdIdValue());
            putIfNotNull(metadata, "c3.ad.univAdIdReg", universalAdIds[0].getAdIdRegistry());
        }
        AdPodInfo podInfo = ad.getAdPodInfo();
        if (podInfo != null) {
            // The ad's position within its pod, as a string.
            metadata.put("c3.ad.sequence", String.valueOf(podInfo.getAdPosition()));
            metadata.put("c3.ad.position", getPodPosition(podInfo));
        }
        return metadata;
    }

    /** Stops listening to the ads loader and its manager and ends the open sessions. */
    protected void cleanup()
    {
        // Sessions are ended before the listeners are removed; no POD_END is sent here, the pod
        // flags are only cleared.
        cleanupAdSession();
        if (isSlateCreated) {
            cleanupSlateSession();
            isSlateCreated = false;
        }
        if (mAdsManager != null) {
            mAdsManager.removeAdEventListener(this);
            mAdsManager.removeAdErrorListener(this);
            mAdsManager = null;
        }
        if (mAdsLoader != null) {
            mAdsLoader.removeAdsLoadedListener(this);
            mAdsLoader.removeAdErrorListener(this);
            mAdsLoader = null;
        }
        isInPod = false;
        isInAdPeriod = false;
    }

    private void startPod(AdEvent adEvent)
    {
        // An open pod ignores further start events, so CONTENT_PAUSE_REQUESTED after
        // AD_BREAK_STARTED sends nothing.
        if (isInPod) {
            return;
        }
        isInPod = true;
        if (mAdType == AD_TYPE_SERVER_SIDE) {
            // The server-side start notice goes out before POD_START; endPod sends the stop notice
            // after POD_END.
            notifyServerSideAdsStarted();
        }
        sendCustomEvent(POD_START, getPodInfo(adEvent), mAdType);
    }

    private void endPod(AdEvent adEvent)
    {
        // Ad and slate sessions are closed even when no pod is open, so a stray end event still
        // clears them.
        cleanupAdSession();
        if (isSlateCreated) {
            cleanupSlateSession();
            isSlateCreated = false;
        }
        if (!isInPod) {
            return;
        }
        isInPod = false;
        sendCustomEvent(POD_END, getPodInfo(adEvent), mAdType);
        if (mAdType == AD_TYPE_SERVER_SIDE) {
            notifyServerSideAdsStopped();
        }
    }

    private void endAd()
    {
        cleanupAdSession();
        if (isSlateCreated) {
            // After an ad inside a slate period, slate monitoring resumes for the filler time that
            // follows.
            setSlateMonitoring(true);
        }
    }

    private Map<String, Object> getPodInfo(AdEvent adEvent)
    {
        Map<String, Object> podInfo = new HashMap<>();
        Ad ad = adEvent.getAd();
        AdPodInfo adPodInfo = ad == null ? null : ad.getAdPodInfo();
        if (adPodInfo != null) {
            podInfo.put("Conviva.podIndex", adPodInfo.getPodIndex());
            podInfo.put("Conviva.podPosition", getPodPosition(adPodInfo));
            // Maximum pod duration in seconds, truncated to an int.
            podInfo.put("Conviva.podDuration", (int) adPodInfo.getMaxDuration());
        }
        return podInfo;
    }

    private static String getPodPosition(AdPodInfo podInfo)
    {
        // IMA pod index 0 is the pre-roll and -1 the post-roll; any other index, such as 2, is
        // reported as a mid-roll.
        switch (podInfo.getPodIndex()) {
            case 0:
                return "Pre-roll";
            case -1:
                return "Post-roll";
            default:
                return "Mid-roll";
        }
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value)
    {
        if (value != null) {
            map.put(key, value);
        }
    }
}
