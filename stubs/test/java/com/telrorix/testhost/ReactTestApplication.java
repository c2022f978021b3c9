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
import java.util.HashSet;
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
     * Native's native side), with the lock its getCurrentReactContext() takes and the set of root views (React
     * overlays) attachRootView() keeps. Those wait as while the JavaScript side is still being created (a thread
     * that never runs): their React content cannot run here, so none is started on a UI manager.
     */
    private static ReactInstanceManager createInstanceManager() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            // No constructor runs, so every field not set below stays null, zero or false.
            ReactInstanceManager manager = (ReactInstanceManager) unsafeClass
                    .getMethod("allocateInstance", Class.class).invoke(unsafe, ReactInstanceManager.class);
            ReflectionHelpers.setField(manager, "mReactContextLock", new Object());
            ReflectionHelpers.setField(manager, "mAttachedReactRoots", Collections.synchronizedSet(new HashSet<>()));
            ReflectionHelpers.setField(manager, "mCreateReactContextThread", new Thread());
            return manager;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The context that the host's instance manager answers with, as once the JavaScript bundle has loaded; from
     * then on it reports that it has started (so root views do not ask it to create a context).
     */
    public void setCurrentReactContext(ReactContext context) {
        ReflectionHelpers.setField(instanceManager, "mCurrentReactContext", context);
        ReflectionHelpers.setField(instanceManager, "mHasStartedCreatingInitialContext", true);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }
}
