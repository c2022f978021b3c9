/*
 * Test-only stand-in for the host's part of React Native's bridge: a Robolectric shadow of
 * com.facebook.react.bridge.Arguments. The real createMap()/createArray() build native maps that
 * load React Native's native library, which the JVM cannot; these build react-android's own
 * Java-only maps (JavaOnlyMap, JavaOnlyArray). Arguments' other helpers (fromBundle, fromList, ...)
 * call these two and so work too. On for every test through "shadows=com.telrorix.testhost.ShadowArguments"
 * in src/test/resources/robolectric.properties (or @Config(shadows = ShadowArguments.class)); see ReactTestHost.
 */
package com.telrorix.testhost;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {

  @Implementation
  protected static WritableMap createMap() {
    // Code casting this to WritableNativeMap fails, unlike with the real method.
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
