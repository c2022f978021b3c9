/*
 * Tells when the whole app goes to the background and comes back by counting activity starts and
 * stops. When the stop count catches up with the start count, no activity is visible and the
 * background flag is set. The next resume with more starts than stops clears the flag and calls
 * the listener once with that activity. Events arrive only after the object is registered as the
 * Application's lifecycle callbacks.
 */
package com.telrorix.shield.downloads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

class AppForegroundHelper implements Application.ActivityLifecycleCallbacks {

    interface ForegroundStateChangedListener {
        void onAppBackFromBackground(Context context);
    }

    private final ForegroundStateChangedListener listener;
    private int started;
    private int stopped;
    private boolean wasInBackground;

    AppForegroundHelper(ForegroundStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Example: a start then a stop gives counts of 1 and 1; coming back gives 2 and 1, so this
        // resume fires.
        if (wasInBackground && started > stopped) {
            wasInBackground = false;
            listener.onAppBackFromBackground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
        if (started == stopped) {
            wasInBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
