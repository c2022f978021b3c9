/*
 * Parses a media id, a playhead and three string fields of a timed metadata tag (ytyp, yseq, yoff)
 * into an immutable record; createFromMetadata returns null when it cannot read them. Each record
 * marks a START, MID or END point inside a numbered segment, and MID points are told apart by
 * their millisecond offset. isInSequence checks whether a record can follow the one seen before
 * it. isDuplicate and equals test sameness in two different ways, and compareTo orders records by
 * playhead.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.YoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents analytic data specific to a single segment.
 */
public final class TimedMetadata implements Comparable<TimedMetadata>
{
    /**
     * The three positions a marker can hold inside one segment; mOrder ranks them START 0, MID 1,
     * END 2, so later markers rank higher.
     */
    enum TypeWithinSegment
    {
        END("E", 2),
        MID("M", 1),
        START("S", 0);

        private final String mKey;
        private final int mOrder;

        /**
         * Maps each one-letter key to its constant and is filled once by the static block;
         * getForKey yields null for an unlisted key, and createFromMetadata rejects the input in
         * that case.
         */
        private static final Map<String, TypeWithinSegment> KEY_MAP = new HashMap<>();

        static
        {
            for (TypeWithinSegment segmentType : values())
            {
                KEY_MAP.put(segmentType.mKey, segmentType);
            }
        }

        String getKey()
        {
            return mKey;
        }

        static TypeWithinSegment getForKey(String key)
        {
            return KEY_MAP.get(key);
        }

        TypeWithinSegment(final String key, final int order)
        {
            mKey = key;
            mOrder = order;
        }

        /**
         * True when this type comes strictly after the previous one, or when there is no previous
         * type; END after MID is 2 > 1, true, but MID after MID is 1 > 1, false, so isEqualMidType
         * handles that case.
         */
        boolean isInSequence(TypeWithinSegment previousTypeWithinSegment)
        {
            if (previousTypeWithinSegment == null)
            {
                return true;
            }
            return (mOrder > previousTypeWithinSegment.mOrder);
        }

        /**
         * True only when both types are MID; a null previous gives false.
         */
        boolean isEqualMidType(TypeWithinSegment previousTypeWithinSegment)
        {
            if (previousTypeWithinSegment == null)
            {
                return false;
            }
            return (mOrder == 1 && previousTypeWithinSegment.mOrder == 1);
        }
    }

    private final TypeWithinSegment mTypeWithinSegment;
    private final long mOffset;
    private final String mMediaId;
    private final int mSegmentNumber;
    private final int mSegmentCount;
    private final long mPlayhead;
    /**
     * Wall-clock time of construction; equals, hashCode and isDuplicate ignore it.
     */
    private final long mTimestamp;

    /**
     * Creates a validated metadata instance if possible, null otherwise.
     *
     * @param mediaId Id of the requested asset.
     * @param yseq yseq value from the metadata.
     * @param ytyp ytyp value from the metadata.
     * @param yoff yoff value from the metadata.
     * @param playhead playhead position; must not be negative.
     * @return TimedMetadata instance or null.
     */
    public static TimedMetadata createFromMetadata(final String mediaId, final String yseq, final String ytyp, final String yoff, long playhead)
    {
        // ytyp must decode to exactly one of the keys S, M or E; otherwise no instance is made.
        TypeWithinSegment typeWithinSegment = TypeWithinSegment.getForKey(decodeString(ytyp));
        if (typeWithinSegment == null)
        {
            YoLog.e(Constant.getLogTag(), "Failed to interpret ytyp");
            return null;
        }

        // yseq is two colon-separated integers, segment number then count; "3:5" gives segment 3
        // of 5, while "3" or "3:5:1" has the wrong part count and is rejected.
        String[] yseqParts = decodeString(yseq).split(":");
        if (yseqParts.length != 2)
        {
            YoLog.e(Constant.getLogTag(), "Failed to interpret yseq");
            return null;
        }
        int segmentNumber = getIntegerFromString(yseqParts[0]);
        int segmentCount = getIntegerFromString(yseqParts[1]);
        // getIntegerFromString turns text it cannot parse into 0, so this rejects both a literal 0
        // and text that is not a number.
        if (segmentNumber == 0 || segmentCount == 0)
        {
            YoLog.e(Constant.getLogTag(), "Failed to interpret yseq");
            return null;
        }

        // A missing or unreadable yoff is not an error, and the offset then stays 0. Seconds
        // become rounded milliseconds, so "1.5" gives 1500.
        int offsetInMmilliSeconds = 0;
        Float offset = ConversionUtils.toFloat(decodeString(yoff));
        if (offset != null)
        {
            offsetInMmilliSeconds = Math.round(offset * 1000f);
        }

        // The playhead is checked after the tag fields, so a bad ytyp or yseq is logged first even
        // when the playhead is also negative.
        if (playhead < 0)
        {
            YoLog.w(Constant.getLogTag(), "Invalid playhead provided:" + playhead);
            return null;
        }
        return new TimedMetadata(mediaId, segmentNumber, segmentCount, typeWithinSegment, offsetInMmilliSeconds, playhead);
    }

    public String getMediaId()
    {
        return mMediaId;
    }

    public long getOffset()
    {
        return mOffset;
    }

    public int getSegmentCount()
    {
        return mSegmentCount;
    }

    public int getSegmentNumber()
    {
        return mSegmentNumber;
    }

    public long getPlayhead()
    {
        return mPlayhead;
    }

    public String getType()
    {
        return mTypeWithinSegment.getKey();
    }

