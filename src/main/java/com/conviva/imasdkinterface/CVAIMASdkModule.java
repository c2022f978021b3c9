/*
 * Passes ad events from an IMA ads loader to Conviva ad and video analytics. The CVAIMASdkListener
 * superclass gets the loader, the video session id (or -1) and the content metadata map, and calls
 * the protected hooks below, which turn events into Conviva reports. Two ad analytics can be live
 * at once: the regular one passed in, and a slate one that this class builds on demand. Metric
 * calls go to the regular analytics while an ad session is open (mAdSessionKey is not -1) and
 * otherwise go to the slate one. The ad analytics attached to the video analytics is switched
 * between regular, slate and null as server-side ads and slate start and stop.
 */
package com.conviva.imasdkinterface;

import android.content.Context;

import com.conviva.api.ContentMetadata;
import com.conviva.api.SystemSettings;
import com.conviva.internal.ModuleInterface;
import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;

import java.util.HashMap;
import java.util.Map;

/** It is IMA SDK module implementation of Conviva Video Analytics SDK.<br>
 * It forwards IMA SDK ad events to the given Conviva ad and video analytics.<br>
 * <br>
 * Following are the parameters and their types.<br><br>
 * Content metadata : Map<String, Object> info<br>
 * AdsLoader => This is IMA SDK object should be provided for client side IMA.<br>
 **/
public class CVAIMASdkModule extends CVAIMASdkListener implements ModuleInterface
{
    /**
     * IMA SDK version reported by this module.
     */
    private static final String IMA_SDK_VERSION = "3.40.0";
    /**
     * Slate ad analytics, built by createSlateSession, dropped by cleanupSlateSession and released
     * by cleanup.
     */
    private ConvivaAdAnalytics mConvivaAdAnalyticsForSlate;
    private ConvivaAdAnalytics mConvivaAdAnalytics;
    private ConvivaVideoAnalytics mConvivaVideoAnalytics;
    private Context mContext;

    public static final String version = "4.0.5";

    /**
     * Constructor
     * @param context            Application context
     * @param adSdkObject        IMA SDK ads loader instance.
     * @param info               Content metadata map.
     * @param mConvivaAdAnalytics             Conviva ad analytics
     * @param mConvivaVideoAnalytics             Conviva video analytics
     */
    public CVAIMASdkModule(Context context, Object adSdkObject, Map<String, Object> info,ConvivaAdAnalytics mConvivaAdAnalytics,  ConvivaVideoAnalytics mConvivaVideoAnalytics)
    {
        // Without video analytics the superclass gets -1 as the session id; adSdkObject is cast to
        // AdsLoader, so any other non-null type throws ClassCastException here.
        super((AdsLoader)adSdkObject, (mConvivaVideoAnalytics != null)? mConvivaVideoAnalytics.getSessionId() : -1, info);
        this.mConvivaAdAnalytics = mConvivaAdAnalytics;
        this.mConvivaVideoAnalytics = mConvivaVideoAnalytics;
        this.mContext = context;
    }

    @Override
    protected void createAdSession(AdEvent adEvent)
    {   if(!isAdSessionCreated)
        {
            if(mConvivaAdAnalytics != null) {
                if(adEvent != null)
                    mConvivaAdAnalytics.log("createAdSession::"+ adEvent.getAd() , SystemSettings.LogLevel.INFO);

                // The event's metadata is copied into a fresh map, and null metadata gives an
                // empty one, so reportAdLoaded always gets a non-null map.
                Map<String, Object> data = getAdMetadata(adEvent);
                Map<String, Object> tempMap = new HashMap<>();
                if(data != null)
                {
                    for(String key : data.keySet())
                    {
                        tempMap.put(key,data.get(key));
                    }
                }
                mConvivaAdAnalytics.reportAdLoaded(tempMap);
                isAdSessionCreated = true;
                // Storing the session id opens the window in which bitrate, resolution and state
                // go to the regular ad analytics instead of the slate one.
                mAdSessionKey = mConvivaAdAnalytics.getSessionId();
            }
        }
    }

    @Override
    protected void notifyServerSideAdsStarted() {
        if(mConvivaVideoAnalytics != null)
            mConvivaVideoAnalytics.setAdAnalytics(mConvivaAdAnalytics);
    }

    @Override
    protected void notifyServerSideAdsStopped() {
        if(mConvivaVideoAnalytics != null)
            mConvivaVideoAnalytics.setAdAnalytics(null);
    }

    @Override
    protected void cleanupAdSession()
    {   if(isAdSessionCreated)
        {
            if(mConvivaAdAnalytics != null)
            {
                mConvivaAdAnalytics.log("cleanupAdSession::", SystemSettings.LogLevel.INFO);
                mConvivaAdAnalytics.reportAdEnded();
            }
            mAdSessionKey = -1;
            isAdSessionCreated = false;
        }
    }

