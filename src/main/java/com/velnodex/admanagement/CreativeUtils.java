package com.velnodex.admanagement;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Helper methods shared by creatives
 */
public class CreativeUtils
{
  /**
   * Sole constructor
   */
  private CreativeUtils()
  {
  }

  /**
   * Checks that the properties describe a valid size, that is they contain a non-empty property
   * named "width" and another named "height"
   *
   * @param properties a list of properties to check
   * @return {@code true} when the properties contain width and height. {@code false} otherwise
   */
  static boolean isValidSize(final List<VASTProperty> properties)
  {
    boolean validWidth = false;
    boolean validHeight = false;

    // Order does not matter; an empty list, or a width or height whose value is null or empty,
    // gives false.
    for (VASTProperty property : properties)
    {
      String propertyName = property.getName();
      String propertyValue = property.getValue();
      if ("width".equals(propertyName) && !TextUtils.isEmpty(propertyValue))
      {
        validWidth = true;
      }
      else if ("height".equals(propertyName) && !TextUtils.isEmpty(propertyValue))
      {
        validHeight = true;
      }
    }
    return validWidth && validHeight;
  }

  /**
   * Prefetch the specified resources
   *
   * @param resources collection to prefetch
   * @param timeoutMs the prefetch timeout
   */
  static void prefetch(final Map<Resource.ResourceType, Resource> resources, final int timeoutMs)
  {
    // Resources are prefetched one by one on the calling thread, in ResourceType order, each given
    // the same timeoutMs.
    for (final Map.Entry<Resource.ResourceType, Resource> r : resources.entrySet())
    {
      (r.getValue()).prefetch(timeoutMs);
    }
  }

  /**
   * Gets a click tracking report
   *
   * @param trackingUrls The list of tracking events to include
   * @param eventName    The name to associate with the tracking event
   * @return the report, or {@code null} if there are no tracking urls
   */
  static TrackingReport getClickTrackingReport(final List<String> trackingUrls, final String eventName)
  {
    TrackingReport retVal = null;

    // An empty list gives null so callers skip firing; the list itself must not be null.
    if (!trackingUrls.isEmpty())
    {
      retVal = new TrackingReport(eventName, trackingUrls);
    }

    return retVal;
  }
}
