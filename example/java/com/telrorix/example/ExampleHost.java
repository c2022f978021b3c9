/*
 * Drives a React Native package's native modules and view managers under Robolectric from a JSON
 * action script, and prints in order what would reach JavaScript. run substitutes time references,
 * then server references, into the script text, builds the context, activity and root layout, and
 * then performs each action. The wait action advances the main looper in steps of its own; every
 * other action ends with one frame of idling, and each idle also starts the services the app asked
 * for and copies new bridge events into the shared lines list. Module and server calls go through
 * one reflective invoke that matches a method by name and by the number of arguments JavaScript
 * supplies, converts the JSON arguments to bridge types and passes in recording Promise and
 * Callback objects. Output is buffered and printed only in the finally block, so a failing action
 * still shows everything recorded before it.
 */
package com.telrorix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alletec.doris.ext.audioonly.AudioService;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.squareup.picasso.PicassoProvider;
import com.telrorix.testhost.ReactTestApplication;
import com.telrorix.testhost.ReactTestHost;
import com.telrorix.testhost.ShadowImaSdkFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.Closeable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example: React Native's host part, under Robolectric, with the bridge stand-in of stubs/test/java.
 * Runs the action file named by the system property {@code example.actions} (see example/run and README):
 * <pre>
 * { "package": "com.telrorix.video.RNDorisPlayerPackage",
 *   "servers": { "media": "com.telrorix.example.MediaServer" },   // started on 127.0.0.1; "${media}" in the
 *                                                                  // file becomes the server's url()
 *   "qualifiers": "w1000dp-h800dp-mdpi",                        // optional: the device (Robolectric qualifiers)
 *   "actions": [
 *     { "do": "mount",   "view": "RNDReactNativeDiceVideo", "tag": 2, "props": { ... } },
 *     { "do": "props",   "tag": 2, "props": { ... } },
 *     { "do": "command", "tag": 2, "command": "seekToPosition", "args": [ ... ] },
 *     { "do": "tap",     "tag": 2, "text": "Play" },      // the user taps the view showing that text (or "id": name)
 *     { "do": "call",    "module": "RNDiceShield", "method": "getAllDownloads", "args": [ ... ] },
 *     { "do": "server",  "server": "api", "method": "acceptToken", "args": [ ... ] },
 *     { "do": "addWidget", "provider": "...Provider", "layout": "widget_layout", "service": "...RemoteViewsService" },
 *     { "do": "showWidget" },                              // the launcher draws it: prints its texts and rows
 *     { "do": "wait",    "ms": 10000, "until": "onVideoEnded" } ] }      // "until": text of a printed line
 * </pre>
 * "${time}" becomes the start of the current half hour in Unix seconds, "${time+3600}" an hour later (or "-N").
 * Then prints, one per line, every event and promise or callback result that reached the JavaScript side
 * ("event ...", "resolve ...", "reject ...", "callback ..."), "call ... done" for a method that returns nothing, and
 * "widget ..." for what the launcher shows.
 * Not a test: surefire's default includes leave it out; it runs only when named with -Dtest=ExampleHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ReactTestApplication.class, shadows = ShadowImaSdkFactory.class)
public class ExampleHost {

    /**
     * Simulated time that waitFor advances per step; a 10000 ms wait takes 200 steps, each with a
     * 5 ms real sleep, so about a second of wall time at least.
     */
    private static final long STEP_MS = 50;
    /**
     * Matches "${word}"; "${time}" would match too and be looked up as a server, which is why run
     * replaces time references first.
     */
    private static final Pattern SERVER_REF = Pattern.compile("\\$\\{(\\w+)}");
    /**
     * The optional group is a signed offset in seconds: "${time}" leaves group 1 null, and
     * "${time-600}" gives "-600".
     */
    private static final Pattern TIME_REF = Pattern.compile("\\$\\{time([+-]\\d+)?}");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Supplies the React context and collects the calls made to JavaScript modules, which
     * drainEvents reads by index.
     */
    private final ReactTestHost host = new ReactTestHost();
    /**
     * Every output line in the order recorded; record, drainEvents and printedSince are
     * synchronized on this instance, so a Promise or Callback fired from a background thread
     * appends in order with the main thread's drains.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index into host.getEvents() of the first event not yet copied; it only grows, so each event
     * is printed once.
     */
    private int eventsSeen;

