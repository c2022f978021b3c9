/*
 * Exposes the player to React Native only as a view: it adds no native modules and one view
 * manager, built on the React application context the host passes in.
 */
package com.telrorix.video;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The player view's package: the React Native host creates {@link RNDorisPlayerViewManager} through it.
 */
public class RNDorisPlayerPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // Each call builds a new manager inside an immutable one-element list.
        return Collections.singletonList(new RNDorisPlayerViewManager(reactContext));
    }
}