    /**
     * True between a non-pausing setSlateMonitoring call and the next pausing one; it makes
     * repeated non-pausing calls no-ops.
     */
    private boolean isSlatePaused;

    @Override
    protected void createSlateSession(AdEvent adEvent) {
        // A new slate analytics is built for the video analytics on each call, replacing any
        // earlier reference.
        mConvivaAdAnalyticsForSlate = getAnalyticsForSlate();
        Map<String, Object> data = getAdMetadata(adEvent);
        Map<String, Object> tempMap = new HashMap<>();
        if(data != null)
        {
            for(String key : data.keySet())
            {
                tempMap.put(key,data.get(key));
            }
        }

        // The slate analytics is attached to the video analytics before it reports loaded, then it
        // is marked as playing.
        mConvivaVideoAnalytics.setAdAnalytics(mConvivaAdAnalyticsForSlate);
        mConvivaAdAnalyticsForSlate.log("createSlateSession::", SystemSettings.LogLevel.INFO);
        mConvivaAdAnalyticsForSlate.reportAdLoaded(tempMap);
        mConvivaAdAnalyticsForSlate.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
    }

    public ConvivaAdAnalytics getAnalyticsForSlate(){
        return ConvivaAnalytics.buildAdAnalytics(mContext,mConvivaVideoAnalytics);
    }

    @Override
    protected void setSlateMonitoring(boolean pause)
    {
        // Trace: pause=false with the flag clear reports USER_WAIT_STARTED, sets the flag and
        // reattaches the regular ad analytics; a second pause=false returns here; pause=true
        // reports USER_WAIT_ENDED, clears the flag and reattaches the slate analytics.
        if( isSlatePaused && !pause)
            return;

        String event = ConvivaSdkConstants.Events.USER_WAIT_STARTED.toString();
        isSlatePaused = true;
        if(pause)
        {
            event = ConvivaSdkConstants.Events.USER_WAIT_ENDED.toString();
            isSlatePaused = false;
            if(mConvivaAdAnalyticsForSlate != null) {
                mConvivaVideoAnalytics.setAdAnalytics(mConvivaAdAnalyticsForSlate);
            }
        } else {
            notifyServerSideAdsStarted();
        }

        if(mConvivaAdAnalyticsForSlate != null)
            mConvivaAdAnalyticsForSlate.reportPlaybackEvent(event);
    }

    @Override
    protected void cleanupSlateSession() {
        // After the slate ends, its reference is dropped and the regular ad analytics is
        // reattached to the video analytics.
        if(mConvivaAdAnalyticsForSlate != null)
        {
            mConvivaAdAnalyticsForSlate.log("cleanupSlateSession::", SystemSettings.LogLevel.INFO);
            mConvivaAdAnalyticsForSlate.reportAdEnded();
            mConvivaAdAnalyticsForSlate = null;
            notifyServerSideAdsStarted();
        }
    }


    @Override
    protected void cleanup()
    {   super.cleanup();
        mConvivaAdAnalytics = null;
        mConvivaVideoAnalytics = null;
        if(mConvivaAdAnalyticsForSlate != null){
            mConvivaAdAnalyticsForSlate.release();
            mConvivaAdAnalyticsForSlate = null;
        }

    }

    @Override
    protected void sendCustomEvent(String event, Map<String, Object> info, int adType)
    {
        // A missing video session is only logged; no ad break is reported.
        if(mConvivaVideoAnalytics == null && mConvivaAdAnalytics != null)
            mConvivaAdAnalytics.log("sendCustomEvent::No video session available" + event , SystemSettings.LogLevel.WARNING);

        if(mConvivaVideoAnalytics != null)
        {
            // Any other event, null included, is reported as an ad break end. Client-side breaks
            // use the inherited mAdPlayer, and all other types use the content player as server
            // side.
            if(event != null && event.equals("Conviva.PodStart"))
            {
                if(adType == AD_TYPE_CLIENT_SIDE) {
                    mConvivaVideoAnalytics.reportAdBreakStarted(mAdPlayer, ConvivaSdkConstants.AdType.CLIENT_SIDE, info);
                }
                else
                    mConvivaVideoAnalytics.reportAdBreakStarted(ConvivaSdkConstants.AdPlayer.CONTENT, ConvivaSdkConstants.AdType.SERVER_SIDE, info);
            }
            else
            {
                mConvivaVideoAnalytics.reportAdBreakEnded();
            }
        }
    }

