package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The common part of the linear, non-linear and companion creatives of an {@link Advert}.
 */
public abstract class Creative implements XmlValidation, CreativeEventHandler {

    private final String mAdvertIdentifier;
    private final String mIdentifier;
    private final int mSequence;
    private final VASTProperty mAdParameters;
    private XmlNode mExtensions;
    private List<VASTProperty> mUniversalAdIds;
    private boolean mNonLinear;

    Creative(AnalyticParser.CreativeData data) {
        mAdvertIdentifier = data.mAdvertId;
        mIdentifier = data.mId;
        mSequence = data.mSequence;
        mAdParameters = data.mAdParameters;
        mExtensions = data.mExtensions;
        mUniversalAdIds = data.mUniversalAdIds == null ? new ArrayList<>() : data.mUniversalAdIds;
    }

    public boolean isNonLinear() {
        return mNonLinear;
    }

    void setNonLinear(boolean nonLinear) {
        mNonLinear = nonLinear;
    }

    /**
     * @return the {@code id} attribute of the VAST {@code <Creative>}
     */
    public String getCreativeIdentifier() {
        return mIdentifier;
    }

    /**
     * @return the {@code adId} attribute of the VAST {@code <Creative>}
     */
    public String getAdvertIdentifier() {
        return mAdvertIdentifier;
    }

    public int getSequence() {
        return mSequence;
    }

    /**
     * @return the {@code AdParameters}, or null
     */
    public VASTProperty getAdParameters() {
        return mAdParameters;
    }

    void setUniversalAdIds(List<VASTProperty> universalAdIds) {
        mUniversalAdIds = universalAdIds == null ? new ArrayList<>() : universalAdIds;
    }

    /**
     * @return the {@code UniversalAdId}s; the value is the id, {@code idRegistry} an attribute
     */
    public List<VASTProperty> getUniversalAdIds() {
        return Collections.unmodifiableList(mUniversalAdIds);
    }

    void setExtensions(XmlNode extensions) {
        mExtensions = extensions;
    }

    /**
     * @return the {@code CreativeExtensions}, or null
     */
    public XmlNode getExtensions() {
        return mExtensions;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("\n - id:").append(mIdentifier)
                .append(" adId:").append(mAdvertIdentifier)
                .append(" sequence:").append(mSequence);
        for (VASTProperty id : mUniversalAdIds) {
            builder.append(CustomStringBuilder.toIndentedString("\n" + id));
        }
        if (mAdParameters != null) {
            builder.append(CustomStringBuilder.toIndentedString("\n" + mAdParameters));
        }
        if (mExtensions != null) {
            builder.append(CustomStringBuilder.toIndentedString("\n" + mExtensions));
        }
        return builder.toString();
    }
}
