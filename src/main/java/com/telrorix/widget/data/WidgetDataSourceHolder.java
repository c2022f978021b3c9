/*
 * Keeps one process-wide holder and, inside it, one lazily built UpcomingWidgetDataSource. The
 * source is created with whatever context the first caller passes. clear drops it, so the next
 * call builds a fresh one from the context given then.
 */
package com.telrorix.widget.data;

import android.content.Context;

import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;

public class WidgetDataSourceHolder {

    private static WidgetDataSourceHolder instance;

    private UpcomingWidgetDataSource upcomingWidgetDataSource;

    private WidgetDataSourceHolder() {
    }

    public static synchronized WidgetDataSourceHolder getInstance() {
        if (instance == null) {
            instance = new WidgetDataSourceHolder();
        }
        return instance;
    }

    public synchronized UpcomingWidgetDataSource getUpcomingWidgetDataSource(Context context) {
        if (upcomingWidgetDataSource == null) {
            upcomingWidgetDataSource = new UpcomingWidgetDataSource(context);
        }
        return upcomingWidgetDataSource;
    }

    public synchronized void clear() {
        upcomingWidgetDataSource = null;
    }
}
