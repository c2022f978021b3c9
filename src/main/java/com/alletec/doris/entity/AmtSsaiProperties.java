/*
 * Holds the ad tracking Uri for an AMT SSAI ad, compared by value, and provides a one-shot builder
 * that creates it from a URL string or returns null when the URL is empty.
 */
package com.alletec.doris.entity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

/**
 * Ad data required to play AMT SSAI ad.
 */

public class AmtSsaiProperties implements Source.AdProperties {

    /**
     * AMT SSAI ad tracking Uri.
     */
    private final Uri adTrackingUri;

    AmtSsaiProperties(Uri adTrackingUri) {
        this.adTrackingUri = adTrackingUri;
    }

    public Uri getAdTrackingUri() {
        return adTrackingUri;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof AmtSsaiProperties)) {
            return false;
        } else {
            AmtSsaiProperties other = (AmtSsaiProperties) obj;
            // Util.areEqual treats two null Uris as equal.
            return Util.areEqual(adTrackingUri, other.adTrackingUri);
        }
    }

    @Override
    public int hashCode() {
        // This matches equals, with a null Uri hashing to 0.
        return adTrackingUri != null ? adTrackingUri.hashCode() : 0;
    }

    /**
     * Builds {@link AmtSsaiProperties} instances.
     */
    public static class Builder {

        /**
         * This flag is set by the first build call, after which both the setter and build fail
         * their state checks, so each builder yields at most one result.
         */
        private boolean buildCalled;

        private String adTrackingUrl;

        public Builder setAdTrackingUrl(String adTrackingUrl) {
            Assertions.checkState(!buildCalled);
            this.adTrackingUrl = adTrackingUrl;
            return this;
        }

        /**
         * @return Not-null instance if data valid or null otherwise.
         */
        public AmtSsaiProperties build() {
            Assertions.checkState(!buildCalled);
            buildCalled = true;
            // A null or empty URL yields null instead of an object, so callers must check the
            // result, and build still counts as called.
            if (TextUtils.isEmpty(adTrackingUrl)) {
                return null;
            }

            return new AmtSsaiProperties(Uri.parse(adTrackingUrl));
        }

    }

}
