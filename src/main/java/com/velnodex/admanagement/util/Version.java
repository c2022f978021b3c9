package com.velnodex.admanagement.util;

/**
 * Simple class to handle String representations of versions i.e. '1.0.1' which can be compared
 */
public class Version implements Comparable<Version> {

    private final String mVersion;

    public final String get() {
        return mVersion;
    }

    public Version(String version) {
        if (null == version)
            throw new IllegalArgumentException("Version can not be null");
        if (!version.matches("^\\d{1,3}(\\.\\d{1,3}){0,2}$"))
            throw new IllegalArgumentException("Invalid version format");
        mVersion = version;
    }

    @Override
    public int compareTo(Version that) {
        if (that == null)
            return 1;
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                           Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                           Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (that == null)
            return false;
        if (this.getClass() != that.getClass())
            return false;
        return this.compareTo((Version) that) == 0;
    }

    private static final int[] mPrime = {2, 3, 5};

    /**
     * Calculate a hashCode for this object, this ensures that the Version equality is maintained
     * for class's that use the hashcode e.g. HashMap.
     * <p>
     * hashcode = sum(digit[position] XOR prime[position]) over all non-zero parts, so trailing
     * zero parts ('1.0' and '1') do not change the result.
     *
     * @return int
     */
    @Override
    public final int hashCode() {
        int result = 0;
        String[] parts = this.get().split("\\.");
        for (int position = 0; position < parts.length; position += 1) {
            int value = Integer.parseInt(parts[position]);
            if (value > 0)
                result += (value ^ mPrime[position]);
        }
        return result;
    }
}
