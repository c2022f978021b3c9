/*
 * Adapts an RNGoogleCastContext to the ViewChromecastManager interface that the player UI uses.
 * When the cast context is null, adding or removing listeners does nothing and the initial state
 * is NO_DEVICES_AVAILABLE, so the UI still works without cast support. The Android Context is used
 * only to check Google Play services availability before asking for the current cast state.
 */
package com.telrorix.video.dorisui.chromecast;

import android.content.Context;

import androidx.media3.common.util.Log;

import com.telrorix.connect.RNGoogleCastContext;
import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class ViewChromecastManagerImpl implements ViewChromecastManager {

    private final static String TAG = "ViewChromecastManager";

    private RNGoogleCastContext castContext;
    private Context context;

    public ViewChromecastManagerImpl(Context context, RNGoogleCastContext castContext) {
        this.castContext = castContext;
        this.context = context;
    }

    @Override
    public void addCastStateListener(CastStateListener listener) {
        if (castContext == null) {
            return;
        }
        castContext.addCastStateListener(listener);
    }

    @Override
    public void removeCastStateListener(CastStateListener listener) {
        if (castContext == null) {
            return;
        }
        castContext.removeCastStateListener(listener);
    }

    @Override
    public int getInitialCastState() {
        // The default is returned in three cases: the cast context is null, Play services is
        // anything other than SUCCESS, or the check or getCastState throws.
        int castState = CastState.NO_DEVICES_AVAILABLE;

        if (castContext == null) {
            return castState;
        }

        // Any exception is logged and swallowed so the caller gets the no-devices default instead
        // of a crash.
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                castState = castContext.getCastState();
            }
        } catch (Exception e) {
            Log.e(TAG, "Get initial cast state error", e);
        }

        return castState;
    }
}
