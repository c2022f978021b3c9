/*
 * Contracts for a top bar: Input toggles the Chromecast button and shows its dialog, and Output
 * reports settings, Chromecast, external-overlay and share actions. Every method defaults to a
 * no-op.
 */
package com.alletec.doris.custom.ui.view.components.topbar.base;

import com.alletec.doris.custom.ui.chromecast.ChromecastRouteDialog;

public interface ITopBarComponent {

    interface Input {
        default void showChromecastButton(boolean show) {
        }

        default void showChromecastDialog(ChromecastRouteDialog chromecastDialog) {
        }
    }

    interface Output {
        default void onSettings() {
        }

        default void onChromecast() {
        }

        default void onExternalOverlay() {
        }

        default void onShare() {
        }
    }

}
