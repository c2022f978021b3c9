/*
 * Holds IMA client-side ad settings: pre-roll and mid-roll ad tag Uris plus a slate image Uri
 * shown while mid-roll ads load. The from overloads turn URL strings into Uris, mapping null or
 * empty strings to null, and the shorter overloads pass null for omitted values. normalize
 * discards a result that has no ad tag. Equality and hash code compare all three Uris by value.
 */
package com.alletec.doris.entity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.util.Util;

/**
 * Ad data required to play IMA CSAI ad.
 */

public class ImaCsaiProperties implements Source.AdProperties {

    /**
     * IMA pre-roll ad tag Url.
     */
    public final Uri preRollAdTagUri;

    /**
     * IMA mid-roll ad tag Url.
     */
    public final Uri midRollAdTagUri;

    /**
     *  IMA Url to the image asset to display while mid-roll ads are loading.
     */
    public final Uri midRollSlateUri;

    ImaCsaiProperties(Uri preRollAdTagUri, Uri midRollAdTagUri, Uri midRollSlateUri) {
        this.preRollAdTagUri = preRollAdTagUri;
        this.midRollAdTagUri = midRollAdTagUri;
        this.midRollSlateUri = midRollSlateUri;
    }

    public ImaCsaiProperties normalize() {
        // The slate Uri alone doesn't count, so with both tags null this returns null even if a
        // slate is set, and callers must use the returned value.
        if (preRollAdTagUri == null && midRollAdTagUri == null) {
            return null;
        }
        return this;
    }

    public static ImaCsaiProperties from(String preRollAdTagUrl) {
        return from(preRollAdTagUrl, null, null);
    }

    public static ImaCsaiProperties from(String preRollAdTagUrl, String midRollAdTagUrl) {
        return from(preRollAdTagUrl, midRollAdTagUrl, null);
    }

    public static ImaCsaiProperties from(String preRollAdTagUrl, String midRollAdTagUrl, String midRollSlateUrl) {
        // Empty strings become null rather than an empty Uri, so from("", null) builds an object
        // that later normalizes to null.
        return from(TextUtils.isEmpty(preRollAdTagUrl) ? null : Uri.parse(preRollAdTagUrl),
                TextUtils.isEmpty(midRollAdTagUrl) ? null : Uri.parse(midRollAdTagUrl),
                TextUtils.isEmpty(midRollSlateUrl) ? null : Uri.parse(midRollSlateUrl));
    }

    public static ImaCsaiProperties from(Uri preRollAdTagUri, Uri midRollAdTagUri, Uri midRollSlateUri) {
        return new ImaCsaiProperties(preRollAdTagUri, midRollAdTagUri, midRollSlateUri);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ImaCsaiProperties)) {
            return false;
        } else {
            ImaCsaiProperties other = (ImaCsaiProperties) obj;
            // Two objects whose three Uris are all null compare equal.
            return Util.areEqual(preRollAdTagUri, other.preRollAdTagUri)
                    && Util.areEqual(midRollAdTagUri, other.midRollAdTagUri)
                    && Util.areEqual(midRollSlateUri, other.midRollSlateUri);
        }
    }

    @Override
    public int hashCode() {
        // This uses the usual 31-multiplier combination over the same three fields that equals
        // compares, with each null field contributing 0.
        int result = preRollAdTagUri != null ? preRollAdTagUri.hashCode() : 0;
        result = 31 * result + (midRollAdTagUri != null ? midRollAdTagUri.hashCode() : 0);
        result = 31 * result + (midRollSlateUri != null ? midRollSlateUri.hashCode() : 0);
        return result;
    }


}