    /**
     * Insertion order is the script's order, so servers are closed in the order they were
     * declared.
     */
    private final Map<String, Object> servers = new LinkedHashMap<>();
    /**
     * Keyed by getName(); a later module with the same name replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ViewManager> viewManagers = new HashMap<>();
    /**
     * Mounted views by React tag; props, command and tap actions need the tag to have been mounted
     * first, or they get null.
     */
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> viewManagerOfTag = new HashMap<>();
    /**
     * Keyed by service class name; startHost seeds it with the audio service so a later start
     * reuses that instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id handed to onStartCommand, counting from 1 across all services.
     */
    private int serviceStarts;
    /**
     * Set by addWidget and read by showWidget through the shadow AppWidgetManager.
     */
    private int widgetId;
    /**
     * Row factory of the widget's list; it stays null when addWidget named no service, and then
     * showWidget prints only the widget's texts.
     */
    private RemoteViewsService.RemoteViewsFactory widgetRows;
    private ReactApplicationContext reactContext;
    private AppCompatActivity activity;
    private FrameLayout root;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("example.actions");
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("no action file: run example/run FILE (-Dexample.actions=FILE)");
        }
        // Times are replaced before anything is parsed, so "${time}" never reaches the server
        // lookup, which would reject it as an unknown server.
        String text = withTimes(Files.readString(Paths.get(file), StandardCharsets.UTF_8));
        try {
            // The servers are parsed from the text before their URLs are substituted, because the
            // URLs only exist once the servers have been created; the spec is then parsed a second
            // time. A missing "servers" member gives null, and startServers returns on null.
            startServers(JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("servers"));
            JsonObject spec = JsonParser.parseString(withServerUrls(text)).getAsJsonObject();
            if (spec.has("qualifiers")) {
                // Set before startHost, so the activity and the root layout are created with this
                // device's size and density.
                RuntimeEnvironment.setQualifiers(spec.get("qualifiers").getAsString());
            }
            startHost(spec.get("package").getAsString());
            for (JsonElement action : spec.getAsJsonArray("actions")) {
                perform(action.getAsJsonObject());
            }
        } finally {
            // A last drain picks up events queued after the final idle or before an exception, and
            // printing here means a failing script still shows its output.
            drainEvents();
            for (String line : lines) {
                System.out.println(line);
            }
            System.out.flush();
            // Closed only after printing; servers that are not Closeable are left as they are.
            for (Object server : servers.values()) {
                if (server instanceof Closeable) {
                    ((Closeable) server).close();
                }
            }
        }
    }

    private void startServers(JsonObject spec) throws Exception {
        if (spec == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : spec.entrySet()) {
            // Each value must name a class with a public no-argument constructor; the instance is
            // kept under the key that "${key}" refers to.
            servers.put(entry.getKey(), Class.forName(entry.getValue().getAsString()).getConstructor().newInstance());
        }
    }

    private static String withTimes(String text) {
        // Example: now = 5000 s gives 5000 % 1800 = 1400 and halfHour = 3600, so "${time+3600}"
        // becomes 7200; any run within the same half hour gets the same values.
        long now = System.currentTimeMillis() / 1000;
        long halfHour = now - now % 1800;
        Matcher matcher = TIME_REF.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            long offset = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
            // The replacement is only digits and an optional minus sign, so it needs no quoting,
            // unlike the URLs in withServerUrls.
            matcher.appendReplacement(out, Long.toString(halfHour + offset));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** "${name}" becomes the url() (else url("")) of the server started under that name. */
    private String withServerUrls(String text) throws Exception {
        Matcher matcher = SERVER_REF.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Object server = servers.get(matcher.group(1));
            if (server == null) {
                throw new IllegalArgumentException("no server named " + matcher.group(1));
            }
            String url;
            try {
                // url() is tried first; if it is absent, url(String) is called with an empty
                // string; if neither exists, NoSuchMethodException propagates out of run.
                url = (String) server.getClass().getMethod("url").invoke(server);
            } catch (NoSuchMethodException e) {
                url = (String) server.getClass().getMethod("url", String.class).invoke(server, "");
            }
            // Quoted because a URL could hold $ or \, which appendReplacement would otherwise read
            // as group references or escapes.
            matcher.appendReplacement(out, Matcher.quoteReplacement(url));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** What the React Native host does at start: context, Activity, the package's modules and view managers. */
    private void startHost(String packageClass) throws Exception {
        // The cast holds because @Config names ReactTestApplication as the application.
        ReactTestApplication application = (ReactTestApplication) RuntimeEnvironment.getApplication();
        // frames come every frame interval as the clock moves (views such as the player view ask for one every frame)
        ShadowChoreographer.setPaused(true);
        // The context is registered as the application's current one before any module or view is
        // created, so code that asks the application for it finds this instance.
        reactContext = host.createContext(application);
        application.setCurrentReactContext(reactContext);

        // an online device (media3's downloads ask for a validated network)
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attached to the active network, so capability lookups for the active network report both
        // INTERNET and VALIDATED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // the app's launcher activity: the host's own
        ComponentName launcher = new ComponentName(application, AppCompatActivity.class);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // With MAIN and LAUNCHER registered, package manager lookups for the app's launch activity
        // resolve to this component.
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        var controller = Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        // The theme is set before setup, because AppCompatActivity throws during onCreate without
        // an AppCompat theme.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        controller.setup();
        // Every mounted view goes into this layout; taps are dispatched from its root view, so
        // they pass through the whole window hierarchy.
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Moves the context to the resumed state with this activity, so modules that ask for the
        // current activity get it.
        reactContext.onHostResume(activity);

        // the app's merged manifest: Picasso's provider, from Picasso's AAR
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Android creates the AudioService the manifest declares when the player view binds it (audio-only
        // sources); Robolectric connects a binding only to a binder it was given, so the host creates it first
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        // onBind(null) yields the binder that bindService calls for this component are connected
        // to.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), audio.get().onBind(null));

        ReactPackage reactPackage = (ReactPackage) Class.forName(packageClass).getConstructor().newInstance();
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
            // Each module is initialized once, before any action can call it.
            module.initialize();
            modules.put(module.getName(), module);
        }
        for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
            viewManagers.put(manager.getName(), manager);
        }
        // a frame lays the root out before anything is mounted into it, as React Native's root view is
        idle(ShadowChoreographer.getFrameDelay().toMillis());
    }

    @SuppressWarnings("unchecked")
    private void perform(JsonObject action) throws Exception {
        String kind = action.get("do").getAsString();
        switch (kind) {
            case "mount": {
                String name = action.get("view").getAsString();
                ViewManager manager = viewManagers.get(name);
                if (manager == null) {
                    throw new IllegalArgumentException("no view manager " + name + " in " + viewManagers.keySet());
                }
                int tag = action.get("tag").getAsInt();
                // ThemedReactContext wraps the activity, so created views resolve resources with
                // its theme; the props arrive as the view's initial props.
                View view = manager.createView(tag, new ThemedReactContext(reactContext, activity),
                        new ReactStylesDiffMap(toMap(action.getAsJsonObject("props"))), null, null);
                views.put(tag, view);
                viewManagerOfTag.put(tag, manager);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        size(action, "width"), size(action, "height"));
                root.addView(view, params);
                // React Native's UIManager measures a new view exactly at its size and lays it out in the same batch
                int width = params.width < 0 ? root.getWidth() : params.width;
                int height = params.height < 0 ? root.getHeight() : params.height;
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                // Every view is placed at the root's top-left corner, so several mounted views
                // overlap.
                view.layout(0, 0, width, height);
                break;
            }
            case "props": {
                int tag = action.get("tag").getAsInt();
                // Only the props given are applied, as a diff on top of what the view already has.
                viewManagerOfTag.get(tag).updateProperties(views.get(tag),
                        new ReactStylesDiffMap(toMap(action.getAsJsonObject("props"))));
                break;
            }
            case "command": {
                int tag = action.get("tag").getAsInt();
                ViewManager manager = viewManagerOfTag.get(tag);
                String command = action.get("command").getAsString();
                JavaOnlyArray args = toArray(action.getAsJsonArray("args"));
                // Commands listed in the manager's map are sent with their integer id, for example
                // "seekToPosition" mapped to 1 is sent as receiveCommand(view, 1, args); unlisted
                // names use the string overload.
                Map<String, Integer> commands = manager.getCommandsMap();
                if (commands != null && commands.containsKey(command)) {
                    manager.receiveCommand(views.get(tag), commands.get(command), args);
                } else {
                    manager.receiveCommand(views.get(tag), command, args);
                }
                break;
            }
            case "tap":
                // The text is used when given; otherwise the id name is looked up.
                tap(views.get(action.get("tag").getAsInt()), action.has("text") ? action.get("text").getAsString() : null,
                        action.has("id") ? action.get("id").getAsString() : null);
                break;
            case "addWidget":
                addWidget(action);
                break;
            case "showWidget":
                showWidget();
                break;
            case "call":
                call(action.get("module").getAsString(), action.get("method").getAsString(),
                        action.getAsJsonArray("args"));
                break;
            case "server": {
                Object server = servers.get(action.get("server").getAsString());
                // The label is null here, so any public method of that name can match without
                // @ReactMethod, and no "call ... done" line is recorded.
                invoke(server, action.get("method").getAsString(), action.getAsJsonArray("args"), null);
                break;
            }
            case "wait":
                waitFor(action.get("ms").getAsLong(), action.has("until") ? action.get("until").getAsString() : null);
                // Returns instead of breaking, because waitFor already ends with an idle and needs
                // no extra frame.
                return;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        // One frame after each action lets posted work run, starts any services the action caused,
        // and moves its events into the output.
        idle(ShadowChoreographer.getFrameDelay().toMillis());
    }

    /**
     * A finger down and up, in window coordinates, on the middle of the view's descendant that shows the text
     * (or has the id of that resource name).
     */
    private void tap(View view, String text, String idName) {
        ArrayList<View> found = new ArrayList<>();
        if (text != null) {
            // This search matches case-insensitively on contained text, so "Play" also finds a
            // view showing "Playlist"; the loop below prefers an exact match.
            view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        } else {
            int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
            // The predicate skips views that are not shown, so a hidden view with the same id is
            // not tapped; the search also tests the view itself.
            View withId = view.findViewByPredicate(candidate -> candidate.getId() == id && candidate.isShown());
            if (withId != null) {
                found.add(withId);
            }
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no view showing \"" + text + "\" or with id " + idName);
        }
        // Without an exact TextView match, such as a tap by id, the first view found is the
        // target.
        View target = found.get(0);
        for (View candidate : found) {
            if (candidate instanceof TextView && text != null && text.contentEquals(((TextView) candidate).getText())) {
                target = candidate;
                break;
            }
        }
        int[] location = new int[2];
        target.getLocationInWindow(location);
        // The centre in window coordinates: a view at (100, 40) measuring 200 by 60 is tapped at
        // (200, 70).
        float x = location[0] + target.getWidth() / 2f;
        float y = location[1] + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the same down time, and the up event is stamped 50 ms later, so
            // the pair reads as a short tap; the clock itself is not advanced between them.
            MotionEvent event = MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_UP ? 50 : 0), action, x, y, 0);
            root.getRootView().dispatchTouchEvent(event);
            // Each event is returned to the pool once it has been dispatched.
            event.recycle();
        }
    }

    /** The user puts the app's widget on the home screen; the launcher binds it. */
    @SuppressWarnings("unchecked")
    private void addWidget(JsonObject action) throws Exception {
        // The layout is resolved by resource name in the app's package; an unknown name gives 0.
        int layout = activity.getResources().getIdentifier(action.get("layout").getAsString(), "layout",
                activity.getPackageName());
        widgetId = shadowOf(AppWidgetManager.getInstance(activity)).createWidget(
                (Class<? extends AppWidgetProvider>) Class.forName(action.get("provider").getAsString()), layout);
        if (action.has("service")) {
            Class<? extends RemoteViewsService> service =
                    (Class<? extends RemoteViewsService>) Class.forName(action.get("service").getAsString());
            // The service goes through its created lifecycle before it is asked for a factory, and
            // the factory's onCreate runs once here, before any row is read.
            widgetRows = Robolectric.buildService(service).create().get()
                    .onGetViewFactory(new Intent(activity, service));
            widgetRows.onCreate();
        }
    }

    /** The launcher draws the widget as it is now: its texts, then its list's rows (built off the main thread). */
    private void showWidget() throws Exception {
        // Runs whatever is due now, so pending widget updates land before the widget's views are
        // read.
        idle(0);
        record("widget " + json(texts(shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widgetId))));
        if (widgetRows == null) {
            return;
        }
        // Refreshes the data before getCount and getViewAt, as a widget host does when a list is
        // redrawn.
        widgetRows.onDataSetChanged();
        Context launcher = RuntimeEnvironment.getApplication();
        // Rows are built on a separate thread while the main looper keeps idling, so work the
        // factory posts to the main thread can run; blocking on row.get() alone could wait forever
        // if getViewAt waits on the main thread.
        ExecutorService binder = Executors.newSingleThreadExecutor();
        try {
            for (int i = 0; i < widgetRows.getCount(); i++) {
                int position = i;
                Future<RemoteViews> row = binder.submit(() -> widgetRows.getViewAt(position));
                while (!row.isDone()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(5);
                }
                // apply inflates the row's RemoteViews into real views under the application
                // context, so texts can read them.
                record("widget row " + i + " " + json(texts(row.get().apply(launcher, new FrameLayout(launcher)))));
            }
        } finally {
            // Stops the worker even when a row throws.
            binder.shutdownNow();
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is GONE or INVISIBLE contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // A TextView with text is a leaf; an empty one is not a ViewGroup either, so it adds
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static int size(JsonObject action, String key) {
        return action.has(key) ? action.get(key).getAsInt() : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /** A module method, as JavaScript calls it: a Promise or Callback parameter records what it is given. */
    private void call(String moduleName, String methodName, JsonArray args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no native module " + moduleName + " in " + modules.keySet());
        }
        invoke(module, methodName, args, moduleName + "." + methodName);
    }

    private void invoke(Object target, String methodName, JsonArray args, String label) throws Exception {
        // A missing "args" member counts as zero arguments.
        int given = args == null ? 0 : args.size();
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName)
                    || label != null && !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            // Counts the parameters JavaScript supplies; Promise and Callback are filled in here,
            // so (String, ReadableMap, Promise) needs 2 arguments.
            int fromJs = 0;
            for (Class<?> type : types) {
                if (type != Promise.class && type != Callback.class) {
                    fromJs++;
                }
            }
            // A varargs method also matches when the variable part is given fewer elements, even
            // none: (String, String...) needs at least 1 argument.
            if (fromJs != given && !(method.isVarArgs() && given >= fromJs - 1)) {
                continue;
            }
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = new RecordingPromise(label);
                } else if (types[i] == Callback.class) {
                    values[i] = callback(label);
                } else if (method.isVarArgs() && i == types.length - 1) {
                    Class<?> item = types[i].getComponentType();
                    // The rest array takes every remaining argument, for example 3 given with next
                    // at 1 gives 2 elements.
                    Object rest = Array.newInstance(item, given - next);
                    for (int k = 0; next < given; k++) {
                        Array.set(rest, k, convert(args.get(next++), item));
                    }
                    values[i] = rest;
                } else {
                    values[i] = convert(args.get(next++), types[i]);
                }
            }
            try {
                // Needed when a public method is declared in a class that is not public; otherwise
                // invoke throws IllegalAccessException.
                method.setAccessible(true);
                method.invoke(target, values);
            } catch (InvocationTargetException e) {
                // Unwraps the cause, so the module's own exception reaches run; an Error stays
                // wrapped.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            // "done" is recorded only for void methods without Promise or Callback parameters,
            // since those record their own result line.
            if (label != null && method.getReturnType() == void.class && fromJs == types.length) {
                record("call " + label + " done");
            }
            return;
        }
        throw new IllegalArgumentException("no method " + methodName + " taking " + given + " arguments on "
                + target.getClass().getName());
    }

    private Object convert(JsonElement json, Class<?> type) {
        if (json == null || json.isJsonNull()) {
            // JSON null becomes 0, 0.0 or false for primitive parameters, because a null cannot be
            // passed to them.
            return type.isPrimitive() ? convert(new JsonPrimitive(0), type) : null;
        }
        // A JavaOnlyMap serves all three types, since it is both readable and writable.
        if (type == ReadableMap.class || type == WritableMap.class || type == JavaOnlyMap.class) {
            return toMap(json.getAsJsonObject());
        } else if (type == ReadableArray.class || type == JavaOnlyArray.class) {
            return toArray(json.getAsJsonArray());
        } else if (type == Dynamic.class) {
            return new DynamicFromObject(toValue(json));
        } else if (type == String.class) {
            // A non-primitive argument is passed as its JSON text, so {"a":1} arrives as the
            // string {"a":1}.
            return json.isJsonPrimitive() ? json.getAsString() : json.toString();
        } else if (type == byte[].class) {
            return (json.isJsonPrimitive() ? json.getAsString() : json.toString()).getBytes(StandardCharsets.UTF_8);
        } else if (type == int.class || type == Integer.class) {
            return json.getAsInt();
        } else if (type == long.class || type == Long.class) {
            return json.getAsLong();
        } else if (type == double.class || type == Double.class) {
            return json.getAsDouble();
        } else if (type == float.class || type == Float.class) {
            return json.getAsFloat();
        } else if (type == boolean.class || type == Boolean.class) {
            return json.getAsBoolean();
        }
        // Object and any other type get the value as the bridge would give it, through toValue.
        return toValue(json);
    }

    /** JSON as the bridge hands it to Java: objects and arrays as Java-only maps, numbers as doubles. */
    private static Object toValue(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        } else if (json.isJsonObject()) {
            return toMap(json.getAsJsonObject());
        } else if (json.isJsonArray()) {
            return toArray(json.getAsJsonArray());
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            // Every number becomes a double, for example 3 becomes 3.0; plain prints it back as 3.
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }

    private static JavaOnlyMap toMap(JsonObject json) {
        JavaOnlyMap map = new BridgeMap();
        // A null object, such as a mount without "props", gives an empty map.
        if (json != null) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                Object value = toValue(entry.getValue());
                if (value == null) {
                    map.putNull(entry.getKey());
                } else if (value instanceof Boolean) {
                    map.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Double) {
                    map.putDouble(entry.getKey(), (Double) value);
                } else if (value instanceof String) {
                    map.putString(entry.getKey(), (String) value);
                } else if (value instanceof JavaOnlyMap) {
                    map.putMap(entry.getKey(), (JavaOnlyMap) value);
                } else {
                    map.putArray(entry.getKey(), (JavaOnlyArray) value);
                }
            }
        }
        return map;
    }

    private static JavaOnlyArray toArray(JsonArray json) {
        JavaOnlyArray array = new BridgeArray();
        if (json != null) {
            for (JsonElement element : json) {
                Object value = toValue(element);
                // Each element is pushed with the call that matches the kind of value toValue
                // made.
                if (value == null) {
                    array.pushNull();
                } else if (value instanceof Boolean) {
                    array.pushBoolean((Boolean) value);
                } else if (value instanceof Double) {
                    array.pushDouble((Double) value);
                } else if (value instanceof String) {
                    array.pushString((String) value);
                } else if (value instanceof JavaOnlyMap) {
                    array.pushMap((JavaOnlyMap) value);
                } else {
                    array.pushArray((JavaOnlyArray) value);
                }
            }
        }
        return array;
    }

    /** A Java-only map whose toHashMap() turns nested maps and arrays into plain ones, as React Native's own does. */
    private static final class BridgeMap extends JavaOnlyMap {
        @Override
        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> map = super.toHashMap();
            // Nested values are themselves BridgeMap or BridgeArray, so unwrapping one level here
            // converts them all the way down.
            map.replaceAll((key, value) -> unwrapped(value));
            return map;
        }
    }

    /** A Java-only array whose toArrayList() turns nested maps and arrays into plain ones, as React Native's own does. */
    private static final class BridgeArray extends JavaOnlyArray {
        @Override
        public ArrayList<Object> toArrayList() {
            ArrayList<Object> list = super.toArrayList();
            list.replaceAll(ExampleHost::unwrapped);
            return list;
        }
    }

    private static Object unwrapped(Object value) {
        // Converts only one level itself; deeper levels convert through the overrides above.
        return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap()
                : value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
    }

    /**
     * Lets the main looper run forward for the time asked, in small steps with a little real sleep so the
     * player's and the network's background threads progress; stops early once a line printed since holds
     * the text {@code until} (e.g. an event name).
     */
    private void waitFor(long ms, String until) throws Exception {
        // Only lines added during this wait can stop it, so an earlier line with the same text
        // does not end it at once.
        int seen = lines.size();
        // The wait rounds up to whole steps: 120 ms runs steps at 0, 50 and 100, which is 150 ms
        // of simulated time.
        for (long waited = 0; waited < ms; waited += STEP_MS) {
            idle(STEP_MS);
            // The real sleep gives background threads time to run while the simulated clock moves.
            Thread.sleep(5);
            if (until != null && printedSince(seen, until)) {
                break;
            }
        }
        // A final pass runs whatever the last step left due now.
        idle(0);
    }

    private synchronized boolean printedSince(int from, String text) {
        for (int i = from; i < lines.size(); i++) {
            // A substring match, so "onVideoEnded" also matches an event line that carries a tag
            // and data.
            if (lines.get(i).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void idle(long ms) throws ReflectiveOperationException {
        if (ms > 0) {
            // idleFor moves the simulated clock and runs every task and frame due within it;
            // idle() runs only what is due now, without moving the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Services are started before the drain, so events they emit during their start are
        // printed in the same step.
        startServices();
        drainEvents();
    }

    /** The system's part: services the app started get created and handed their intents. */
    @SuppressWarnings("unchecked")
    private void startServices() throws ReflectiveOperationException {
        Intent intent;
        // Polls the started-service queue until it is empty, which includes services started by an
        // earlier onStartCommand in this same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The service is built and created once per class; later starts of the same class
                // reuse it, so onCreate runs only once.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // Each start gets flags 0 and the next start id.
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        }
    }

    /** Moves the JavaScript module calls made so far into the output, in order. */
    private synchronized void drainEvents() {
        List<ReactTestHost.Event> events = host.getEvents();
        for (; eventsSeen < events.size(); eventsSeen++) {
            ReactTestHost.Event event = events.get(eventsSeen);
            StringBuilder line = new StringBuilder("event ").append(event.name);
            // A tag of -1 marks an event that belongs to no view.
            if (event.viewTag != -1) {
                line.append(" tag=").append(event.viewTag);
            }
            // Data equal to the event's name is left out instead of being printed twice.
            if (event.data != null && !event.data.equals(event.name)) {
                line.append(' ').append(json(event.data));
            }
            lines.add(line.toString());
        }
    }

    private synchronized void record(String line) {
        // Events raised before this result are printed before it, keeping the lines in the order
        // things happened.
        drainEvents();
        lines.add(line);
    }

    private String json(Object value) {
        return gson.toJson(plain(value));
    }

    /** Bridge values as JavaScript sees them: maps and arrays as plain collections, whole numbers without ".0". */
    private static Object plain(Object value) {
        // Unwraps bridge collections first, so readable maps and arrays print as JSON objects and
        // arrays.
        value = unwrapped(value);
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Map) {
            // A TreeMap sorts the keys, so printed objects have the same key order on every run.
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            // Whole numbers below 1e15 print without ".0": 3.0 becomes 3 and 2.5 stays 2.5, while
            // 1e16 keeps its double form.
            if (number == Math.rint(number) && Math.abs(number) < 1e15) {
                return (long) number;
            }
        }
        return value;
    }

    private Callback callback(String label) {
        // The varargs array prints as a JSON list, so invoke(null, "x") records [null,"x"].
        return args -> record("callback " + label + " " + json(args));
    }

    /** The Promise a module method gets: records what it is resolved or rejected with. */
    private final class RecordingPromise implements Promise {
        /**
         * Null for server calls, which then prints as "null" in the line.
         */
        private final String label;

        RecordingPromise(String label) {
            this.label = label;
        }

        @Override public void resolve(Object value) {
            record("resolve " + label + " " + json(value));
        }

        @Override public void reject(String code, String message) {
            reject(code, message, null, null);
        }

        @Override public void reject(String code, Throwable throwable) {
            reject(code, null, throwable, null);
        }

        @Override public void reject(String code, String message, Throwable throwable) {
            reject(code, message, throwable, null);
        }

        @Override public void reject(Throwable throwable) {
            reject(null, null, throwable, null);
        }

        @Override public void reject(Throwable throwable, WritableMap userInfo) {
            reject(null, null, throwable, userInfo);
        }

        @Override public void reject(String code, WritableMap userInfo) {
            reject(code, null, null, userInfo);
        }

        @Override public void reject(String code, Throwable throwable, WritableMap userInfo) {
            reject(code, null, throwable, userInfo);
        }

        @Override public void reject(String code, String message, WritableMap userInfo) {
            reject(code, message, null, userInfo);
        }

        @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            // Without a message, the throwable's message is used, and String.valueOf turns a null
            // message into "null".
            if (message == null && throwable != null) {
                message = String.valueOf(throwable.getMessage());
            }
            // Each reject overload lands here, so every rejection prints as "reject LABEL CODE
            // MESSAGE", with the user info as JSON when given; a missing code prints "null".
            record("reject " + label + " " + code + " " + message + (userInfo == null ? "" : " " + json(userInfo)));
        }

        @Override public void reject(String message) {
            reject(null, message, null, null);
        }
    }
}
