package com.telrorix.connect.utils;

import com.telrorix.connect.models.RNGoogleCastEventNames;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/** Sends the Cast helpers' events to JS as device events named by {@link RNGoogleCastEventNames}. */
public class EventEmitter {

  private final ReactContext reactContext;

  public EventEmitter(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  public void sendEvent(RNGoogleCastEventNames eventName, WritableMap params) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName.toString(), params);
  }
}
