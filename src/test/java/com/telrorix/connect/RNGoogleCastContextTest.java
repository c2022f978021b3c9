/*
 * Checks that the cast state held by RNGoogleCastContext reaches Cast button listeners registered
 * through ViewChromecastManagerImpl. The test first builds a manager with no context, then
 * installs the ShadowCastContext and pushes state changes through it. Listeners on both managers
 * share one recording list, so the assertion shows which manager delivered which states.
 */
package com.telrorix.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.cast.framework.CastState;
import com.telrorix.testhost.ShadowCastContext;
import com.telrorix.video.dorisui.chromecast.ViewChromecastManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/** The cast state reaches the player's Cast button through ViewChromecastManagerImpl. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCastContext.class, instrumentedPackages = "com.google.android.gms.cast.framework")
public class RNGoogleCastContextTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Integer> buttonStates = new ArrayList<>();

  @Test
  public void castStateChangesReachTheCastButton() {
    // before the app has set up Cast (or without Play services) there is no context and no button
    assertNull(RNGoogleCastContext.getInstance());
    // With a null context the manager still accepts a listener and reports NO_DEVICES_AVAILABLE as
    // its initial state.
    ViewChromecastManagerImpl withoutCast = new ViewChromecastManagerImpl(context, RNGoogleCastContext.getInstance());
    withoutCast.addCastStateListener(buttonStates::add);
    assertEquals(CastState.NO_DEVICES_AVAILABLE, withoutCast.getInitialCastState());

    // Shadow.extract returns the shadow behind the set-up cast context, which lets the test push
    // cast states as Play services would.
    ShadowCastContext playServices = Shadow.extract(ShadowCastContext.setUp());
    playServices.setCastState(CastState.NOT_CONNECTED);

    RNGoogleCastContext castContext = RNGoogleCastContext.getInstance();
    assertEquals(CastState.NOT_CONNECTED, castContext.getCastState());
    ViewChromecastManagerImpl manager = new ViewChromecastManagerImpl(context, castContext);
    manager.addCastStateListener(buttonStates::add);

    playServices.setCastState(CastState.CONNECTING);
    playServices.setCastState(CastState.CONNECTED);
    // NOT_CONNECTED was set before the listener was added, so it is not recorded, and the manager
    // built without a context adds nothing to the shared list.
    assertEquals(List.of(CastState.CONNECTING, CastState.CONNECTED), buttonStates);
    assertEquals(CastState.CONNECTED, castContext.getCastState());
    // Google Play services are not installed on this device: the button starts hidden
    assertEquals(CastState.NO_DEVICES_AVAILABLE, manager.getInitialCastState());
  }
}
