/*
 * Feeds the rows of the upcoming widget's list. On creation and on each data change it rereads
 * configuration, localization and the saved events through the shared holder, keeping only events
 * that have not ended. getCount, getViewAt and getItemId then work on that snapshot. Each row gets
 * a thumbnail loaded synchronously by Glide, text and a live marker, plus colours and a tap deep
 * link when a configuration exists.
 */
package com.telrorix.widget.provider.upcoming;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.FutureTarget;
import com.telrorix.widget.R;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.data.upcoming.UpcomingWidgetDataSource;
import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.model.WidgetLocalization;
import com.telrorix.widget.model.upcoming.UpcomingEvent;
import com.telrorix.widget.model.upcoming.UpcomingEventList;
import com.telrorix.widget.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class UpcomingWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = UpcomingWidgetViewsFactory.class.toString();

    private Context context;
    private WidgetConfiguration configuration;
    private WidgetLocalization localization;
    /**
     * Starts empty so the list shows no rows before the first load, and is replaced whole on every
     * reload.
     */
    private List<UpcomingEvent> eventList;

    public UpcomingWidgetViewsFactory(Context context) {
        this.context = context;
        this.eventList = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        UpcomingWidgetDataSource dataSource = WidgetDataSourceHolder
                .getInstance()
                .getUpcomingWidgetDataSource(context);

        this.configuration = dataSource.getConfiguration();
        this.localization = dataSource.getLocalization();

        loadEvents();
    }

    @Override
    public void onDestroy() {
        WidgetDataSourceHolder.getInstance().clear();
    }

    @Override
    public int getCount() {
        return eventList.size();
    }

    @Override
    public RemoteViews getViewAt(int i) {
        UpcomingEvent event = eventList.get(i);
        if (event == null) {
            return null;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.upcoming_widget_layout_list_item);
        // Blocks until the thumbnail loads; on failure the row gets no bitmap.
        loadImage(remoteViews, event.getThumbnailUrl());
        remoteViews.setTextViewText(R.id.upcoming_item_title, event.getTitle());
        // localization may be null here when none has been stored.
        remoteViews.setTextViewText(R.id.upcoming_item_time, Utils.getEventHour(event.getStartDate(), localization));
        Pair<String, String> eventDay = Utils.getEventDay(event.getStartDate(), localization);
        remoteViews.setTextViewText(R.id.upcoming_item_day_numeric, eventDay.first);
        remoteViews.setTextViewText(R.id.upcoming_item_day_text, eventDay.second);
        // INVISIBLE keeps the label's space in the layout.
        remoteViews.setViewVisibility(R.id.upcoming_item_live_text, event.isLiveEvent() ? View.VISIBLE : View.INVISIBLE);

        // Without a configuration the row keeps the layout's colours and gets no fill-in intent.
        if (configuration != null) {
            remoteViews.setTextColor(R.id.upcoming_item_day_numeric, configuration.getPrimaryColor());
            remoteViews.setInt(R.id.upcoming_item_divider_top, "setBackgroundColor", configuration.getPrimaryColor());

            String eventId = event.getId();
            Intent openLivEventIntent = new Intent();
            openLivEventIntent.setData(Uri.parse(configuration.getDeeplinkPrefix() + "://live/" + eventId + "?fromWidget=1"));
            remoteViews.setOnClickFillInIntent(R.id.upcoming_item_container, openLivEventIntent);
        }

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids stay stable only while UpcomingEvent.hashCode gives the same value for the same
        // event across reloads.
        return eventList.get(i).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void loadEvents() {
        UpcomingEventList upcomingEventList = WidgetDataSourceHolder
                .getInstance()
                .getUpcomingWidgetDataSource(context)
                .fetchData();

        // When nothing has been saved yet, the list becomes an empty, immutable list that is only
        // read.
        if (upcomingEventList == null) {
            this.eventList = Collections.emptyList();
            return;
        }

        // The filter uses the time of this load, so an event that ends later stays listed until
        // the next data change.
        eventList = upcomingEventList.getFutureEvents();
    }

    private void loadImage(RemoteViews remoteViews, String url) {
        // Requests a bitmap 220 wide and 124 high with 14-pixel rounded corners; get() blocks the
        // calling thread until it is ready.
        FutureTarget<Bitmap> target = Glide.with(context)
                .asBitmap()
                .transform(new RoundedCorners(14))
                .load(url)
                .submit(220, 124);
        try {
            Bitmap bitmap = target.get();
            remoteViews.setImageViewBitmap(R.id.upcoming_item_thumbnail, bitmap);
        } catch (InterruptedException | ExecutionException e) {
            // Load failures are only logged, and the thumbnail view is left unset.
            Log.d(TAG, "Error when thumbnail image to widget: " + e);
        }
    }
}
