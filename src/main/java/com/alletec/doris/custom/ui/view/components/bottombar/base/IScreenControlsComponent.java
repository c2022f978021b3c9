/*
 * Declares an empty input side and a full-screen output callback whose default does nothing.
 */
package com.alletec.doris.custom.ui.view.components.bottombar.base;

public interface IScreenControlsComponent {
    interface Input {
    }

    interface Output {
        default void onFullScreen() {

        }
    }
}
