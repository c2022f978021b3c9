/*
 * Test-only stand-in for Google Play services' side of com.google.android.gms.cast.framework.CastContext
 * (play-services-cast-framework 21.2.0): a Robolectric shadow. The real CastContext gets its cast state
 * from the Cast module of Google Play services, which the tests do not have. This one keeps the cast
 * state and its listeners as the module would: setUp() does what the app's
 * CastContext.getSharedInstance(Context) call does when Play services are there, setCastState() is
 * a change of state (devices found, connecting, connected), told to each listener.
 * Enable with @Config(shadows = ShadowCastContext.class, instrumentedPackages = "com.google.android.gms.cast.framework").
 */
package com.telrorix.testhost;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.CopyOnWriteArraySet;

@Implements(value = CastContext.class, isInAndroidSdk = false)
public class ShadowCastContext {

  private static CastContext sharedInstance;

  private final CopyOnWriteArraySet<CastStateListener> castStateListeners = new CopyOnWriteArraySet<>();
  private int castState = CastState.NO_DEVICES_AVAILABLE;

  /** The app set up Google Cast: from now on CastContext.getSharedInstance() is this context. */
  public static CastContext setUp() {
    sharedInstance = Shadow.newInstanceOf(CastContext.class);
    return sharedInstance;
  }

  @Implementation
  protected static CastContext getSharedInstance() {
    return sharedInstance;
  }

  @Implementation
  protected int getCastState() {
    return castState;
  }

  @Implementation
  protected void addCastStateListener(CastStateListener listener) {
    castStateListeners.add(listener);
  }

  @Implementation
  protected void removeCastStateListener(CastStateListener listener) {
    castStateListeners.remove(listener);
  }

  public void setCastState(int castState) {
    this.castState = castState;
    for (CastStateListener listener : castStateListeners) {
      listener.onCastStateChanged(castState);
    }
  }

  @Resetter
  public static void reset() {
    sharedInstance = null;
  }
}
