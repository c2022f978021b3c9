package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a InteractiveCreative creative type with all of the necessary associated information to display and
 * track the desired creative
 */
public final class InteractiveCreative implements XmlValidation, CreativeEventHandler
{
  /**
   * Creates a {@link InteractiveCreative} object by providing all it's fields
   * @param source URL of an external resource containing the InteractiveCreative
   * @param properties additional properties about the InteractiveCreative
   * @param broker {@link AnalyticBroker} instance to track & report events
   * @param tracking {@link TrackingReport} object to store SIMID impression firing, kept only for SIMID
   */
  InteractiveCreative(final String source, final List<VASTProperty> properties,
                      final AnalyticBroker broker, final TrackingReport tracking)
  {
    mSource     = source;
    mProperties = properties == null ? Collections.emptyList() : properties;
    mBroker     = broker;

    if(isSIMID())
    {
      mTracking   = tracking;
    }
  }

  /**
   * Additional parameters that are specified for this
   * interactive creative.
   *
   * @return this AdParameters data object
   */
  public VASTProperty getAdParameters()
  {
    return mAdParameters;
  }

  /**
   * Returns the list of {@link NonLinearCreative} created for the current asset
   *
   * @return the list of NonLinearCreative for the current asset
   */
  public List<NonLinearCreative> getNonLinearCreatives()
  {
    return mNonLinearCreatives;
  }

  /**
   * Duration of this advert break
   *
   * @return the duration of the advert break in millisec or zero
   */
  public long getAdvertDuration() { return mAdvertDuration; }

  /**
   * Gets the advertising system defined properties for this interactive creative. Properties are unnecessary
   * for application or for {@link #isValid()} execution.
   *
   * @return the Interactive creative's system defined properties.
   */
  public List<VASTProperty> getProperties()
  {
    return Collections.unmodifiableList(mProperties);
  }

  /**
   * Gets a property for this Interactive Creative by name. Properties are unnecessary for application
   * or for {@link #isValid()} execution.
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
   * Returns the source URL of the interactive creative
   *
   * @return the url source, otherwise null
   */
  public String getSource()
  {
    return mSource;
  }

  /**
   * Get the visibility of the Interactive Creative
   *
   * @return if the interactive creative is visible then return true, otherwise return false
   */
  public boolean isVisible()
  {
    return mVisible;
  }

  /**
   * Description for debugging
   */
  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append("\nInteractiveCreative source:").append(mSource);
    if (!mProperties.isEmpty())
    {
      result.append("\nProperties: ");
    }
    for (VASTProperty property : mProperties)
    {
      result.append("\n").append(CustomStringBuilder.toIndentedString(property));
    }
    if(mTracking != null){
      result.append("\nTracking event: ").append(CustomStringBuilder.toIndentedString("\n " + mTracking.toString()));
    }
    return result.toString();
  }

  /**
   * Stores the ad parameters and duration, and collects the non-linear creatives that share
   * this creative's apiFramework
   *
   * @param adParameters additional interactive creative parameters
   * @param duration in milliseconds being the advert break duration
   * @param creatives a {@link List} of known {@link NonLinearCreative}s
   */
  void initialise(final VASTProperty adParameters, final long duration, final List<NonLinearCreative> creatives)
  {
    mAdParameters = adParameters;
    mAdvertDuration = duration;

    mNonLinearCreatives = new ArrayList<>();

    VASTProperty ivCreativeApiFramework = getProperty("apiFramework");

    if (ivCreativeApiFramework != null)
    {
      String apiStr = ivCreativeApiFramework.getValue();

      for (NonLinearCreative creative : creatives)
      {
        VASTProperty nlCreativeApiFramework = creative.getProperty("apiFramework");

        if (nlCreativeApiFramework != null && nlCreativeApiFramework.getValue().equals(apiStr))
        {
          mNonLinearCreatives.add(creative);
        }
      }
    }
  }

  /**
   * Return SIMID status of this interactive creative
   *
   * @return true if the apiFramework is SIMID
   */
  boolean isSIMID()
  {
    VASTProperty property = getProperty("apiFramework");

    return property != null && property.getValue().equals("SIMID");
  }

  /**
   * Return the SIMID tracking {@link TrackingReport}
   * object
   *
   * @return a {@link TrackingReport} object
   */
  TrackingReport getTracking()
  {
    return mTracking;
  }

  /**
   * Set the SIMID tracking
   * {@link TrackingReport} object
   *
   * @param tracking a {@link TrackingReport} object
   */
  void setTracking(TrackingReport tracking)
  {
    mTracking = tracking;
  }

  /**
   * Check if the Creative is valid.
   * Interactive Creative must have attribute 'source'
   *
   * @return true if the Creative is valid
   */
  @Override
  public boolean isValid()
  {
    return !TextUtils.isEmpty(mSource);
  }

  /**
   * An associated event has been received.
   *
   * @param event the custom tracker URL to report
   */
  @Override
  public void onTrackingEvent(String event)
  {
    if (!mVisible)
    {
      YoLog.w(Constant.getLogTag(), "Interactive Creative is not visible");
      return;
    }

    // Validate url is legal
    try
    {
      //noinspection ResultOfMethodCallIgnored
      new URL(event);
    }
    catch (MalformedURLException ex)
    {
      YoLog.w(Constant.getLogTag(), "Invalid custom tracker URL");
      return;
    }

    if (isSIMID())
    {
      mBroker.fireTrackingReport(new TrackingReport("custom", event));
    }
  }


  /**
   * Set duration of this advert break
   */
  void setDuration(final long duration)
  {
    mAdvertDuration = duration;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onClickThrough()
  {
    /* Interactive Creatives do not have a click through
       event associated
     */
  }

  /**
   * Sets the visibility state of this {@code InteractiveCreative}
   *
   * @param isVisible {@code true} if this {@code InteractiveCreative} is visible
   */
  @Override
  public void setVisible(final boolean isVisible)
  {
    if (mVisible != isVisible)
    {
      this.mVisible = isVisible;

      if(mVisible && isSIMID())
      {
        if (mTracking != null)
        {
          mBroker.fireTrackingReport(mTracking);
        }
      }
    }
  }

  /**
   * Additional parameters for this interactive creative
   */
  private VASTProperty mAdParameters;


  /**
   * A list of  NonLinearCreatives defined for this interactive creative
   */
  private List<NonLinearCreative> mNonLinearCreatives;

  /**
   * Interactive creative duration/milliseconds
   */
  private long mAdvertDuration;
  /**
   * An optional source of the interactive creative.
   */
  private final String mSource;
  /**
   * The properties defining the creative
   */
  private final List<VASTProperty> mProperties;
  /**
   * Instance of the {@link AnalyticBroker}
   */
  private final AnalyticBroker mBroker;
  /**
   * Holds the visibility state of this {@code CreativeEventHandler}
   */
  private boolean mVisible;
  /**
   * Optional SIMID impression tracking
   */
  private TrackingReport mTracking;
}
