/*
 * Holds a side-loaded subtitle file's URI, an optional display name and its language code; the
 * fields are final and the getters return them exactly as passed to the constructor.
 */
package com.alletec.doris.entity;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * A side-loaded subtitle file.
 */
public class TextTrack {
    private final Uri uri;
    private final String name;
    private final String isoCode;

    public TextTrack(Uri uri, @Nullable String name, String isoCode) {
        this.uri = uri;
        this.name = name;
        this.isoCode = isoCode;
    }

    public Uri getUri() {
        return uri;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
