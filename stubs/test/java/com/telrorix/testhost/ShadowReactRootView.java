/*
 * Test-only stand-in for the host's part of React Native's bridge: a Robolectric shadow of
 * com.facebook.react.ReactRootView's runApplication(). The real one hands the root's component name and
 * props to JavaScript (AppRegistry.runApplication) in a native map, which loads React Native's native
 * library, which the JVM cannot; this one hands them on in a Java-only map, so the bridge stand-in records
 * the call (the React content itself does not run). On for every test through robolectric.properties,
 * as ShadowArguments is.
 */
package com.telrorix.testhost;

import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = ReactRootView.class, isInAndroidSdk = false)
public class ShadowReactRootView extends ShadowViewGroup {

  @RealObject private ReactRootView root;

  @Implementation
  public void runApplication() {
    if (!root.hasActiveReactInstance() || !root.isViewAttachedToReactInstance()) {
      return;
    }
    ReactContext context = root.getCurrentReactContext();
    if (context == null) {
      return;
    }
    // Unlike ReactRootView, which first updates its layout specs once measured, this skips
    // straight to the call.
    WritableMap appParams = Arguments.createMap();
    appParams.putDouble("rootTag", root.getRootViewTag());
    Bundle appProperties = root.getAppProperties();
    if (appProperties != null) {
      appParams.putMap("initialProps", Arguments.fromBundle(appProperties));
    }
    context.getCatalystInstance().getJSModule(AppRegistry.class).runApplication(root.getJSModuleName(), appParams);
  }
}
