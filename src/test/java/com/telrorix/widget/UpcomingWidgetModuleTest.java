/*
 * Drives UpcomingWidgetModule end to end under Robolectric. Events and localisation given to the
 * module must appear in the home-screen widget hosted by ShadowAppWidgetManager, and in the list
 * rows built by UpcomingWidgetService's factory. A local ShieldApiServer serves the thumbnail
 * image, and a launcher activity is registered for the widget to open. widget() runs queued
 * main-looper work before reading the hosted view. row() builds a row on a worker thread while
 * pumping the main looper, then inflates it.
 */
package com.telrorix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.telrorix.shield.testserver.ShieldApiServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.model.WidgetConfiguration;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetProvider;
import com.telrorix.widget.provider.upcoming.UpcomingWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The widget module feeds UpcomingWidgetProvider and the list rows of UpcomingWidgetViewsFactory. */
@RunWith(RobolectricTestRunner.class)
public class UpcomingWidgetModuleTest {

    /**
     * One hour in milliseconds, used to place events before and after the current time.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * Image bytes returned by the test server for /thumb.png.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * The single worker thread that builds rows in row(); tearDown stops it with shutdownNow.
     */
    private final ExecutorService binder = Executors.newSingleThreadExecutor();
    private Application app;
    private ShieldApiServer images;
    private UpcomingWidgetModule module;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // The holder is reached through getInstance and keeps its data across tests. Clearing it
        // first stops one test's events or configuration from leaking into the next.
        WidgetDataSourceHolder.getInstance().clear();
        app = RuntimeEnvironment.getApplication();
        images = new ShieldApiServer();
        // Every event's thumbnailUrl points here, with a 200 reply and a PNG content type.
        images.reply("/thumb.png", 200, "image/png", PNG);
        // a launcher activity, opened by a click on the empty widget
        ComponentName launcher = new ComponentName(app, "com.example.MainActivity");
        // The package manager shadow needs both the activity and a MAIN/LAUNCHER filter before a
        // launcher intent resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The module comes from the package, as React Native would register it; the cast relies on
        // it being the first module the package returns.
        module = (UpcomingWidgetModule) new UpcomingWidgetPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Adds a widget instance of the provider with its layout. The returned id is used both to
        // look up the hosted view and as the PendingIntent request code at the end of the first
        // test.
        widgetId = widgets.createWidget(UpcomingWidgetProvider.class, R.layout.upcoming_widget_layout);
    }

    @After
    public void tearDown() {
        images.close();
        // shutdownNow interrupts any row build still running when a test fails mid-way.
        binder.shutdownNow();
    }

    private View widget() {
        // Runs every task queued on the main looper so that any pending widget update is applied
        // before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }

    private static String text(View root, int id) {
        // Expects the id to name a TextView; any other view type throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Dates are passed as doubles, the number type that crosses the React Native bridge. The
     * thumbnail url points at the local server, so row building makes a real request.
     */
    private JavaOnlyMap event(String id, String title, long start, long end, boolean live) {
        return JavaOnlyMap.of("id", id, "title", title, "thumbnailUrl", images.url("/thumb.png"),
                "startDate", (double) start, "endDate", (double) end, "isLive", live);
    }

    /** A row as the launcher's list shows it; built off the main thread, as Glide needs. */
    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) throws Exception {
        // Polling instead of calling views.get() keeps the main looper turning while the worker
        // runs. Any work the row build posts to the main thread can then finish, and the loop ends
        // once the future is done.
        Future<RemoteViews> views = binder.submit(() -> factory.getViewAt(position));
        while (!views.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Inflates the RemoteViews into a real view tree under a throwaway parent, so findViewById
        // and visibility checks work on it.
        return views.get().apply(app, new FrameLayout(app));
    }

    @Test
    public void eventsAndLocalisationReachTheWidgetAndItsRows() throws Exception {
        // no events yet: the no-result text shows
        View view = widget();
        // Before any events arrive, the empty state is expected to show.
        assertEquals(View.VISIBLE, view.findViewById(R.id.upcoming_no_result_text).getVisibility());

        // Sets the title and no-result texts, a French locale and right-to-left layout. The row
        // dates later are expected to be formatted in French.
        module.setLocalisation(JavaOnlyMap.of("translation_title", "À venir", "translation_no_result", "Rien",
                "locale", "fr", "isRtl", true));
        view = widget();
        assertEquals("À venir", text(view, R.id.upcoming_title));
        assertEquals("Rien", text(view, R.id.upcoming_no_result_text));

        long now = System.currentTimeMillis();
        // A future event starting 26 hours from now; its time, day number and weekday are checked
        // in the rows.
        long start = now + 26 * HOUR;
        // The inputs are an ongoing live event, a future event, one that ended yesterday, and a
        // map without an id.
        JavaOnlyArray events = JavaOnlyArray.of(
                event("e1", "Final", now - HOUR, now + HOUR, true),
                event("e2", "Semi-final", start, start + 2 * HOUR, false),
                event("e0", "Yesterday", now - 26 * HOUR, now - 24 * HOUR, false),
                JavaOnlyMap.of("title", "no id"));
        module.setUpcomingEvents(events);
        view = widget();
        assertEquals(View.VISIBLE, view.findViewById(R.id.upcoming_list).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.upcoming_no_result_text).getVisibility());

        // Builds the service and asks for its factory directly; onCreate must run before getCount
        // and getViewAt.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(UpcomingWidgetService.class)
                .create().get().onGetViewFactory(new Intent());
        factory.onCreate();
        // Only two rows are expected: the finished event and the map without an id are left out,
        // and the live event comes first.
        assertEquals(2, factory.getCount());
        View live = row(factory, 0);
        assertEquals("Final", text(live, R.id.upcoming_item_title));
        assertEquals(View.VISIBLE, live.findViewById(R.id.upcoming_item_live_text).getVisibility());
        View later = row(factory, 1);
        assertEquals("Semi-final", text(later, R.id.upcoming_item_title));
        assertEquals(View.INVISIBLE, later.findViewById(R.id.upcoming_item_live_text).getVisibility());
        // The expected texts use the locale passed to setLocalisation: "HH:mm" for the time, "d"
        // for the day of the month and "EEE" for the short weekday.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.FRENCH).format(new Date(start)), text(later, R.id.upcoming_item_time));
        assertEquals(new SimpleDateFormat("d", Locale.FRENCH).format(new Date(start)), text(later, R.id.upcoming_item_day_numeric));
        assertEquals(new SimpleDateFormat("EEE", Locale.FRENCH).format(new Date(start)), text(later, R.id.upcoming_item_day_text));
        // Building the rows requested the thumbnail from the local server at least once.
        assertFalse(images.calls("/thumb.png").isEmpty());

        // a new localisation and the host's configuration reach rows the list already has
        WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(app)
                .storeConfiguration(new WidgetConfiguration(0xFF000000, 0xFF112233, R.drawable.upcoming_widget_preview,
                        "com.example.MainActivity", "myapp"));
        // After a new locale and a stored configuration, widget() drains the looper and
        // onDataSetChanged makes the existing factory reload. Only then does the next row show
        // English weekdays and the configured colour.
        module.setLocalisation(JavaOnlyMap.of("locale", "en"));
        widget();
        factory.onDataSetChanged();
        later = row(factory, 1);
        assertEquals(new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date(start)), text(later, R.id.upcoming_item_day_text));
        // The second colour given to WidgetConfiguration is expected on the day number text.
        assertEquals(0xFF112233, ((TextView) later.findViewById(R.id.upcoming_item_day_numeric)).getCurrentTextColor());

        // a tap on a row opens the host activity with the row's deep link, filled into the list's template
        PendingIntent template = PendingIntent.getActivity(app, widgetId, new Intent(Intent.ACTION_VIEW)
                .setClassName(app, "com.example.MainActivity"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns only a PendingIntent the widget already registered with the same
        // request code and an equal intent, so send succeeds only if the list's template exists.
        // The fill-in intent supplies the data uri, whose "myapp" scheme matches the stored
        // configuration.
        template.send(app, 0, new Intent().setData(Uri.parse("myapp://live/e2?fromWidget=1")));
        assertEquals("myapp://live/e2?fromWidget=1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlyPastEventsShowTheNoResultText() {
        long now = System.currentTimeMillis();
        // An event that ended an hour ago counts as no events at all.
        module.setUpcomingEvents(JavaOnlyArray.of(event("e0", "Over", now - 3 * HOUR, now - HOUR, false)));
        View view = widget();
        assertEquals(View.VISIBLE, view.findViewById(R.id.upcoming_no_result_text).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.upcoming_list).getVisibility());
        // The no-result text is non-empty even though no localisation was set in this test.
        assertTrue(text(view, R.id.upcoming_no_result_text).length() > 0);
    }
}
