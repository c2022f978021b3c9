package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a Companion creative type with all of the necessary resource information to display this Companion
 * creative.
 */
public final class CompanionCreative extends Creative
{
  /**
   * Creates a {@link CompanionCreative}object by providing all it's fields
   * @param data A {@link AnalyticParser.CreativeData} for the "Companion"  element creation
   * @param videoClicks A {@link VideoClicks} for this "Companion"  element creation
   * @param resources A {@link List} of {@link Resource} for this "Companion"  element creation
   * @param trackingMap Map of all tracking events for this "Companion" element
   * @param broker {@link AnalyticBroker} instance
   */
  CompanionCreative(final AnalyticParser.CreativeData data, final VideoClicks videoClicks,
                    final List<Resource> resources, final Map<String, TrackingReport> trackingMap,
                    final AnalyticBroker broker)
  {
    super(data);
    // Null properties become an empty list so getProperty, isValid and toString can loop without a
    // check.
    mProperties = data.mProperties == null ? Collections.emptyList() : data.mProperties;
    mAltText = data.mAltText;
    mTrackingMap = trackingMap == null ? Collections.emptyMap() : trackingMap;
    // A missing VideoClicks is replaced by an empty one, so the click getters never dereference
    // null.
    mVideoClicks = videoClicks == null ? new VideoClicks() : videoClicks;
    mBroker = broker;
    // resources must not be null; an empty list leaves the creative with no resources.
    for (Resource resource : resources)
    {
      // Keyed by type, so a later resource of the same type replaces an earlier one.
      mResources.put(resource.getResourceType(), resource);
    }
    mCompanionLocalExtensions = data.mCompanionExtensions;
  }


  /**
   * Get the properties for this Companion Ads
   * @return unmodifiable list of properties
   */
  public List<VASTProperty> getProperties()
  {
    return Collections.unmodifiableList(mProperties);
  }

  /**
   * Get a property for this Companion Ads by name.
   *
   * @param name The name of the property
   * @return the property value or {@code null} if no value was set
   */
  public VASTProperty getProperty(final String name)
  {
    // When names repeat, the first property with a matching name wins.
    for (VASTProperty property : mProperties)
    {
      if (property.getName().equals(name))
      {
        return property;
      }
    }
    return null;
  }


  /**
   * Gets the optional attached click-through URL
   *
   * @return the click-through URL for this companion creative (if specified)
   */
  public String getClickThroughUrl()
  {
    return mVideoClicks.getClickThroughUrl();
  }

  /**
   * Gets the optional {@link String} which represents AltText content related to
   * this creative
   *
   * @return the AltText for this creative
   */
  public String getAltText()
  {
    return mAltText;
  }

  /**
   * Gets all resources related to this creative
   *
   * @return an unmodifiable {@link Map} with all resources related to this creative
   */
  public Map<Resource.ResourceType, Resource> getResources()
  {
    return Collections.unmodifiableMap(mResources);
  }

  /**
   * Gets a resource of a specific {@link Resource.ResourceType}
   *
   * @param resourceType the {@link Resource.ResourceType} of the required resource
   * @return the {@link Resource} of type {@code resourceType} if present and {@code null} otherwise
   */
  public Resource getResource(final Resource.ResourceType resourceType)
  {
    return mResources.get(resourceType);
  }

  /**
   * Get the visibility of this companion
   * @return {@code True} if companion is visible
   */
  public boolean isVisible()
  {
    // False until setVisible(true) is first called.
    return mVisible;
  }

  /**
   * Description for debugging
   */
  @Override
  public String toString()
  {
    //Start with properties for the companion itself
    StringBuilder result = new StringBuilder("\n--- Companion ---\n");
    for (VASTProperty property : mProperties)
    {
      result.append("\n").append(CustomStringBuilder.toIndentedString(property));
    }
    //Add alt text and click data
    result.append(CustomStringBuilder.toIndentedString("\nAlt Text: " + mAltText));
    result.append(CustomStringBuilder.toIndentedString(mVideoClicks));
    //Resources
    for (Map.Entry<Resource.ResourceType, Resource> r : mResources.entrySet())
    {
      // The map iterates in ResourceType declaration order, not in the order resources were given.
      result.append(CustomStringBuilder.toIndentedString(r.getValue()));
    }

    return result.append(super.toString()).toString();
  }

