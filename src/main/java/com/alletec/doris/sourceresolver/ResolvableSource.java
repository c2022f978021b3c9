package com.alletec.doris.sourceresolver;

/**
 * Content a {@link SourceResolver} turns into {@link ContentData}.
 */
public interface ResolvableSource {
}
