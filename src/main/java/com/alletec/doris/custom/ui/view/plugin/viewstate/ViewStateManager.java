/*
 * Holds the player view's single State, moves it in mutate according to each StateChangingEvent,
 * and then notifies the StateListeners in the order they were added. Listeners normally hear only
 * real changes, but picture-in-picture, rotation and ad events always reach them. ViewTimerManager
 * listeners hear every event that is not returned early. Some events are ignored in blocking
 * states such as restart, preparing or error; mutate then returns before any listener is called.
 */
package com.alletec.doris.custom.ui.view.plugin.viewstate;

import androidx.media3.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for state changes of the player view.
 */
public class ViewStateManager {
    private static final String TAG = ViewStateManager.class.getName();

    /**
     * Listeners are never removed, and the same listener added twice is notified twice.
     */
    private List<StateListener> listeners;
    /**
     * Stays none until the first state-setting event arrives.
     */
    private State state = State.none;

    public ViewStateManager() {
        listeners = new ArrayList<>();
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    /**
     * @return current {@link State}
     */
    public State getCurrentState() {
        return state;
    }

    /**
     * This will mutate current {@link State} of the view depending on the {@link StateChangingEvent} that will occur.
     */
    public void mutate(StateChangingEvent event) {
        Log.d(TAG, "Mutate with event: " + event);
        // listeners are notified for these events even when the state stays the same
        boolean alwaysNotify = false;
        State oldState = state;
        // Events with no case of their own, such as showSkipMarker and hideSkipMarker, keep the
        // state and reach only timer listeners.
        switch (event) {
            case prepare:
                state = State.preparing;
                break;
            case tapOnControl:
                state = State.controls;
                break;
            case userInteractionBegan: {
                // Returning here skips notification entirely, including for timer listeners.
                if (state.isOneOf(State.delayedLoad, State.restart, State.preparing, State.error, State.externalLandscapeOverlay, State.externalOverlay)) {
                    return;
                } else if (state.isOneOf(State.controls, State.playlist)) {
                    state = State.uiHidden;
                } else {
                    state = State.controls;
                }
                break;
            }
            case userInteractionEnd:
                state = State.uiHidden;
                break;
            case fastSeekingStarted:
                state = State.fastSeeking;
                break;
            case seekingStarted:
                state = State.seeking;
                break;
            case fastSeekingEnded:
            case seekingEnded: {
                // During restart, the end of a seek does not bring controls back.
                if (state.isOneOf(State.restart)) {
                    return;
                } else {
                    state = State.controls;
                }
                break;
            }
            case hideUi:
                state = State.uiHidden;
                break;
            case settingsShown:
                state = State.uiHidden;
                break;
            case settingsDismissed:
                // Controls come back only if the settings left the UI hidden; any other state is
                // kept.
                if (state.isOneOf(State.uiHidden)) {
                    state = State.controls;
                }
                break;
            case restart:
                state = State.restart;
                break;
            case delayLoad:
                state = State.delayedLoad;
                break;
            case playlistDragged:
                if (state.isOneOf(State.delayedLoad, State.restart, State.preparing, State.error, State.externalLandscapeOverlay, State.externalOverlay)) {
                    return;
                } else {
                    state = State.playlist;
                }
                break;
            case playlistCollapsed: {
                if (state.isOneOf(State.restart)) {
                    return;
                } else if (state.isOneOf(State.playlist)) {
                    state = State.uiHidden;
                }
                break;
            }
            case enterPictureInPicture:
            case exitPictureInPicture:
                // The state is unchanged, but listeners are still told about the event.
                alwaysNotify = true;
                break;
            case error:
                state = State.error;
                break;
            case externalOverlayShown:
                state = State.externalOverlay;
                break;
            case externalLandscapeOverlayShown:
                state = State.externalLandscapeOverlay;
                break;
            case externalOverlayDismissed:
            case externalLandscapeOverlayDismissed:
                state = State.uiHidden;
                break;
            case rotation:
                // A rotation closes a landscape-only overlay by returning to uiHidden.
                if (state.isOneOf(State.externalLandscapeOverlay)) {
                    state = State.uiHidden;
                }
                alwaysNotify = true;
                break;
            case adStarted:
            case adEnded: {
                // restart survives the start and end of an ad; any other state becomes uiHidden.
                if (!state.isOneOf(State.restart)) {
                    state = State.uiHidden;
                }
                alwaysNotify = true;
                break;
            }
            default:
                break;
        }
        Log.d(TAG, "State: " + state);
        for (StateListener listener : listeners) {
            // Timer listeners get both callbacks even when the state repeats, so tapOnControl
            // while in controls restarts the hide countdown.
            if (listener instanceof ViewTimerManager) {
                listener.onStateChanged(state);
                listener.onStateChangingEvent(event);
            } else if (oldState != state || alwaysNotify) {
                listener.onStateChanged(state);
                listener.onStateChangingEvent(event);
            }
        }
    }

    /**
     * States of the player view.
     */
    public enum State {
        preparing,
        uiHidden,
        seeking,
        fastSeeking,
        controls,
        restart,
        delayedLoad,
        playlist,
        error,
        externalOverlay,
        externalLandscapeOverlay,
        showSkipMarker,
        hideSkipMarker,
        none;

        /**
         * With no arguments this returns false.
         */
        public boolean isOneOf(State... values) {
            for (State value : values) {
                if (this == value) return true;
            }
            return false;
        }

    }

    /**
     * Events that may cause change of {@link State} in {@link ViewStateManager}.
     */
    public enum StateChangingEvent {
        prepare,
        tapOnControl,
        userInteractionBegan,
        userInteractionEnd,
        settingsShown,
        settingsDismissed,
        fastSeekingStarted,
        fastSeekingEnded,
        seekingStarted,
        seekingEnded,
        hideUi,
        restart,
        delayLoad,
        playlistDragged,
        playlistCollapsed,
        enterPictureInPicture,
        exitPictureInPicture,
        externalLandscapeOverlayShown,
        externalLandscapeOverlayDismissed,
        externalOverlayShown,
        externalOverlayDismissed,
        adStarted,
        adEnded,
        rotation,
        error,
        showSkipMarker,
        hideSkipMarker
    }

    public interface StateListener {

        /**
         * Callback with the current state of the view.
         */
        default void onStateChanged(State state) { }

        /**
         * Callback for the state changing event of the view.
         */
        default void onStateChangingEvent(StateChangingEvent event) { }

    }

}