    @Override
    protected void setAdPlayerBitrate(int bitRateKbps)
    {
        // Non-positive bitrates are dropped. Positive ones go to the regular analytics during an
        // ad session, else to the slate analytics.
        if(bitRateKbps > 0) {
            if(mConvivaAdAnalytics != null && mAdSessionKey != -1)
                mConvivaAdAnalytics.reportAdMetric("Conviva.playback_bitrate", bitRateKbps,true);
            else if(mConvivaAdAnalyticsForSlate!= null)
                mConvivaAdAnalyticsForSlate.reportAdMetric("Conviva.playback_bitrate", bitRateKbps,true);
        }
    }

    @Override
    protected void setAdPlayerNameAndVersion(String playerName, String version)
    {
        // The same player-info map goes to each ad analytics that exists at call time. A slate
        // analytics built later does not get it from this call.
        Map<String, Object> playerInfoMap = new HashMap<>();
        playerInfoMap.put("Conviva.framework", playerName);
        playerInfoMap.put("Conviva.frameworkVersion", version);
        playerInfoMap.put("moduleName","CVAIMASdkModule");
        playerInfoMap.put("moduleVersion", version);
        if(mConvivaAdAnalytics != null)
            mConvivaAdAnalytics.setAdPlayerInfo(playerInfoMap);
        if(mConvivaAdAnalyticsForSlate != null)
            mConvivaAdAnalyticsForSlate.setAdPlayerInfo(playerInfoMap);
    }

    @Override
    protected void setAdResolution(int width,  int height)
    {
        // Uses the same routing as bitrate: regular analytics during an ad session, slate
        // otherwise.
        if(mConvivaAdAnalytics != null && mAdSessionKey != -1)
            mConvivaAdAnalytics.reportAdMetric("Conviva.playback_resolution", width, height);
        else if (mConvivaAdAnalyticsForSlate!= null)
            mConvivaAdAnalyticsForSlate.reportAdMetric("Conviva.playback_resolution", width, height);
    }

    @Override
    protected void setAdPlayerState(ConvivaSdkConstants.PlayerState state)
    {
        if(mConvivaAdAnalytics != null && mAdSessionKey != -1)
            mConvivaAdAnalytics.reportAdMetric("Conviva.playback_state", state);
        else if(mConvivaAdAnalyticsForSlate!= null)
            mConvivaAdAnalyticsForSlate.reportAdMetric("Conviva.playback_state", state);
    }

    @Override
    protected void reportAdError(String error, boolean fatal)
    {
        // fatal=true maps to FATAL, and any other value maps to WARNING. The regular analytics is
        // preferred even when no ad session is open.
        ConvivaSdkConstants.ErrorSeverity severity = fatal ? ConvivaSdkConstants.ErrorSeverity.FATAL : ConvivaSdkConstants.ErrorSeverity.WARNING;
        if(mConvivaAdAnalytics != null)
            mConvivaAdAnalytics.reportAdError(error, severity);
        else if(mConvivaAdAnalyticsForSlate!= null)
            mConvivaAdAnalyticsForSlate.reportAdError(error, severity);
    }


    @Override
    protected void handleAdError(ContentMetadata contentMetadata, String error)
    {
        Map <String, Object> infoMap = new HashMap<>();
        // Nothing is reported without the regular ad analytics. When it exists, contentMetadata
        // must be non-null, and the slate analytics also gets the same failure.
        if(mConvivaAdAnalytics != null) {
            infoMap.put("Conviva.assetName", contentMetadata.assetName);
            mConvivaAdAnalytics.reportAdFailed(error, infoMap);
            if(mConvivaAdAnalyticsForSlate != null)
                mConvivaAdAnalyticsForSlate.reportAdFailed(error, infoMap);
        }
    }

    @Override
    protected void skipAd()
    {
        if(mConvivaAdAnalytics != null)
            mConvivaAdAnalytics.reportAdSkipped();
    }

    @Override
    protected Map<String, Object> getConentMetadata()
    {
        // Returns an empty map instead of null when the video analytics is missing or was cleared
        // by cleanup.
        return (mConvivaVideoAnalytics != null) ? mConvivaVideoAnalytics.getMetadataInfo() : new HashMap<String, Object>();
    }

    @Override
    protected Map<String, Object> getAdMetadata() {
        return (mConvivaAdAnalytics != null) ? mConvivaAdAnalytics.getMetadataInfo() : new HashMap<String, Object>();
    }

    @Override
    public void initializeModule()
    {
        // Sends the player name and IMA_SDK_VERSION to whichever ad analytics exist when the
        // module is initialized.
        setAdPlayerNameAndVersion("Google IMA SDK", IMA_SDK_VERSION);
    }

    @Override
    public void releaseModule()
    {
        // Releasing the module drops all analytics references, so later hooks fall back to their
        // null-guarded paths.
        cleanup();
    }
}
