/*
 * Pairs a Source with its ContentMetadata in two final fields; a SourceResolver passes this to
 * onResolved.
 */
package com.alletec.doris.sourceresolver;

import com.alletec.doris.entity.Source;

public class ContentData {
    public final Source source;
    public final ContentMetadata metadata;

    public ContentData(Source source, ContentMetadata metadata) {
        this.source = source;
        this.metadata = metadata;
    }
}
