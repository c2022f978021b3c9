/*
 * Builds and refreshes the home-screen widget that lists upcoming events, rebuilding its
 * RemoteViews for each widget id on every update. Per widget, titles and layout direction come
 * from the data source's localization, and background tint, logo and the list's click template
 * come from its configuration. The fetched event list then decides whether the list, fed by
 * UpcomingWidgetService, or the no-result text is shown. When localization or configuration is
 * null, that step is skipped and the layout's defaults stay.
 */
package com.telrorix.widget.provider.upcoming;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.telrorix.widget.R;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;
import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.model.WidgetLocalization;
import com.telrorix.widget.model.upcoming.UpcomingEventList;

import java.util.HashMap;

public class UpcomingWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        UpcomingWidgetDataSource dataSource = WidgetDataSourceHolder
                .getInstance()
                .getUpcomingWidgetDataSource(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.upcoming_widget_layout);
        updateLocalization(dataSource, views);
        updateConfiguration(context, dataSource, views, appWidgetId);

        UpcomingEventList eventList = dataSource.fetchData();
        // A null list and a list with no future events both count as empty, and the short-circuit
        // keeps getFutureEvents from being called on null.
        boolean eventsEmpty = eventList == null || eventList.getFutureEvents().isEmpty();
        // Visibility and the empty-state click are set before either update call, so they are part
        // of the views pushed below.
        showNoResultView(context, views, eventsEmpty, appWidgetId);
        if (!eventsEmpty) {
            setRemoteAdapter(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            // Called after updateAppWidget so the list's collection reloads its data; otherwise
            // already bound items could stay stale.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.upcoming_list);
        } else {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private void updateLocalization(UpcomingWidgetDataSource dataSource, RemoteViews views) {
        WidgetLocalization localization = dataSource.getLocalization();
        if (localization == null) {
            return;
        }
        HashMap<String, String> translation = localization.getTranslation();
        views.setTextViewText(R.id.upcoming_title, translation.get("translation_title"));
        views.setTextViewText(R.id.upcoming_no_result_text, translation.get("translation_no_result"));
        // setLayoutDirection is invoked by name on the container, so right-to-left languages
        // mirror the whole layout.
        views.setInt(R.id.container,
                "setLayoutDirection",
                localization.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    private void updateConfiguration(Context context, UpcomingWidgetDataSource dataSource, RemoteViews views, int appWidgetId) {
        WidgetConfiguration configuration = dataSource.getConfiguration();
        if (configuration == null) {
            return;
        }
        views.setInt(R.id.widget_background_image, "setColorFilter", configuration.getBackgroundColor());
        views.setImageViewResource(R.id.upcoming_logo, configuration.getLogoResId());

        final Intent openMainActivityIntent = new Intent();
        openMainActivityIntent.setClassName(context, configuration.getHostActivityName());
        openMainActivityIntent.setAction(Intent.ACTION_VIEW);
        // List items supply fill-in intents that merge into this template, which is why it must be
        // mutable from S on. Using appWidgetId as request code keeps each widget's PendingIntent
        // separate, so FLAG_UPDATE_CURRENT for one widget does not overwrite another's.
        views.setPendingIntentTemplate(
                R.id.upcoming_list,
                PendingIntent.getActivity(
                        context,
                        appWidgetId,
                        openMainActivityIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void setRemoteAdapter(Context context, RemoteViews views) {
        Intent intent = new Intent(context, UpcomingWidgetService.class);
        views.setRemoteAdapter(R.id.upcoming_list, intent);
    }

    private void showNoResultView(Context context, RemoteViews views, boolean show, int appWidgetId) {
        views.setViewVisibility(R.id.upcoming_list, show ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.upcoming_no_result_text, show ? View.VISIBLE : View.INVISIBLE);

        // Only the empty state makes the whole container clickable, opening the app's launch
        // activity; with events shown, clicks go through the list template instead.
        if (show) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            views.setOnClickPendingIntent(
                    R.id.container,
                    createPendingIntent(context, appWidgetId, launchIntent));
        }
    }

    private PendingIntent createPendingIntent(Context context, int appWidgetId, Intent intent) {
        // FLAG_IMMUTABLE exists from M on, so older versions get only FLAG_UPDATE_CURRENT; nothing
        // fills this intent in, so it can be immutable.
        return PendingIntent.getActivity(
                context,
                appWidgetId,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}
