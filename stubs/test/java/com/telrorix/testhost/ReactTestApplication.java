/*
 * Test-only stand-in for the React Native host's Application (the app's MainApplication): a ReactApplication
 * whose ReactNativeHost hands out an instance manager holding the ReactContext a test or the example made
 * (see ReactTestHost). No JavaScript runs. Use with @Config(application = ReactTestApplication.class).
 */
package com.telrorix.testhost;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class ReactTestApplication extends Application implements ReactApplication {
    private final ReactInstanceManager instanceManager = createInstanceManager();

    private final ReactNativeHost host = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.emptyList();
        }

        @Override
        public ReactInstanceManager getReactInstanceManager() {
            return instanceManager;
        }
    };

    /**
     * An instance manager with no JavaScript behind it: made without its constructor (which would start React
     * Native's native side), with only the lock its getCurrentReactContext() takes.
     */
    private static ReactInstanceManager createInstanceManager() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            ReactInstanceManager manager = (ReactInstanceManager) unsafeClass
                    .getMethod("allocateInstance", Class.class).invoke(unsafe, ReactInstanceManager.class);
            ReflectionHelpers.setField(manager, "mReactContextLock", new Object());
            return manager;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The context that the host's instance manager answers with, as once the JavaScript bundle has loaded. */
    public void setCurrentReactContext(ReactContext context) {
        ReflectionHelpers.setField(instanceManager, "mCurrentReactContext", context);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }
}
