/*
 * Serves the upcoming-events collection widget: every factory request gets a new
 * UpcomingWidgetViewsFactory built on the application context.
 */
package com.telrorix.widget.provider.upcoming;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class UpcomingWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new UpcomingWidgetViewsFactory(getApplicationContext());
    }
}
