/*
 * Subclasses ThemedReactContext so views built on a themed base context still return the
 * ReactApplicationContext passed in.
 */
package com.telrorix.video;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

public class RNDiceAppContext extends ThemedReactContext {
    private ReactApplicationContext reactApplicationContext;

    public RNDiceAppContext(ReactApplicationContext reactApplicationContext, Context baseContext) {
        super(reactApplicationContext, baseContext);
        this.reactApplicationContext = reactApplicationContext;
    }

    /**
     * Returns the stored application context instead of relying on the superclass's lookup.
     */
    @Override
    public ReactApplicationContext getReactApplicationContext() {
        return this.reactApplicationContext;
    }
}
