/*
 * Holds the three identifiers of one wrapper level and a link to the next level down, forming a
 * singly linked chain. isValid accepts a level when any one of its values is non-empty, and
 * toString walks the rest of the chain recursively through each child's own toString.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;

/**
 * One level of the VAST wrapper chain through which an {@link Advert} was resolved.
 */
public class AdvertWrapper implements XmlValidation {

    private final String mIdentifier;
    private final String mCreativeIdentifier;
    private final String mAdSystem;
    /**
     * Null until setChild is called, and at the deepest level; it is the only field that can
     * change after construction.
     */
    private AdvertWrapper mChild;

    AdvertWrapper(String identifier, String creativeIdentifier, String adSystem) {
        mIdentifier = identifier;
        mCreativeIdentifier = creativeIdentifier;
        mAdSystem = adSystem;
    }

    void setChild(AdvertWrapper child) {
        mChild = child;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getCreativeIdentifier() {
        return mCreativeIdentifier;
    }

    public String getAdSystem() {
        return mAdSystem;
    }

    /**
     * @return the next wrapper down the chain, or null
     */
    public AdvertWrapper getChild() {
        return mChild;
    }

    @Override
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so a level is invalid only when all three
        // values are null or empty; a single non-empty value, such as an ad system alone, is
        // enough.
        return !TextUtils.isEmpty(mIdentifier) || !TextUtils.isEmpty(mCreativeIdentifier) || !TextUtils.isEmpty(mAdSystem);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("AdWrapper id:").append(mIdentifier)
                .append(" creativeId:").append(mCreativeIdentifier)
                .append(" AdSystem:").append(mAdSystem);
        if (mChild != null) {
            // The child's toString appends its own child in turn, so the whole remaining chain is
            // printed, each level after a newline.
            builder.append(CustomStringBuilder.toIndentedString("\n" + mChild));
        }
        return builder.toString();
    }
}
