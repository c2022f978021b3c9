package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.AnalyticParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Container for the output from the Analytic parser.
 */
public final class AnalyticPayload
{
    private final List<AdBreak> mLinearAdBreaks;
    private final List<AdBreak> mNonLinearAdBreaks;
    private final List<AdBreak> mDisplayAdBreaks;
    private final String mSessionIdentifier;
    private final int mStreamDuration;
    private final String mHostNode;
    private final String mHostSuffix;
    private final Date mPdtInitial;
    private final Date mPdtStart;
    private final Date mPdtEnd;
    private final int mHashCode;
    private final long mEarlyReturn;

    public AnalyticPayload(AnalyticParser.AnalyticHandler builder, byte[] rawdata)
    {
        mLinearAdBreaks = builder.mLinearAdBreaks == null ?
            Collections.<AdBreak>emptyList() : Collections.unmodifiableList(builder.mLinearAdBreaks);
        mNonLinearAdBreaks = builder.mNonLinearAdBreaks == null ?
            Collections.<AdBreak>emptyList() : Collections.unmodifiableList(builder.mNonLinearAdBreaks);
        mDisplayAdBreaks = builder.mDisplayAdBreaks == null ?
            Collections.<AdBreak>emptyList() : Collections.unmodifiableList(builder.mDisplayAdBreaks);

        final AnalyticParser.StreamData data = builder.getStreamData();

        mSessionIdentifier = data.getSessionIdentifier();
        mStreamDuration = data.getDuration();
        mHostNode = data.getHostNode();
        mHostSuffix = data.getHostSuffix();
        mPdtInitial = data.getPdtInitial();
        mPdtStart = data.getPdtStart();
        mPdtEnd = data.getPdtEnd();
        mHashCode = Arrays.hashCode(rawdata);
        mEarlyReturn = builder.getEarlyReturn();
    }

    /*
     * Returns true if the associated raw VMAP (response payload) data returned the same
     * hashCode as another payload.
     * @return true if the raw data associated with this payload is the same content as another 
     * vmap response payload, false otherwise.
     */
    @Override
    public boolean equals(Object object)
    {
        if(this == object)
        {
            return true;
        }

        if(object == null)
        {
            return false;
        }

        if(getClass() != object.getClass())
        {
            return false;
        }

        AnalyticPayload comparator = (AnalyticPayload)object;
        return !(mHashCode != comparator.mHashCode);
    }

    /**
     * Get linear ad breaks for this payload; never returns null; empty list returned if none.
     * @return List of linear ad breaks.
     */
    public List<AdBreak> getLinearAdBreaks()
    {
        return mLinearAdBreaks;
    }

    /**
     * Get non-linear ad breaks for this payload; never returns null; empty list returned if none.
     * @return List of non-linear ad breaks.
     */
    public List<AdBreak> getNonLinearAdBreaks()
    {
        return mNonLinearAdBreaks;
    }

    /**
     * Get display ad breaks for this payload; never returns null; empty list returned if none.
     * @return List of display ad breaks.
     */
    public List<AdBreak> getDisplayAdBreaks() { return mDisplayAdBreaks; }

    /**
     * Check whether the payload contains any ad break information.
     * @return true if the payload contains at least one ad break of any type.
     */
    public boolean hasAdBreaks()
    {
        return !mLinearAdBreaks.isEmpty() || !mNonLinearAdBreaks.isEmpty() || !mDisplayAdBreaks.isEmpty();
    }

