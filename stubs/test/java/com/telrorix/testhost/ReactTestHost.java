/*
 * Test-only stand-in for the host's part of React Native's bridge (react-android 0.74.7), for the
 * tests and the example: a CatalystInstance that runs no JavaScript and records every call made
 * to a JavaScript module (RCTEventEmitter.receiveEvent of view events,
 * DeviceEventManagerModule.RCTDeviceEventEmitter.emit of module events, ...), so modules, view
 * managers and their events run through React Native's real ReactContext classes.
 *
 * Use (Robolectric test):
 *
 *   @RunWith(RobolectricTestRunner.class)
 *   @Config(shadows = ShadowArguments.class)   // Arguments.createMap()/createArray() -> Java-only maps
 *   public class MyModuleTest {
 *     private final ReactTestHost host = new ReactTestHost();
 *
 *     @Test public void emitsEvent() {
 *       ReactApplicationContext context = host.createContext(ApplicationProvider.getApplicationContext());
 *       // hand `context` to the module, or `new ThemedReactContext(context, activity)` to a view manager
 *       ...
 *       shadowOf(Looper.getMainLooper()).idle();   // the UI, native-modules and JS queues all run on the main looper
 *       ReactTestHost.Event event = host.getEvents("downloadProgress").get(0);
 *       ReadableMap data = (ReadableMap) event.data;   // event.viewTag for view events
 *     }
 *   }
 */
package com.telrorix.testhost;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReactTestHost {

  /** One call made to a JavaScript module. */
  public static final class Event {
    /** The JavaScript module interface, e.g. RCTEventEmitter. */
    public final Class<? extends JavaScriptModule> module;
    /** The method called, e.g. "receiveEvent" or "emit". */
    public final String method;
    /** The event name: the first String argument. */
    @Nullable public final String name;
    /** The view tag of a view event (RCTEventEmitter.receiveEvent), else -1. */
    public final int viewTag;
    /** The payload: the last argument (a ReadableMap/ReadableArray, value or null). */
    @Nullable public final Object data;
    public final List<Object> args;

    Event(Class<? extends JavaScriptModule> module, String method, Object[] args) {
      this.module = module;
      this.method = method;
      this.args = args == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(args));
      String name = null;
      int viewTag = -1;
      for (Object arg : this.args) {
        if (name == null && arg instanceof String) {
          name = (String) arg;
        }
        if (name == null && viewTag == -1 && arg instanceof Integer) {
          viewTag = (Integer) arg;
        }
      }
      this.name = name;
      this.viewTag = viewTag;
      this.data = this.args.isEmpty() || this.args.size() == 1 && name != null
          ? null : this.args.get(this.args.size() - 1);
    }

    @Override
    public String toString() {
      return module.getSimpleName() + "." + method + args;
    }
  }

  private final List<Event> events = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, JavaScriptModule> modules = new ConcurrentHashMap<>();
  @Nullable private ReactQueueConfigurationImpl queueConfiguration;
  private volatile boolean destroyed;

  /** Creates a ReactApplicationContext bound to this host's CatalystInstance. */
  public ReactApplicationContext createContext(Context context) {
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    reactContext.initializeWithInstance(getCatalystInstance());
    return reactContext;
  }

  /** Every JavaScript module call so far, in order. */
  public List<Event> getEvents() {
    return new ArrayList<>(events);
  }

  /** The calls whose event name is the given one. */
  public List<Event> getEvents(String name) {
    List<Event> named = new ArrayList<>();
    for (Event event : events) {
      if (name.equals(event.name)) {
        named.add(event);
      }
    }
    return named;
  }

  public void clearEvents() {
    events.clear();
  }

  private CatalystInstance catalystInstance;

  /** The CatalystInstance: JavaScript modules record their calls; it has no native modules. */
  public synchronized CatalystInstance getCatalystInstance() {
    if (catalystInstance == null) {
      ReactQueueConfigurationSpec spec = ReactQueueConfigurationSpec.builder()
          .setJSQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
          .setNativeModulesQueueThreadSpec(MessageQueueThreadSpec.mainThreadSpec())
          .build();
      queueConfiguration = ReactQueueConfigurationImpl.create(spec, e -> {
        throw new RuntimeException(e);
      });
      catalystInstance = (CatalystInstance) Proxy.newProxyInstance(
          CatalystInstance.class.getClassLoader(), new Class<?>[] {CatalystInstance.class},
          this::invokeCatalystInstance);
    }
    return catalystInstance;
  }

  @SuppressWarnings("unchecked")
  private Object invokeCatalystInstance(Object proxy, Method method, Object[] args) {
    switch (method.getName()) {
      case "getReactQueueConfiguration":
        return queueConfiguration;
      case "getJSModule":
        return getJSModule((Class<? extends JavaScriptModule>) args[0]);
      case "getNativeModules":
        return Collections.emptyList();
      case "hasRunJSBundle":
        return true;
      case "isDestroyed":
        return destroyed;
      case "destroy":
        destroyed = true;
        return null;
      case "toString":
        return "ReactTestHost.CatalystInstance";
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      default:
        return defaultValue(method.getReturnType());
    }
  }

  private JavaScriptModule getJSModule(Class<? extends JavaScriptModule> moduleInterface) {
    return modules.computeIfAbsent(moduleInterface, c -> {
      InvocationHandler handler = (proxy, method, args) -> {
        if (method.getDeclaringClass() == Object.class) {
          switch (method.getName()) {
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            default:
              return moduleInterface.getSimpleName();
          }
        }
        events.add(new Event(moduleInterface, method.getName(), args));
        return defaultValue(method.getReturnType());
      };
      return (JavaScriptModule) Proxy.newProxyInstance(moduleInterface.getClassLoader(),
          new Class<?>[] {moduleInterface}, handler);
    });
  }

  @Nullable
  private static Object defaultValue(Class<?> type) {
    if (!type.isPrimitive() || type == void.class) {
      return null;
    } else if (type == boolean.class) {
      return false;
    } else if (type == char.class) {
      return (char) 0;
    } else if (type == byte.class) {
      return (byte) 0;
    } else if (type == short.class) {
      return (short) 0;
    } else if (type == int.class) {
      return 0;
    } else if (type == long.class) {
      return 0L;
    } else if (type == float.class) {
      return 0f;
    }
    return 0d;
  }
}
