/*
 * Holds a parsed linear ad (duration, tracking events, click data, icons, asset location and skip
 * offset) and turns player callbacks into tracking reports sent to the broker. The constructor
 * replaces a missing tracking map and missing click data with empty defaults, so later lookups
 * need no null checks. A click-through fires any click tracking urls and then notifies the broker.
 * Named events are routed by kind: custom clicks use the click data, player-operation and timeline
 * events are only logged, and the rest are looked up in the tracking map. The skip offset is
 * computed from the current duration each time it is asked for, and setDuration can change that
 * duration after construction.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Concrete implementation of a linear media advertisement.
 *
 */
public final class LinearCreative extends Creative
{
    private long mDuration;

    private final List<IndustryIcon> mIcons;
    private final Map<String, TrackingReport> mTrackingMap;
    private final VideoClicks mVideoClicks;

    private final InteractiveCreative mInteractiveCreative;
    private final AnalyticBroker mBroker;
    private final String mAssetUri;
    private final String mSkipOffset;

    LinearCreative(AnalyticParser.CreativeData data, VideoClicks videoClicks,
        InteractiveCreative interactiveCreative,
        AnalyticBroker broker)
    {
        // Set the creative object properties
        super(data);

        // Initialise optional fields
        mDuration = ConversionUtils.timeStringtoMillis(data.mDuration);
        // An empty map keeps toString and the tracking lookups working when the parsed data has no
        // tracking events; a lookup of an unknown event then returns null.
        mTrackingMap = (data.mTrackingMap == null) ? Collections.emptyMap() : data.mTrackingMap;
        mVideoClicks = videoClicks == null ? new VideoClicks("", null, null) : videoClicks;
        // Unlike the other collections this is not null-checked, so toString and getIndustryIcons
        // rely on the parsed data supplying a list.
        mIcons = data.mIcons;
        // An empty string replaces a null or empty asset uri, so callers can test the result with
        // isEmpty instead of checking for null.
        mAssetUri = !TextUtils.isEmpty(data.mCurrentAssetUri) ? data.mCurrentAssetUri : "";
        mInteractiveCreative = interactiveCreative;
        mSkipOffset = data.mSkipOffset;
        mBroker = broker;

    }

    /** Return the advertising click through url.
     *
     * @return this method will return an empty string to indicate
     * that this advertisement has no click through url.
     */
    public String getClickThroughUrl()
    {
        return mVideoClicks.getClickThroughUrl();
    }

    /** Return a list of all custom click urls.
     *
     * @return a list of custom click urls or an empty list.
     */
    public List<String> getCustomClickUrls()
    {
        return mVideoClicks.getCustomClicks();
    }

    @Override
    public boolean isNonLinear() { return false;} // always false

    /** Setting the visibility of a linear creative has no effect.
     */
    @Override
    public void setVisible(boolean b)
    {
        // do nothing
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if(mTrackingMap.size() > 0)
        {
            sb.append("\n  ** Tracking events - ");
            for(Map.Entry<String, TrackingReport> entry : mTrackingMap.entrySet())
            {
                sb.append(CustomStringBuilder.toIndentedString(
                    ("\n " + entry.toString())));
            }
        }
        StringBuilder icons = new StringBuilder();
        if(!mIcons.isEmpty())
        {
            icons.append("\n  ** Industry Icon(s) - ");
            for(IndustryIcon icon : mIcons)
            {
                icons.append(CustomStringBuilder.toIndentedString(icon));
            }
        }
        StringBuilder creatives = new StringBuilder();
        creatives.append("\n--- Linear Creative:")
            .append("\n - assetUri:").append(mAssetUri)
            ;
        if(mInteractiveCreative != null)
        {
            creatives.append(mInteractiveCreative);
        }
        creatives.append(super.toString());

        if (!TextUtils.isEmpty(mSkipOffset))
        {
            creatives
                .append("\n - SkipOffset:").append(mSkipOffset)
            ;
        }

        // Sections are appended in a fixed order: asset and interactive info, base fields, skip
        // offset, tracking events, clicks, then icons.
        return creatives
            .append(sb)
            .append(CustomStringBuilder.toIndentedString(mVideoClicks))
            .append(icons)
            .toString();

    }

