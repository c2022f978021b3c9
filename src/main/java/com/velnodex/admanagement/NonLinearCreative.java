package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Concrete implementation of a non-linear advertisement. A NonLinearCreative holds one Resource per resource type.
 *
 */
public final class NonLinearCreative extends Creative
{
    /**
     * The EnumMap keys by type, so if two resources share a type the later one replaces the
     * earlier one.
     */
    private final Map<Resource.ResourceType, Resource> mResources = new EnumMap<>(Resource.ResourceType.class);
    private final List<VASTProperty> mProperties;
    private final VideoClicks mVideoClicks;

    private final AnalyticBroker mBroker;

    private Map<String, TrackingReport> mTrackingMap;

    private boolean mVisible = false;

    NonLinearCreative(AnalyticParser.CreativeData data, VideoClicks videoClicks,
        List<Resource> resources,
        AnalyticBroker broker)
    {
        super(data);

        this.mVideoClicks = videoClicks == null ? new VideoClicks("", null, null) : videoClicks;
        this.mProperties = data.mProperties == null ? Collections.emptyList() : data.mProperties;
        // Stays empty until setTrackingReports replaces it, so no reports fire before then.
        this.mTrackingMap = new HashMap<>();
        this.mBroker = broker;

        if(resources != null)
        {
            // Map each Resource by its resource type
            for (Resource res : resources)
            {
                mResources.put(res.getResourceType(), res);
            }
        }
    }

    /** Return a list of properties for this NonLinear Ad.
     *
     * @return an unmodifiableList containing the NonLinear properties list.
     */
    public List<VASTProperty> getProperties()
    {
        return Collections.unmodifiableList(mProperties);
    }

    /** Return the advert property.
     *
     * @param name name of property to return.
     * @return the advert property or null if no property has that name.
     */
    public VASTProperty getProperty(String name)
    {
        for(VASTProperty property : mProperties )
        {
            // Returns the first property whose name matches, so later duplicates are never
            // returned.
            if(property.getName().equals(name))
            {
                return property;
            }
        }
        return null;
    }

    /** Return the advertising click through url.
     *
     * @return this method will return an empty string to indicate that this advertisement has no click through url.
     */
    public String getClickThroughUrl()
    {
        return mVideoClicks.getClickThroughUrl();
    }

    /** Returns an unmodifiable Map of Resources.
     *
     * @return  Collections.unmodifiableMap&lt;ResourceType, Resource&gt; mResources.
     */
    public Map<Resource.ResourceType, Resource> getResources()
    {
        return Collections.unmodifiableMap(mResources);
    }

    /** Return the specific Resource object.
     *
     * @param resType the resource type
     * @return the Resource object or <code>null</code> if no matching resource was found.
     */
    public Resource getResource(Resource.ResourceType resType)
    {
        return mResources.get(resType);
    }

    /** Set the visibility of the creative.
     *
     * @param visible specifies if NonLinear is visible.
     */
    @Override
    public void setVisible(boolean visible)
    {
        // Only a real change of state fires a report, so repeated calls with the same value do
        // nothing. Showing fires "creativeView" and hiding fires "close".
        if (mVisible != visible)
        {
            mVisible = visible;

            TrackingReport tracking;
            if (mVisible)
            {
                tracking  = mTrackingMap.get("creativeView");
            }
            else
            {
                tracking = mTrackingMap.get("close");
            }

            if (tracking != null)
            {
                mBroker.fireTrackingReport(tracking, this);
            }
        }
    }

    /** Return the visibility state of the NonLinear Ad.
     *
     * @return <code>true</code> if NonLinear is visible, otherwise <code>false</code>.
     */
    public boolean isVisible()
    {
        return mVisible;
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("\n--- NonLinear Creative:")
            .append(CustomStringBuilder.toIndentedString(mVideoClicks));
        if(!mProperties.isEmpty())
        {
            sb.append("\n - NonLinear Properties: ");
        }

        for(VASTProperty property : mProperties )
        {
            sb.append("\n")
                .append(CustomStringBuilder.toIndentedString(property))
            ;
        }

        if(mResources.size() > 0)
        {
            sb.append("\n - NonLinear Resource(s): ");
        }

        for(Map.Entry<Resource.ResourceType, Resource> res : mResources.entrySet())
        {
            sb.append(CustomStringBuilder.toIndentedString(res.getValue()));
        }

        sb.append(super.toString());

        return sb.toString();
    }

    List<String> getClickTrackingUrls()
    {
        return mVideoClicks.getClickTrackingUrls();
    }


    /** Prefetch the resource.
     *
     * @param timeoutMs the prefetch timeout
     */
    void prefetchResources(int timeoutMs)
    {
        CreativeUtils.prefetch(mResources, timeoutMs);
    }


    /** Set the tracking reports map.
     *
     * @param trackingMap map to initialise from.
     */
    void setTrackingReports(Map<String, TrackingReport> trackingMap)
    {
        // Stores the given map itself, not a copy, so it is shared with the owner of the map.
        this.mTrackingMap = trackingMap;
    }

    Map<String, TrackingReport> getTrackingReports()
    {
        return mTrackingMap;
    }

    @Override
    public boolean isValid()
    {
        // Needs properties that pass the size check and at least one resource.
        return CreativeUtils.isValidSize(mProperties) && mResources.size()> 0;
    }

    @Override
    public void onClickThrough()
    {

        // if not visible return immediately
        if (!mVisible)
        {
            YoLog.w(Constant.getLogTag(), "NonLinear creative is not visible");
            return;
        }

        List<String> clickUrls = mVideoClicks.getClickTrackingUrls();

        if(!clickUrls.isEmpty())
        {
            TrackingReport tracking =
                CreativeUtils.getClickTrackingReport(clickUrls, "NonLinearClickTracking");

            mBroker.fireTrackingReport(tracking, this);
        }
    }

    /* Fires the tracking report for the event when the creative is visible and the event
     * is a valid non-linear event.
     * <p>
     * "acceptInvitation" additionally notifies the broker of the tracking event.
     */
    @Override
    public void onTrackingEvent(String eventName)
    {
        // if not visible return immediately
        if (!mVisible)
        {
            YoLog.w(Constant.getLogTag(), "NonLinear creative is not visible");
        }
        else if (TrackingReport.isValidVisibleEvent(eventName))
        {
            YoLog.w(Constant.getLogTag(), "Use method setVisible() to signal event: "+ eventName);
        }
        // Player operation events are rejected unless this creative reports itself as non-linear
        else if (TrackingReport.isValidPlayerOperationEvent(eventName) && !this.isNonLinear())
        {
            YoLog.w(Constant.getLogTag(), "Invalid tracking event: "+ eventName);
        }
        else if(!TrackingReport.isValidNonLinearEvent(eventName))
        {
            YoLog.w(Constant.getLogTag(), "Invalid tracking event: "+ eventName);
        }
        else
        {
            TrackingReport tracking = mTrackingMap.get(eventName);
            if(tracking != null)
            {
                mBroker.fireTrackingReport(tracking, this);
            }

            // The broker is notified of "acceptInvitation" even when the map holds no report for
            // it.
            if ("acceptInvitation".equals(eventName))
            {
                mBroker.notifyTrackingEvent(eventName, this);
            }
        }
    }


}
