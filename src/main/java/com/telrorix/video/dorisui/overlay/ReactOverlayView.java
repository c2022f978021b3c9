/*
 * A React Native root view used as overlay content, which runs the JS component named in its
 * component config. Attaching to a window starts that component on the application's shared
 * ReactInstanceManager, and detaching unmounts it. onShow pushes the component's initial props.
 * onHide replaces them with a bundle that keeps only componentId. A null config turns start, show
 * and hide into no-ops, although detaching still calls unmount.
 */
package com.telrorix.video.dorisui.overlay;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

public class ReactOverlayView extends ReactRootView implements IOverlayContentView {

    public static final String TYPE = "ReactOverlayView";

    private final ReactInstanceManager reactInstanceManager;
    private final OverlayConfig.Component componentConfig;

    public ReactOverlayView(Context context, OverlayConfig.Component componentConfig) {
        super(context);
        this.componentConfig = componentConfig;
        // The application context must implement ReactApplication, otherwise this cast throws
        // ClassCastException during construction.
        reactInstanceManager = ((ReactApplication) context.getApplicationContext()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (componentConfig == null) return;
        String componentName = componentConfig.getName();
        // Starts with null props, so the component gets its configured props only when onShow
        // runs.
        startReactApplication(reactInstanceManager, componentName, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unmountReactApplication();
    }

    @Override
    public void onShow() {
        if (componentConfig == null) return;
        setAppProperties(componentConfig.getInitialProps());
    }

    @Override
    public void onHide() {
        if (componentConfig == null) return;
        Bundle initProps = componentConfig.getInitialProps();
        // For initial props {componentId: "12345", other keys}, the reset bundle is {componentId:
        // "12345"} and all other keys are dropped. With null initial props it is an empty bundle.
        Bundle resetProps = new Bundle();
        if (initProps != null) {
            resetProps.putString("componentId", initProps.getString("componentId"));
        }
        setAppProperties(resetProps);
    }

    @Override
    public View getAsView() {
        return this;
    }
}
