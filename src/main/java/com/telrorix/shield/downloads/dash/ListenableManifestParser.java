/*
 * Wraps another manifest parser so that a callback sees each manifest right after it is parsed and
 * before it is returned to the caller. If the wrapped parser throws, the exception propagates and
 * the callback is not invoked.
 */
package com.telrorix.shield.downloads.dash;

import android.net.Uri;

import androidx.media3.exoplayer.offline.FilterableManifest;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

public class ListenableManifestParser <T extends FilterableManifest<T>> implements ParsingLoadable.Parser<T> {

    private final ParsingLoadable.Parser<? extends T> parser;

    private final Callback<T> callback;


    public interface Callback<M> {
        void onManifestParsed(M manifest);
    }

    public ListenableManifestParser(ParsingLoadable.Parser<? extends T> parser, Callback<T> callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public T parse(Uri uri, InputStream inputStream) throws IOException {
        T manifest = parser.parse(uri, inputStream);

        // Runs on the parsing thread before the result is returned.
        callback.onManifestParsed(manifest);

        return manifest;
    }
}
