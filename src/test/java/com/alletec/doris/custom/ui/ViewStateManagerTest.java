/*
 * Feeds sequences of events into a ViewStateManager and checks the state that results, covering
 * user taps, seeking, playlist drags, settings and rotation. JUnit makes a new instance for each
 * test, so each test starts from a fresh manager. Assertions within one test run in sequence on
 * the same manager, so each begins from the state the previous one left. The rotation test also
 * registers a listener to record which transitions are announced.
 */
package com.alletec.doris.custom.ui;

import static org.junit.Assert.assertEquals;

import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager.State;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager.StateChangingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The UI state machine the appearance, timer and gesture plugins follow. */
@RunWith(RobolectricTestRunner.class)
public class ViewStateManagerTest {

    private final ViewStateManager manager = new ViewStateManager();
    /**
     * Filled only by the listener that the rotation test adds.
     */
    private final List<State> notified = new ArrayList<>();

    /**
     * Applies the events in order and returns the state after the last one. It never resets the
     * manager.
     */
    private State after(StateChangingEvent... events) {
        for (StateChangingEvent event : events) {
            manager.mutate(event);
        }
        return manager.getCurrentState();
    }

    @Test
    public void userInteractionTogglesTheControlsButNotOverlaysOfItsOwn() {
        assertEquals(State.controls, after(StateChangingEvent.userInteractionEnd, StateChangingEvent.userInteractionBegan));
        // Starting from the controls left by the assertion above, another interaction hides the
        // UI.
        assertEquals(State.uiHidden, after(StateChangingEvent.userInteractionBegan));
        // The error, restart and preparing states each stay in place against the event that
        // follows them in these three assertions.
        assertEquals(State.error, after(StateChangingEvent.error, StateChangingEvent.userInteractionBegan));
        assertEquals(State.restart, after(StateChangingEvent.restart, StateChangingEvent.userInteractionBegan));
        assertEquals(State.preparing, after(StateChangingEvent.prepare, StateChangingEvent.playlistDragged));
    }

    @Test
    public void seekingAndPlaylistEndsKeepTheEndScreen() {
        assertEquals(State.controls, after(StateChangingEvent.seekingStarted, StateChangingEvent.seekingEnded));
        // None of fast-seek end, playlist collapse or ad start moves the end screen away.
        assertEquals(State.restart, after(StateChangingEvent.restart, StateChangingEvent.fastSeekingEnded,
                StateChangingEvent.playlistCollapsed, StateChangingEvent.adStarted));
        // Starts from the restart state left by the previous assertion and ends hidden.
        assertEquals(State.uiHidden, after(StateChangingEvent.tapOnControl, StateChangingEvent.playlistDragged,
                StateChangingEvent.playlistCollapsed));
    }

    @Test
    public void settingsDismissalOnlyBringsBackControlsItHid() {
        assertEquals(State.controls, after(StateChangingEvent.settingsShown, StateChangingEvent.settingsDismissed));
        // Dismissing settings after an error leaves the error shown.
        assertEquals(State.error, after(StateChangingEvent.error, StateChangingEvent.settingsDismissed));
    }

    @Test
    public void rotationLeavesTheLandscapeOverlayAndAlwaysNotifies() {
        manager.addStateListener(new ViewStateManager.StateListener() {
            @Override
            public void onStateChanged(State state) {
                notified.add(state);
            }
        });
        assertEquals(State.uiHidden, after(StateChangingEvent.externalLandscapeOverlayShown, StateChangingEvent.rotation));
        assertEquals(State.uiHidden, after(StateChangingEvent.rotation, StateChangingEvent.hideUi));
        // overlay shown, rotation out of it, rotation again; the same state without rotation is not told again
        assertEquals(List.of(State.externalLandscapeOverlay, State.uiHidden, State.uiHidden), notified);
    }
}
