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

import sun.misc.Unsafe;

public class ReactTestApplication extends Application implements ReactApplication {
    private final ReactInstanceManager instanceManager = newWithoutConstructor(ReactInstanceManager.class);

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

    /** The context that the host's instance manager answers with, as once the JavaScript bundle has loaded. */
    public void setCurrentReactContext(ReactContext context) {
        ReflectionHelpers.setField(instanceManager, "mReactContextLock", new Object());
        ReflectionHelpers.setField(instanceManager, "mCurrentReactContext", context);
    }

    /** ReactInstanceManager has no no-argument constructor and is not a class Robolectric instruments. */
    private static <T> T newWithoutConstructor(Class<T> type) {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return type.cast(((Unsafe) field.get(null)).allocateInstance(type));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }
}
