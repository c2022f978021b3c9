/*
 * Base for widget storage that keeps every value as a Gson JSON string in the app's private
 * SharedPreferences. Subclasses decide how their payload type is stored, while configuration and
 * localization are handled here under fixed keys. Each getter returns null when its key was never
 * written.
 */
package com.telrorix.widget.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.model.WidgetLocalization;
import com.google.gson.Gson;

public abstract class  WidgetDataSource<T> {
    protected final Gson gson;
    protected final SharedPreferences sharedPreferences;

    private Context context;

    public WidgetDataSource(Context context) {
        this.context = context.getApplicationContext();
        gson = new Gson();
        // The file is named after the package, so all data sources share one file and subclass
        // keys must differ from the two keys used here.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public abstract void storeData(T data);

    public abstract T fetchData();

    public void storeConfiguration(WidgetConfiguration configuration) {
        String json = gson.toJson(configuration);
        sharedPreferences.edit().putString("widget_configuration", json).apply();
    }

    public WidgetConfiguration getConfiguration() {
        String json = sharedPreferences.getString("widget_configuration", null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, WidgetConfiguration.class);
    }

    public void storeLocalization(WidgetLocalization localization) {
        String json = gson.toJson(localization);
        sharedPreferences.edit().putString("widget_localization", json).apply();
    }

    public WidgetLocalization getLocalization() {
        String json = sharedPreferences.getString("widget_localization", null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, WidgetLocalization.class);
    }
}
