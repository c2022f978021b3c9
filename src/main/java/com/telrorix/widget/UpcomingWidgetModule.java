/*
 * Exposes two methods to React Native JavaScript that feed the upcoming-events home screen widget.
 * Each turns the bridge payload into a model and saves it through the data source taken from the
 * shared holder. It then broadcasts an update to every placed instance of the widget provider, so
 * the list redraws from the saved data.
 */
package com.telrorix.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;
import com.telrorix.widget.model.WidgetLocalization;
import com.telrorix.widget.model.upcoming.UpcomingEventList;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetProvider;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public class UpcomingWidgetModule extends ReactContextBaseJavaModule {

    private static final String TAG = UpcomingWidgetModule.class.getName();

    private final UpcomingWidgetDataSource dataSource;

    public UpcomingWidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The data source is looked up once, with the application context, through the same holder
        // the widget's list factory reads from.
        dataSource = WidgetDataSourceHolder
                .getInstance()
                .getUpcomingWidgetDataSource(reactContext.getApplicationContext());
    }

    @ReactMethod
    public void setUpcomingEvents(ReadableArray events) {
        Log.d(TAG, "Set upcoming events " + events);
        dataSource.storeData(UpcomingEventList.fromArray(events));
        // Saving comes before the broadcast, and apply() updates the in-memory preferences at
        // once, so the refresh already sees the new data.
        forceUpdateWidget(getReactApplicationContext().getApplicationContext());
    }

    @ReactMethod
    public void setLocalisation(ReadableMap localization) {
        Log.d(TAG, "Set localization " + localization);
        dataSource.storeLocalization(WidgetLocalization.fromMap(localization));
        forceUpdateWidget(getReactApplicationContext().getApplicationContext());
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this name.
        return "UpcomingWidgetModule";
    }

    private void forceUpdateWidget(Context applicationContext) {
        Intent intent = new Intent(applicationContext, UpcomingWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(applicationContext);
        // Only instances of this provider are listed. With none placed the array is empty and the
        // broadcast names no widget.
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(applicationContext, UpcomingWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        applicationContext.sendBroadcast(intent);

    }
}