    /**
     * Matches on media id, segment number and count, type and offset, but ignores playhead and
     * timestamp; equals also compares playhead.
     */
    public boolean isDuplicate(TimedMetadata other)
    {
        return (other != null &&
                mMediaId.equals(other.mMediaId) &&
                mSegmentNumber == other.mSegmentNumber &&
                mSegmentCount == other.mSegmentCount &&
                mTypeWithinSegment == other.mTypeWithinSegment &&
                mOffset == other.mOffset
                );
    }

    // -------- Utility methods --------

    TypeWithinSegment getTypeWithinSegment()
    {
        return mTypeWithinSegment;
    }

    boolean isFirstInSegment()
    {
        return (mTypeWithinSegment == TypeWithinSegment.START);
    }

    boolean isLastInSegment()
    {
        return (mTypeWithinSegment == TypeWithinSegment.END);
    }

    boolean isFirstInSequence()
    {
        return (isFirstInSegment() && isFirstSegment());
    }

    /**
     * No previous accepts anything, and a change of media id is accepted only at the START of
     * segment 1. Within one media a later segment passes and an earlier one fails. In the same
     * segment the type order decides, and two MID markers need a strictly larger offset. In
     * segment 4, MID at 2000 after MID at 1000 passes, while START after MID fails.
     */
    boolean isInSequence(TimedMetadata previous)
    {
        if (previous == null)
        {
            return true;
        }
        if (!mMediaId.equals(previous.mMediaId))
        {
            return isFirstInSequence();
        }
        int segmentDifference = mSegmentNumber - previous.mSegmentNumber;

        // 0 diff here means in same segment as previous.
        if (segmentDifference == 0)
        {
            // Sequential if this is later within the segment than previous, or if both are mid then compare offset.
            return (mTypeWithinSegment.isInSequence(previous.mTypeWithinSegment) ||
                    (mTypeWithinSegment.isEqualMidType(previous.mTypeWithinSegment) &&
                            mOffset > previous.mOffset
                    )
            );
        }
        return segmentDifference > 0;
    }

    boolean isLastInSequence()
    {
        return (isLastInSegment() && isLastSegment());
    }

    boolean isFirstSegment()
    {
        return (mSegmentNumber == 1);
    }

    boolean isLastSegment()
    {
        // Segment numbers start at 1, so the last segment is the one whose number equals the
        // count, e.g. 5 of 5.
        return (mSegmentNumber == mSegmentCount);
    }

    long getTimestamp()
    {
        return mTimestamp;
    }

    /**
     * Only playhead is compared, so markers with equal playheads compare as 0 even when equals
     * reports them different.
     */
    @Override
    public int compareTo(TimedMetadata other)
    {
        return Double.compare(this.mPlayhead, other.mPlayhead);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        TimedMetadata other = (TimedMetadata)obj;

        if (mMediaId == null)
        {
            if (other.mMediaId != null)
            {
                return false;
            }
        }
        else if (!mMediaId.equals(other.mMediaId))
        {
            return false;
        }
        if (mOffset != other.mOffset)
        {
            return false;
        }
        if (mSegmentCount != other.mSegmentCount)
        {
            return false;
        }
        if (mSegmentNumber != other.mSegmentNumber)
        {
            return false;
        }
        if (mPlayhead != other.mPlayhead)
        {
            return false;
        }
        if (mTypeWithinSegment != other.mTypeWithinSegment)
        {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same fields that equals compares, so equal instances hash alike; each long field
     * folds its high and low 32 bits together.
     */
    @Override
    public int hashCode()
    {
        final int primary = 1262;
        final int secondary = 31;

        int result = primary;
        result = secondary * result + ((mMediaId == null) ? 0 : mMediaId.hashCode());
        result = secondary * result + (int) (mOffset ^ (mOffset >>> 32));
        result = secondary * result;
        result = secondary * result + mSegmentCount;
        result = secondary * result + mSegmentNumber;
        result = secondary * result + (int) (mPlayhead ^ (mPlayhead >>> 32));
        result = secondary * result + ((mTypeWithinSegment != null) ? mTypeWithinSegment.hashCode() : 0);

        return result;
    }

    @Override
    public String toString()
    {
        return "Metadata [ @" + mPlayhead + " / " + mMediaId + " / " + mSegmentNumber + ":" + mSegmentCount + " / " + mTypeWithinSegment + ":" + mOffset + " ]";
    }

    /**
     * Drops one leading character 0x03 when present; null, empty and other strings come back
     * unchanged.
     */
    private static String decodeString(final String encoded)
    {
        if (encoded != null && encoded.length() > 0 && encoded.charAt(0) == 0x03)
        {
            return encoded.substring(1);
        }
        return encoded;
    }

    /**
     * Returns 0 for null or text it cannot parse, which callers cannot tell apart from a parsed 0.
     */
    private static int getIntegerFromString(String s)
    {
        int i = 0;
        try
        {
            i = Integer.parseInt(s);
        }
        catch (Exception e)
        {
            i = 0;
        }
        return i;
    }

    /**
     * The media id is decoded here rather than by the caller, and each new instance is logged at
     * debug level through toString.
     */
    private TimedMetadata(String mediaId, int segmentNumber, int segmentCount, TypeWithinSegment typeWithinSegment, long offset, long playhead)
    {
        mMediaId = decodeString(mediaId);
        mOffset = offset;
        mSegmentCount = segmentCount;
        mSegmentNumber = segmentNumber;
        mPlayhead = playhead;
        mTimestamp = System.currentTimeMillis();
        mTypeWithinSegment = typeWithinSegment;
        YoLog.d(YoLog.DEBUG_STATE_MACHINE, Constant.getLogTag(), toString());
    }
}