    /** Initialise the interactive creative object.
     *
     * @param nonLinearCreatives list of the non-linear creatives.
     */
    void initialiseInteractiveCreative(List<NonLinearCreative> nonLinearCreatives)
    {
        // This uses the duration held at call time, so a duration set later through setDuration is
        // not seen by the interactive creative.
        if(mInteractiveCreative != null)
        {
            mInteractiveCreative.initialise(getAdParameters(), mDuration, nonLinearCreatives);
        }
    }

    String getAssetUri()
    {
        return mAssetUri;
    }

    List<IndustryIcon> getIndustryIcons()
    {
        // Callers get a read-only view, but later changes to the underlying list still show
        // through it.
        return Collections.unmodifiableList(mIcons);
    }

    InteractiveCreative getInteractiveCreative()
    {
        return mInteractiveCreative;
    }

    /**
     * Returns -1 when no skip offset is set or a percentage cannot be parsed. A value containing
     * "%" has its last character dropped and is scaled by the duration, so the "%" is expected at
     * the end. Any other value is read as a time string.
     */
    long getSkipOffset()
    {
        long offset = -1L;
        if (TextUtils.isEmpty(mSkipOffset))
        {
            return offset;
        }
        int len = mSkipOffset.length();
        if (mSkipOffset.contains("%"))
        {
            String percentStr = mSkipOffset.substring(0,len-1);
            Double percentVal = ConversionUtils.toDouble(percentStr);
            if(percentVal != null)
            {
                // For example, "25%" with a duration of 20000 ms gives round(25 * 20000 / 100.0) =
                // 5000 ms.
                offset = Math.round(percentVal * mDuration / 100.0);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Invalid skipoffset string: "+ mSkipOffset);
            }

        }
        else
        {
            offset = ConversionUtils.timeStringtoMillis(mSkipOffset);
        }

        return offset;
    }

    List<String> getClickTrackingUrls()
    {
        return mVideoClicks.getClickTrackingUrls();
    }

    TrackingReport getTrackingReport(String eventName)
    {
        return mTrackingMap.get(eventName);
    }

    Map<String, TrackingReport> getTrackingMap() {return mTrackingMap;}

    long getDuration()
    {
        return mDuration;
    }


    @Override
    public boolean isValid()
    {
        // A duration of zero or less marks the ad invalid; with such a duration a percentage skip
        // offset also works out to zero or less.
        return mDuration > 0;
    }

    @Override
    public void onClickThrough()
    {
        List<String> clickUrls = mVideoClicks.getClickTrackingUrls();

        if (!clickUrls.isEmpty())
        {
            TrackingReport tracking =
                CreativeUtils.getClickTrackingReport(clickUrls,
                    "ClickTracking");

            mBroker.fireTrackingReport(tracking, this);
        }

        // The broker is notified of the click even when there are no click tracking urls to fire.
        mBroker.notifyTrackingEvent("ClickTracking", this);
    }

    @Override
    public void onTrackingEvent(String eventName)
    {
        // Custom clicks fire a report built on the spot from the custom click urls rather than one
        // taken from the tracking map, and fire nothing when that list is empty.
        if ("customClick".equals(eventName))
        {
            List<String> urls = mVideoClicks.getCustomClicks();
            if (!urls.isEmpty())
            {
                TrackingReport tracking = new TrackingReport(eventName, urls);
                mBroker.fireTrackingReport(tracking, this);
            }
        }
        else if (TrackingReport.isValidPlayerOperationEvent(eventName))
        {
            YoLog.w(Constant.getLogTag(), "Use PlaybackEventHandler methods to signal event: " + eventName);
        }
        else if(TrackingReport.isValidTimelineEvent(eventName))
        {
            YoLog.w(Constant.getLogTag(), "Invalid event: " + eventName + ", timeline events are signalled by position updates");
        }
        else
        {
            // Any other event name fires only if the tracking map holds it; unknown names are
            // ignored without a log message.
            TrackingReport tracking = getTrackingReport(eventName);
            if (tracking != null)
            {
                mBroker.fireTrackingReport(tracking, this);
            }
        }
    }

    /**
     * Changing the duration also changes isValid and every percentage skip offset computed
     * afterwards.
     */
    void setDuration(long duration)
    {
        mDuration = duration;
    }

}
