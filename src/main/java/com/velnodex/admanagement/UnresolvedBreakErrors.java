package com.velnodex.admanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder ad breaks that could not be resolved before any observer was registered, so that
 * {@link Session#addAnalyticObserver(AnalyticEventObserver)} can report them.
 */
class UnresolvedBreakErrors {

    private final List<Error> mErrors = new ArrayList<>();

    UnresolvedBreakErrors() {
    }

    synchronized boolean isEmpty() {
        return mErrors.isEmpty();
    }

    synchronized void clear() {
        mErrors.clear();
    }

    synchronized void add(Error error) {
        mErrors.add(error);
    }

    static class Error {
        Error() {
        }
    }
}
