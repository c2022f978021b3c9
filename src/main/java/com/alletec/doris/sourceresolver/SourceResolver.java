/*
 * Asynchronously turns a ResolvableSource into ContentData, reporting through Result's onResolved
 * on success or onError on failure.
 */
package com.alletec.doris.sourceresolver;

public interface SourceResolver {

    interface Result {
        void onResolved(ContentData contentData);
        void onError(Throwable t);
    }

    void resolveSource(ResolvableSource resolvableSource, Result result);
}
