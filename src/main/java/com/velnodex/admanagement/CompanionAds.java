package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Represents Companion Ad(s) in response to a VAST Ad break specifying in a CompanionAds document.
 */
final class CompanionAds
{

  /**
   * Companion Ads parameters
   * @param required (optional) indicates the policy for companion ads as one of 
   * ([all | any | none])
   * @param companions (optional) List of various sizes of Companion Ads
   */
   CompanionAds(final String required, final List<CompanionCreative> companions)
   {
     // "required" is stored as given, null included; it is not checked against all, any or none.
     mRequired = required;
     // A null list becomes empty so the other methods never check for null; otherwise the caller's
     // list is wrapped read-only, not copied.
     mCompanions = companions == null ? Collections.emptyList() :
                                        Collections.unmodifiableList(companions);
   }

  /**
   * Creates an empty set of Companion Ads.
   */
   CompanionAds()
   {
     mRequired = null;
     mCompanions = Collections.emptyList();
   }

  @Override
  public String toString()
  {
    // With no companions nothing is printed, not even the heading.
    if (!mCompanions.isEmpty())
    {
      StringBuilder ads = new StringBuilder(
          "\n--- Companion Ads ").append("required:").append(mRequired);
      for (CompanionCreative c : mCompanions)
      {
        ads.append(CustomStringBuilder.toIndentedString(c));
      }
      return ads.toString();
    }
    return "";
  }

  /**
   * Getter for the required attribute for Companion Ads
   *
   * @return "all", "none", or "any"
   */
   String getRequired()
   {
     return mRequired;
   }

  /**
   * Get the Companion Ads that have a resource of the given type. For {@link Resource.ResourceType#UNKNOWN}
   * any companion with at least one resource is also included.
   * @param type the resource type to select by
   * @return the selected Companion Ads
   */
   List<CompanionCreative> getCompanions(final Resource.ResourceType type)
   {
     // A new list on each call, empty when nothing matches; with UNKNOWN, a companion counts if it
     // has any resource.
     final List<CompanionCreative> companions = new ArrayList<>();
     for (CompanionCreative companion : mCompanions)
     {
       if (companion.getResource(type) != null ||
          (type == Resource.ResourceType.UNKNOWN && !companion.getResources().isEmpty()))
       {
         companions.add(companion);
       }
     }
     return companions;
   }

  /**
   * All the Companion Ads created for the current asset
   *
   * @return the Companion Ads for the current asset
   */
   List<CompanionCreative> getCompanions()
   {
     return Collections.unmodifiableList(mCompanions);
   }

  /**
   * Returns {code: true} if the specified {@link Creative} is one of the CompanionAds, {code: false} otherwise
   *
   * @param creative to verify
   * @return  {code: true} if the specified {@link Creative} is one of the CompanionAds, {code: false} otherwise
   */
  boolean containsCreative(final Creative creative)
  {
    return mCompanions.contains(creative);
  }

  /**
   * Fetch all companions resources on a background thread
   * @param timeoutMs the prefetch timeout
   */
  void prefetchResources(int timeoutMs)
  {
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // The loop runs on the executor's single thread, so this returns at once and companions are
    // fetched one after another.
    executor.schedule(() -> {
        for(CompanionCreative creative : mCompanions)
        {
          creative.prefetchResources(timeoutMs);
        }
      }, 0, TimeUnit.MILLISECONDS);

    // Under the default policy the already scheduled task still runs; shutdown only blocks new
    // tasks and lets the thread end afterwards.
    executor.shutdown();
  }


  /**
   * Specifies, if available, the policy for Companion Ads that are required.
   */
  private final String mRequired;

  /**
   * Companion Ads for the current asset
   */
  private final List<CompanionCreative> mCompanions;
}
