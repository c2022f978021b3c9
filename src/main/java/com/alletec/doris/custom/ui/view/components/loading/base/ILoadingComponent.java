/*
 * Empty Input and Output contracts for the loading component, which takes no commands and reports
 * no events.
 */
package com.alletec.doris.custom.ui.view.components.loading.base;

public interface ILoadingComponent {

    interface Output {}

    interface Input {}

}
