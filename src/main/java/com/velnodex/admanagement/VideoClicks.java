/*
 * Holds a video ad's click URLs as an immutable value: one click-through URL plus lists of
 * tracking and custom click URLs. Null or empty input becomes empty values, so readers need no
 * null checks.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

final class VideoClicks
{
    private final String mClickThroughUrl;
    private final List<String> mClickTrackingUrls;
    private final List<String> mCustomClicks;

    /**
     * Gives an instance with no URLs, so toString returns an empty string.
     */
    VideoClicks()
    {
        mClickThroughUrl = "";
        mClickTrackingUrls = Collections.emptyList();
        mCustomClicks = Collections.emptyList();
    }

    VideoClicks(String clickThroughUrl, List<String> clickTrackingUrls, List<String> customClicks)
    {
        // Null and empty both become the empty string, so getClickThroughUrl never returns null.
        mClickThroughUrl = TextUtils.isEmpty(clickThroughUrl) ? "" : clickThroughUrl;
        // The lists are wrapped read-only, so callers of the getters cannot add or remove entries.
        mClickTrackingUrls = clickTrackingUrls == null ? Collections.<String>emptyList() : Collections.unmodifiableList(clickTrackingUrls);
        mCustomClicks = customClicks == null ? Collections.<String>emptyList() : Collections.unmodifiableList(customClicks);
    }

    @Override
    public String toString()
    {
        // Each URL goes on its own line, which starts with a newline, so any non-empty result
        // begins with a line break.
        StringBuilder builder = new StringBuilder();

        if(!TextUtils.isEmpty(mClickThroughUrl))
        {
            builder.append("\n* Click-through Url: ");
            builder.append(mClickThroughUrl);
        }

        if(!mClickTrackingUrls.isEmpty())
        {
            for(String url : mClickTrackingUrls)
            {
                builder.append("\n* Click tracking Url: ");
                builder.append(url);
            }
        }

        if(!mCustomClicks.isEmpty())
        {
            for(String url : mCustomClicks)
            {
                builder.append("\n* Custom click Url: ");
                builder.append(url);
            }
        }

        return builder.toString();
    }

    String getClickThroughUrl()
    {
        return mClickThroughUrl;
    }

    List<String> getClickTrackingUrls()
    {
        return mClickTrackingUrls;
    }

    List<String> getCustomClicks()
    {
        return mCustomClicks;
    }
}
