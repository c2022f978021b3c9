/*
 * Builds three sample overlay configs: a side overlay with one splash component, an expanded
 * overlay with side and bottom splash components, and a full overlay with one tvxray component.
 * Each one passes OverlayConfig.isValid.
 */
package com.telrorix.video.dorisui.overlay.config;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class OverlayConfigTestDataSource {

    public static OverlayConfig provideSideOverlayConfig() {
        Bundle bundle = new Bundle();
        bundle.putString("componentId", "12345");
        OverlayConfig.Component component = new OverlayConfig.Component("splash", "side", bundle);
        List<OverlayConfig.Component> components = new ArrayList<>();
        components.add(component);
        return new OverlayConfig("side", "ic_schedule", components);
    }

    public static OverlayConfig providerExpandedOverlayConfig() {
        Bundle bundle = new Bundle();
        bundle.putString("componentId", "12345");
        // Both components get the same Bundle instance, so changing one component's props also
        // changes the other's.
        OverlayConfig.Component componentSide = new OverlayConfig.Component("splash", "side", bundle);
        OverlayConfig.Component componentBottom = new OverlayConfig.Component("splash", "bottom", bundle);
        List<OverlayConfig.Component> components = new ArrayList<>();
        components.add(componentSide);
        components.add(componentBottom);
        return new OverlayConfig("expanded", "ic_schedule", components);
    }

    /**
     * This config matches both the tvxray branch of OverlayViewFactoryImpl.getFullView and
     * OverlayConfig.getTvxConfig, which returns this bundle.
     */
    public static OverlayConfig provideTvxOverlayConfig() {
        Bundle bundle = new Bundle();
        bundle.putString("matchDay", "27");
        bundle.putString("matchId", "200809");
        bundle.putString("takerId", "YOUR_TAKER_ID");
        bundle.putBoolean("isStaging", true);
        OverlayConfig.Component componentFull = new OverlayConfig.Component("tvxray", "full", bundle);
        List<OverlayConfig.Component> components = new ArrayList<>();
        components.add(componentFull);
        return new OverlayConfig("full", "ic_statistics", components);
    }
}