  /**
   * Getter for the Tracking map
   */
  Map<String, TrackingReport> getTrackingMap()
  {
    return mTrackingMap;
  }

  /**
   * Gets the list of click tracking events
   *
   * @return a {@link List} with the click tracking events for this creative
   */
  List<String> getClickTrackingUrls()
  {
    return mVideoClicks.getClickTrackingUrls();
  }

  /**
   * Gets the local extensions
   * @return {XmlNode} representing VAST extensions
   */
  XmlNode getCompanionLocalExtensions()
  {
    return mCompanionLocalExtensions;
  }

  /**
   * Fetch all companions resources
   * @param timeoutMs the prefetch timeout
   */
  void prefetchResources(final int timeoutMs)
  {
    CreativeUtils.prefetch(mResources, timeoutMs);
  }

  /**
   * {@inheritDoc}
   * Valid with a size and at least one resource, or with any tracking events.
   */
  @Override
  public boolean isValid()
  {
    // For example, width "300" and height "250" with one resource is valid, and one tracking event
    // with no size is also valid. A size with no resources and no tracking is not valid.
    return (CreativeUtils.isValidSize(mProperties) && mResources.size() > 0) ||
        !mTrackingMap.isEmpty();
  }

  /**
   * The associated {@link Creative} has been clicked by the user.
   */
  @Override
  public void onClickThrough()
  {
    // Clicks on a hidden companion are logged and dropped, so no click tracking fires.
    if (!isVisible())
    {
      YoLog.w(Constant.getLogTag(), "Companion is not visible");
      return;
    }

    final TrackingReport clickTrackingReport =
        CreativeUtils.getClickTrackingReport(mVideoClicks.getClickTrackingUrls(), "CompanionClickTracking");

    // No report exists when there are no click tracking URLs, and then nothing is sent.
    if (clickTrackingReport != null)
    {
      mBroker.fireTrackingReport(clickTrackingReport, this);
    }
  }

  /**
   * An associated event has been received. Ignored for companions.
   *
   * @param event the event name
   */
  @Override
  public void onTrackingEvent(final String event)
  {
  }

  /**
   * Sets the visibility state of this {@code CreativeEventHandler}
   *
   * @param isVisible {@code true} if this {@code CreativeEventHandler} is visible
   */
  @Override
  public void setVisible(final boolean isVisible)
  {
    // Only a change of state counts; repeated calls with the same value do nothing.
    if (mVisible != isVisible)
    {
      mVisible = isVisible;

      // creativeView fires on each hidden-to-visible change, so hiding and showing again fires it
      // again; becoming hidden fires nothing.
      if (mVisible)
      {
        TrackingReport report = mTrackingMap.get("creativeView");
        if (report != null)
        {
          mBroker.fireTrackingReport(report, this);
        }
      }
    }
  }
  /**
   * All properties associated with the creative
   */
  private final List<VASTProperty> mProperties;
  /**
   * Additional alternate text to present alongside the creative
   */
  private final String mAltText;
  /**
   * All associated resources included in the assets
   */
  private final Map<Resource.ResourceType, Resource> mResources = new EnumMap<>(Resource.ResourceType.class);
  /**
   * The click through Url for this creative
   */
  private final VideoClicks mVideoClicks;
  /**
   * Tracking events for this creative, keyed by event name
   */
  private final Map<String, TrackingReport> mTrackingMap;

  /**
   * Instance of the {@link AnalyticBroker}
   */
  private final AnalyticBroker mBroker;
  /**
   * Holds the visibility state of this {@code CreativeEventHandler}
   */
  private boolean mVisible;
  /**
   * Local extensions found in VAST of this companion creative
   */
  private final XmlNode mCompanionLocalExtensions;
}
