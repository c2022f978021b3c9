/*
 * Sends a string payload to the React Native JavaScript side as a named device event. The payload
 * is wrapped as the single element of an array.
 */
package com.telrorix.shield.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventEmitter {
    public void dispatch(ReactContext reactContext, String eventName, String payload) {
        WritableArray array = Arguments.createArray();
        // JavaScript listeners receive an array holding this one string, not the bare string.
        array.pushString(payload);
        sendEvent(reactContext, eventName, array);
    }

    private void sendEvent(ReactContext reactContext, String eventName, WritableArray params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
