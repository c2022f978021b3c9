/*
 * Stores the upcoming event list as JSON under its own key in the base class's preferences file
 * and reads it back, returning null when nothing has been saved yet.
 */
package com.telrorix.widget.data.upcoming;

import android.content.Context;

import com.telrorix.widget.data.WidgetDataSource;
import com.telrorix.widget.model.upcoming.UpcomingEventList;

public class UpcomingWidgetDataSource extends WidgetDataSource<UpcomingEventList> {

    public UpcomingWidgetDataSource(Context context) {
        super(context);
    }

    @Override
    public void storeData(UpcomingEventList upcomingEventList) {
        String json = gson.toJson(upcomingEventList);
        sharedPreferences.edit().putString("widget_upcoming_data", json).apply();
    }

    @Override
    public UpcomingEventList fetchData() {
        String json = sharedPreferences.getString("widget_upcoming_data", null);
        if (json == null) {
            return null;
        }
        // Gson rebuilds the list from its fields, not through fromArray.
        return gson.fromJson(json, UpcomingEventList.class);
    }
}
