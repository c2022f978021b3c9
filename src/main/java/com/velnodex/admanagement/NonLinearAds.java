package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Groups the non-linear creatives of one ad with the tracking map they share.
 */
final class NonLinearAds
{
    /* A list NonLinearCreative objects */
    private final List<NonLinearCreative> mNonLinearCreatives;

    /* A map of TrackingReport objects */
    private final Map<String, TrackingReport> mTrackingMap;

    /* Default constructor giving empty values */
    NonLinearAds()
    {
        this.mTrackingMap = Collections.emptyMap();
        this.mNonLinearCreatives = Collections.emptyList();
    }

    NonLinearAds(Map<String, TrackingReport> trackingMap, List<NonLinearCreative> ads)
    {
        this.mTrackingMap = trackingMap == null ? Collections.emptyMap() : trackingMap;
        // A null list becomes empty and a given list is wrapped read-only. The tracking map is
        // kept as passed.
        this.mNonLinearCreatives = ads == null ? Collections.emptyList() : Collections.unmodifiableList(ads);
    }

    @Override
    public String toString()
    {
        if(!mNonLinearCreatives.isEmpty())
        {
            StringBuilder sb = new StringBuilder("\n--- NonLinear Ads:");

            if(mTrackingMap.size() > 0)
            {
                sb.append("\n  ** Tracking events - ");
                for(Map.Entry<String, TrackingReport> entry: mTrackingMap.entrySet())
                {
                    sb.append(CustomStringBuilder.toIndentedString(
                        ("\n " + entry.toString())));
                }

            }
            for(NonLinearCreative nonlinear : mNonLinearCreatives)
            {
                sb.append(CustomStringBuilder.toIndentedString(nonlinear));
            }
            return sb.toString();

        }
        // Prints nothing when there are no creatives, even if tracking events exist.
        return "";
    }

    void postParse()
    {
        for(NonLinearCreative nonlinear : mNonLinearCreatives)
        {
            // Every creative gets this same map instance in place of its own empty one. Before
            // this runs, their visibility changes fire no reports.
            nonlinear.setTrackingReports(mTrackingMap);
        }
    }

    Map<String, TrackingReport> getTrackingMap() { return mTrackingMap; }

    /** Return the aggregated tracking report for the specified event.
     *
     * @param eventName name of the aggregated tracking event.
     * @return the tracking event if <code>mTrackingMap</code> contains the specified event,
     * or <code>null</code> when no NonLinear is visible.
     */
    TrackingReport getTrackingReport(String eventName)
    {
        // Aggregated reports count only while at least one creative is visible. Otherwise null is
        // returned even for a known event.
        if (allNonLinearsAreInactive())
            return null;
        else
            return mTrackingMap.get(eventName);
    }

    /** Return a List of all NonLinearCreatives associated with specified Resource type.
     *
     * @param resType the Resource type.
     * @return the List of NonLinearCreatives.
     */
    ArrayList<NonLinearCreative> getNonLinearCreatives(Resource.ResourceType resType)
    {
        ArrayList<NonLinearCreative> items = new ArrayList<>();
        for(NonLinearCreative nonLinear : mNonLinearCreatives)
        {
            // Keeps only creatives that hold a resource of the requested type.
            if (nonLinear.getResource(resType) != null)
            {
                items.add(nonLinear);
            }
        }
        return items;
    }

    /** Return a List of all NonLinearCreatives in this instance.
     *
     * @return the List of NonLinearCreatives.
     */
    List<NonLinearCreative> getNonLinearCreatives()
    {
        return Collections.unmodifiableList(mNonLinearCreatives);
    }

    /** Used to check if the specified Creative object is present in the List of NonLinearCreatives.
     *
     * @param creative the Creative object.
     * @return <code>true</code> if Creative object if found in the NonLinearCreative List, otherwise <code>false</code>.
     */
    boolean containsCreative(Creative creative)
    {
        return  mNonLinearCreatives.contains(creative);
    }

    /** Initialise the prefetching of all resources associated with the NonLinear Ad.
     *
     * @param timeoutMs passed on to each creative's prefetch.
     */
    void prefetchResources(final int timeoutMs)
    {
        // The prefetch runs on its own thread and this method returns at once. Calling shutdown
        // straight after scheduling still lets the queued task run, and then the thread ends.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {

            for (NonLinearCreative nonLinear : mNonLinearCreatives)
            {
                nonLinear.prefetchResources(timeoutMs);
            }

        }, 0, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    private boolean allNonLinearsAreInactive()
    {
        for (NonLinearCreative nonLinear : mNonLinearCreatives)
        {
            if (nonLinear.isVisible())
                return false;
        }
        return true;
    }

}
