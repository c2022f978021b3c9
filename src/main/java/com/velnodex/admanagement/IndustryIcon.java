package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an Industry Icon object as specified by the VAST specification.
 */
public final class IndustryIcon implements XmlValidation, CreativeEventHandler
{
  /**
   * Sole constructor
   *
   * @param properties {@link List} of {@link VASTProperty} for this Icon element creation
   * @param resources {@link List} of {@link Resource} for this Icon element creation
   * @param videoClicks A {@link VideoClicks} for this Icon element creation
   * @param clickFallbackImages {@link List} of {@link IconClickFallbackImage} for this Icon element creation
   * @param broker {@link AnalyticBroker} instance
   */
  IndustryIcon(final List<VASTProperty> properties,final List<Resource> resources, final VideoClicks videoClicks,
               final List<IconClickFallbackImage> clickFallbackImages, final AnalyticBroker broker)
  {
    mProperties = properties == null ? Collections.emptyList() : properties;
    mVideoClicks = videoClicks == null ? new VideoClicks() : videoClicks;
    mClickFallbackImages = clickFallbackImages == null ? Collections.emptyList() : clickFallbackImages;
    mBroker = broker;

    if (resources != null)
    {
      for (final Resource r : resources)
      {
        mResources.put(r.getResourceType(), r);
      }
    }

  }

  /**
   * Gets the advertising system defined properties for this icon.
   *
   * @return the icon's system defined properties.
   */
  public List<VASTProperty> getProperties()
  {
    return Collections.unmodifiableList(mProperties);
  }

  /**
   * Gets a property for this Industry Icon by name.
   *
   * @param name The name of the property
   * @return the property value or {@code null} if no value was set
   */
  public VASTProperty getProperty(final String name)
  {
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
   * Gets the {@link VideoClicks} destination for this icon
   *
   * @return a String representing the URL to click through after interacting with this Icon
   */
  public String getClickThroughUrl()
  {
    return mVideoClicks.getClickThroughUrl();
  }

  /**
   * Get the visibility of this icon
   * @return {@code True} if icon is visible
   */
  public boolean isVisible()
  {
    return mVisible;
  }

  /**
   * Gets all resources related to this {@link IndustryIcon}.
   *
   * @return an unmodifiable {@link Map} with all resources related to this {@link IndustryIcon}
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
   * Get the {@link IconClickFallbackImage}s for this IndustryIcon
   * @return unmodifiable list {@link IconClickFallbackImage}
   */
  public List<IconClickFallbackImage> getClickFallbackImages()
  {
    return Collections.unmodifiableList(mClickFallbackImages);
  }


  /**
   * Description for debugging
   */
  @Override
  public String toString()
  {
    final StringBuilder result = new StringBuilder();

    // Event urls and clickthrough elements
    result.append(mVideoClicks.toString());

    if (!mProperties.isEmpty())
    {
      result.append("\nIcon Properties: ");
    }
    for (VASTProperty property : mProperties)
    {
      result.append("\n").append(CustomStringBuilder.toIndentedString(property));
    }

    //Resources for icon creative
    if (!mResources.isEmpty())
    {
      result.append("\nIcon Resource(s): ");
    }
    for (final Map.Entry<Resource.ResourceType, Resource> resourceEntry : mResources.entrySet())
    {
      result.append(CustomStringBuilder.toIndentedString(resourceEntry.getValue()));
    }

    if (!mClickFallbackImages.isEmpty())
    {
      result.append("\nIcon Click Fallback Images: ");
    }
    for (IconClickFallbackImage clickFallbackImage : mClickFallbackImages)
    {
      result.append("\n").append(CustomStringBuilder.toIndentedString(clickFallbackImage));
    }

    return result.toString();
  }

  /**
   * Gets the extra icon view tracking events
   *
   * @return a {@link List} with custom click events related to this icon
   */
  List<String> getViewTrackingUrls()
  {
    return mVideoClicks.getCustomClicks();
  }

  /**
   * Gets the list of icon click tracking events
   *
   * @return a {@link List} with click events related to this icon
   */
  List<String> getClickTrackingUrls()
  {
    return mVideoClicks.getClickTrackingUrls();
  }

  /**
   * {@inheritDoc}
   * Requires non-empty program, width, height, xPosition and yPosition properties and at least one resource.
   */
  @Override
  public boolean isValid()
  {
    VASTProperty programProperty = null;
    VASTProperty widthProperty = null;
    VASTProperty heightProperty = null;
    VASTProperty xPositionProperty = null;
    VASTProperty yPositionProperty = null;
    for (VASTProperty property : mProperties)
    {
      if ("program".equals(property.getName()) && !TextUtils.isEmpty(property.getValue()))
      {
        programProperty = property;
      }
      else if ("width".equals(property.getName()) && !TextUtils.isEmpty(property.getValue()))
      {
        widthProperty = property;
      }
      else if ("height".equals(property.getName()) && !TextUtils.isEmpty(property.getValue()))
      {
        heightProperty = property;
      }
      else if ("xPosition".equals(property.getName()) && !TextUtils.isEmpty(property.getValue()))
      {
        xPositionProperty = property;
      }
      else if ("yPosition".equals(property.getName()) && !TextUtils.isEmpty(property.getValue()))
      {
        yPositionProperty = property;
      }

    }
    return widthProperty != null && heightProperty != null && programProperty != null &&
           xPositionProperty != null && yPositionProperty != null && mResources.size() > 0;
  }

  /**
   * The associated {@link Creative} has been clicked by the user.
   */
  @Override
  public void onClickThrough()
  {
    if (!isVisible())
    {
      return;
    }

    List<String> clickTrackingUrls = mVideoClicks.getClickTrackingUrls();
    if (!clickTrackingUrls.isEmpty())
    {
      TrackingReport trackingReport = CreativeUtils.getClickTrackingReport(clickTrackingUrls, "IconClickTracking");
      mBroker.fireTrackingReport(trackingReport, this);
    }
  }

  /**
   * An associated event has been received. Ignored for icons.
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
    if (mVisible != isVisible)
    {
      mVisible = isVisible;

      if (mVisible && !mVideoClicks.getCustomClicks().isEmpty())
      {
        TrackingReport trackingReport = new TrackingReport("IconViewTracking", mVideoClicks.getCustomClicks());
        mBroker.fireTrackingReport(trackingReport, this);
      }
    }
  }


  /**
   * The properties defining this icon
   */
  private final List<VASTProperty> mProperties;
  /**
   * The click through URI for this Industry Icon.
   */
  private final VideoClicks mVideoClicks;

  /**
   * All associated resources included in the assets
   */
  private final Map<Resource.ResourceType, Resource> mResources = new EnumMap<>(Resource.ResourceType.class);

  /**
   * A list of images which will be displayed in place of the icon on specific devices
   */
  private final List<IconClickFallbackImage> mClickFallbackImages;

  /**
   * Instance of the {@link AnalyticBroker}
   */
  private final AnalyticBroker mBroker;

  /**
   * Holds the visibility state of this {@code CreativeEventHandler}
   */
  private boolean mVisible;

}
