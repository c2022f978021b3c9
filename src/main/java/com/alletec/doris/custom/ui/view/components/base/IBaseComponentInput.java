package com.alletec.doris.custom.ui.view.components.base;

/**
 * Input shared by every component and by the proxies that wrap them.
 */
public interface IBaseComponentInput {

    void show();

    void hide();
}
