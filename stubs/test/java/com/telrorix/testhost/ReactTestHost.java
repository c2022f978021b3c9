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
 *   // ShadowArguments (Arguments.createMap()/createArray() -> Java-only maps) is on for every test
 *   // through src/test/resources/robolectric.properties; else add @Config(shadows = ShadowArguments.class).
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
import android.content.res.AssetManager;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModule;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.internal.turbomodule.core.interfaces.TurboModuleRegistry;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.turbomodule.core.interfaces.NativeMethodCallInvokerHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
  @Nullable private CatalystInstance catalystInstance;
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
      catalystInstance = new HostCatalystInstance();
    }
    return catalystInstance;
  }

  /**
   * A CatalystInstance with no JavaScript: its JavaScript modules record their calls, it has no
   * native modules, and the UI, native-modules and JS queues all run on the main looper. (A class,
   * not a java.lang.reflect.Proxy: a proxy would load NativeArray and with it the native library.)
   */
  private final class HostCatalystInstance implements CatalystInstance {

    @Override public void runJSBundle() {}

    /**
     * Says the bundle has run although runJSBundle does nothing.
     */
    @Override public boolean hasRunJSBundle() {
      return true;
    }

    @Nullable @Override public String getSourceURL() {
      return null;
    }

    /**
     * Callbacks into JavaScript are dropped, not recorded as events.
     */
    @Override public void invokeCallback(int callbackID, NativeArrayInterface arguments) {}

    /**
     * Unlike calls through getJSModule, calls made by module and method name are dropped here and
     * never reach getEvents().
     */
    @Override public void callFunction(String module, String method, NativeArray arguments) {}

    @Override public void destroy() {
      // Only sets the flag: nothing is torn down, and getJSModule still records calls after it.
      destroyed = true;
    }

    @Override public boolean isDestroyed() {
      return destroyed;
    }

    @Override public void initialize() {}

    @Override public ReactQueueConfiguration getReactQueueConfiguration() {
      return queueConfiguration;
    }

    @SuppressWarnings("unchecked")
    @Override public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
      return (T) ReactTestHost.this.getJSModule(jsInterface);
    }

    @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
      return false;
    }

    @Nullable @Override public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
      return null;
    }

    @Nullable @Override public NativeModule getNativeModule(String moduleName) {
      return null;
    }

    @Nullable @Override public JSIModule getJSIModule(JSIModuleType moduleType) {
      return null;
    }

    @Override public Collection<NativeModule> getNativeModules() {
      return Collections.emptyList();
    }

    @Override public void extendNativeModules(NativeModuleRegistry modules) {}

    @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}

    @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}

    @Override public void registerSegment(int segmentId, String path) {}

    @Override public void setGlobalVariable(String propName, String jsonValue) {}

    @Nullable @Override public JavaScriptContextHolder getJavaScriptContextHolder() {
      return null;
    }

    @Nullable @Override public RuntimeExecutor getRuntimeExecutor() {
      return null;
    }

    @Nullable @Override public RuntimeScheduler getRuntimeScheduler() {
      return null;
    }

    @Override public <T extends JSIModule> void addJSIModules(List<JSIModuleSpec<T>> jsiModules) {}

    @Nullable @Override public CallInvokerHolder getJSCallInvokerHolder() {
      return null;
    }

    @Nullable @Override public NativeMethodCallInvokerHolder getNativeMethodCallInvokerHolder() {
      return null;
    }

    @Override public void setTurboModuleManager(JSIModule turboModuleManager) {}

    @Override public void setTurboModuleRegistry(TurboModuleRegistry turboModuleRegistry) {}

    @Override public void setFabricUIManager(UIManager fabricUIManager) {}

    @Nullable @Override public UIManager getFabricUIManager() {
      return null;
    }

    @Override public void handleMemoryPressure(int level) {}

    @Override public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {}

    @Override public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {}

    @Override public void loadSplitBundleFromFile(String fileName, String sourceURL) {}

    @Override public void setSourceURLs(String deviceURL, String remoteURL) {}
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