    /**
     * Check whether this AnalyticPayload contains placeholder linear ad breaks.
     * @return true if this AnalyticPayload contains placeholder ad breaks, false otherwise.
     */
    public boolean hasPlaceholderAdBreak()
    {
        for (AdBreak adBreak : mLinearAdBreaks)
        {
            if (adBreak.isPlaceholder())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether the underlying analytic data was valid and can be used for future requests.
     *
     * @return true if the stream duration is positive and host node and suffix are not empty.
     */
    public boolean isValid()
    {
        return getStreamDuration() > 0 && getHostNode() != null && !getHostNode().isEmpty()
            && getHostSuffix() != null && !getHostSuffix().isEmpty();
    }

    /**
     * When isValid() returns true there will always be a host node.
     *
     * @return the host name up to but not including the resource path.
     */
    public String getHostNode()
    {
        return mHostNode;
    }

    /**
     * When isValid() returns true there will always be a host suffix.
     *
     * @return the resource path and query string.
     */
    public String getHostSuffix()
    {
        return mHostSuffix;
    }

    /**
     * @return the initial program date time held in the analytics information, or null if none.
     */
    public Date getPdtInitial()
    {
        return mPdtInitial;
    }

    /**
     * @return the start program date time held in the analytics information, or null if none.
     */
    public Date getPdtStart()
    {
        return mPdtStart;
    }

    /**
     * @return the end program date time held in the analytics information, or null if none.
     */
    public Date getPdtEnd()
    {
        return mPdtEnd;
    }

    /**
     * @return the session identifier held in the analytics information.
     */
    public String getSessionIdentifier()
    {
        return mSessionIdentifier;
    }

    /**
     * @return the duration of the full stream in milliseconds.
     */
    public int getStreamDuration()
    {
        return mStreamDuration;
    }

    @Override
    public int hashCode()
    {
        return mHashCode;
    }

    /**
     * @return early return time in milliseconds.
     */
    public long getEarlyReturn()
    {
        return mEarlyReturn;
    }

    /**
     * Returns a detailed summary of the analytic data.
     */
    @Override
    public String toString()
    {
        return toString(true);
    }

    /**
     * Returns a summary of the analytic data.
     *
     * @param detailed whether to include stream detail after the AdBreaks headline
     */
    public String toString(boolean detailed)
    {
        StringBuilder builder = new StringBuilder("\n--------------- VMAP PARSING SUMMARY ---------------\n");

        // Stats applicable to any type of content
        builder.append(" * Number of linear ad breaks: ").append(mLinearAdBreaks.size()).append("\n");
        builder.append(" * Number of nonlinear ad breaks: ").append(mNonLinearAdBreaks.size()).append("\n");
        builder.append(" * Number of display ad breaks: ").append(mDisplayAdBreaks.size()).append("\n");

        if (detailed)
        {
            builder.append(" * Host: ").append(mHostNode).append(mHostSuffix != null ? mHostSuffix : "").append("\n");
            builder.append(" * Stream duration: ").append(mStreamDuration).append("ms\n");

            if(mEarlyReturn != 0)
            {
                builder.append(" * Early return: ").append(mEarlyReturn).append("ms\n");
            }

            builder.append(getPdtString());
        }

        for(AdBreak adBreak : mLinearAdBreaks)
        {
            builder.append(adBreak.toString());

            for(Advert advert : adBreak.getAdverts())
            {
                builder.append(advert.toString());
            }
        }

        for(AdBreak adBreak : mNonLinearAdBreaks)
        {
            builder.append(adBreak.toString());

            for(Advert advert : adBreak.getAdverts())
            {
                builder.append(advert.toString());
            }
        }

        for(AdBreak adBreak : mDisplayAdBreaks)
        {
            builder.append(adBreak.toString());

            for(Advert advert : adBreak.getAdverts())
            {
                builder.append(advert.toString());
            }
        }

        builder.append("\n--------------- END PARSING SUMMARY ----------------\n");
        return builder.toString();
    }

    private String getPdtString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" * pdtStart: ").append((mPdtStart != null) ? mPdtStart.toString() : "null");
        sb.append(" pdtEnd: ").append((mPdtEnd != null) ? mPdtEnd.toString() : "null");
        sb.append(" pdtInitial: ").append((mPdtInitial != null) ? mPdtInitial.toString() : "null");
        sb.append("\n");
        return sb.toString();
    }
}
