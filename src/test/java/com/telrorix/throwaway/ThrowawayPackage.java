package com.telrorix.throwaway;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.*;

public class ThrowawayPackage implements ReactPackage {
  public List<NativeModule> createNativeModules(ReactApplicationContext c) {
    return Collections.singletonList(new ReactContextBaseJavaModule(c) {
      public String getName() { return "Throw"; }
      @ReactMethod public void echo(String s, double n, ReadableMap m, Promise p) {
        WritableMap out = Arguments.createMap(); out.putString("s", s); out.putDouble("n", n); out.putMap("m", Arguments.fromBundle(Arguments.toBundle(m)));
        new Handler(Looper.getMainLooper()).postDelayed(() -> getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("later", s), 500);
        p.resolve(out);
      }
      @ReactMethod public void fail(Promise p) { p.reject("E_X", "nope"); }
      @ReactMethod public void plain(ReadableArray a) { }
    });
  }
  public List<ViewManager> createViewManagers(ReactApplicationContext c) {
    return Collections.singletonList(new TV());
  }
  public static class TV extends SimpleViewManager<View> {
      public String getName() { return "ThrowView"; }
      protected View createViewInstance(ThemedReactContext ctx) { return new View(ctx); }
      @ReactProp(name = "color") public void setColor(View v, String color) {
        WritableMap e = Arguments.createMap(); e.putString("color", color);
        ((ReactContext) v.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(v.getId(), "onColor", e);
      }
      public Map<String, Integer> getCommandsMap() { return Collections.singletonMap("flash", 1); }
      public void receiveCommand(View v, int id, ReadableArray args) {
        ((ReactContext) v.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(v.getId(), "onFlash", JavaOnlyMap.of("args", args));
      }
  }
}
