package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Represents an Icon Click Fallback Image. If a static icon which will be displayed for platform that does not
 * support icon.
 */
public final class IconClickFallbackImage implements XmlValidation
{
  /**
   * Sole constructor for this class.
   *
   * @param properties {@link List} of {@link VASTProperty} for this Icon Click fallback image element creation
   * @param altText Alternative text for {@link IndustryIcon} displaying
   * @param resource {@link Resource} for this Icon Click fallback image element creation
   */
  IconClickFallbackImage(final List<VASTProperty> properties, final String altText, final Resource resource)
  {
    mProperties = properties == null ? Collections.emptyList() : properties;
    mAltText = altText;
    mResource = resource;
  }

  /**
   * Returns the properties for Icon Click-Fallback Image
   *
   * @return unmodifiable list {@link VASTProperty} element
   */
   public List<VASTProperty> getProperties()
   {
     return Collections.unmodifiableList(mProperties);
   }

  /**
   * Gets a property for this Icon Click Fallback Image by name. Properties are unnecessary for application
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
   * A static icon which will be displayed for platform that does not support icon
   * @return {@link Resource} object
   */
  public Resource getResource()
  {
    return mResource;
  }

  /**
   * Provides Alternative text for {@link IndustryIcon} displaying
   * @return Alternative text for icon displaying
   */
  public String getAltText()
  {
    return mAltText;
  }

  /**
   * Description for debugging
   */
  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder();

    if (!mProperties.isEmpty())
    {
      text.append("\nIconClickFallbackImage Properties: ");
    }
    for (VASTProperty property : mProperties)
    {
      text.append("\n").append(CustomStringBuilder.toIndentedString(property));
    }

    text.append("\nAlt Text: ").append(CustomStringBuilder.toIndentedString(mAltText));

    if (mResource != null)
    {
      text.append("\nIcon Resource: ").append(CustomStringBuilder.toIndentedString(mResource));
    }

    return text.toString();
  }

  /**
   * {@inheritDoc}
   * Valid when it has either a non-empty <code>{@link #mAltText}</code> or a
   * <code>{@link #mResource}</code>.
   */
  @Override
  public boolean isValid()
  {
    return !TextUtils.isEmpty(mAltText) || mResource != null;
  }

  /**
   * The properties defining the creative
   */
  private final List<VASTProperty> mProperties;

  /**
   * Alternative text for {@link IndustryIcon} displaying
   */
  private final String mAltText;

  /**
   * The {@link Resource} required for displaying this creative
   */
  private final Resource mResource;
}
