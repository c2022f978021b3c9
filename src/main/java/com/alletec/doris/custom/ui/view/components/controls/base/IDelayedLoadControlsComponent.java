/*
 * Declares an empty Input and an Output whose resume and restart callbacks do nothing by default.
 */
package com.alletec.doris.custom.ui.view.components.controls.base;

public interface IDelayedLoadControlsComponent {
    interface Input {
    }

    interface Output {

        default void onResume() {

        }

        default void onRestart() {

        }

    }
}
