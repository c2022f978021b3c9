/*
 * Supplies the player with overlay content views for its side, bottom and full slots, taken from
 * an OverlayConfig. Each getter returns null when the config is null or invalid. Otherwise it
 * scans the components in list order and builds a view for the first one of the matching type.
 * Side and bottom components become ReactOverlayView instances. A full slot yields a
 * TvxOverlayView only for a component named tvxray, compared case-insensitively, whose view comes
 * from the tvxManager.
 */
package com.telrorix.video.dorisui.overlay;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.telrorix.tvxray.TvxManager;
import com.telrorix.video.dorisui.overlay.config.OverlayConfig;
import com.telrorix.video.dorisui.overlay.tvxray.TvxOverlayView;
import com.alletec.doris.custom.ui.view.components.overlay.OverlayViewFactory;
import com.alletec.doris.custom.ui.view.overlay.base.IOverlayContentView;

public class OverlayViewFactoryImpl implements OverlayViewFactory {

    private final OverlayConfig config;
    private final Context context;
    private final TvxManager tvxManager;

    public OverlayViewFactoryImpl(Activity activity, OverlayConfig overlayComponentProvideConfig, TvxManager tvxManager) {
        config = overlayComponentProvideConfig;
        context = activity;
        this.tvxManager = tvxManager;
    }

    @Override
    public IOverlayContentView getSideView() {
        // The while loop always hits the break after one pass, so it acts as a guarded single
        // scan. If no component is side, the method returns null.
        while (config != null && config.isValid()) {
            for (OverlayConfig.Component component: config.getComponents()) {
                if (component.isSide()) {
                    return new ReactOverlayView(context, component);
                }
            }
            break;
        }
        return null;
    }

    @Override
    public IOverlayContentView getBottomView() {
        // Validity depends on the top-level type, which may be side, full or expanded but never
        // bottom. A bottom component is therefore only reachable inside, for example, an expanded
        // config with side and bottom components.
        while (config != null && config.isValid()) {
            for (OverlayConfig.Component component : config.getComponents()) {
                if (component.isBottom()) {
                    return new ReactOverlayView(context, component);
                }
            }
            break;
        }
        return null;
    }

    @Override
    public IOverlayContentView getFullView() {
        while (config != null && config.isValid()) {
            // Full components with any other name are skipped and the scan continues. If no tvxray
            // component is found, the method returns null.
            for (OverlayConfig.Component component : config.getComponents()) {
                if (component.isFull()) {
                    if ("tvxray".equalsIgnoreCase(component.getName())) {
                        // The tvxManager must be non-null whenever a valid full tvxray component
                        // exists, and each call creates a new view.
                        View tvxView = tvxManager.createView(context);
                        return new TvxOverlayView(context, tvxView);
                    }
                }
            }
            break;
        }
        return null;
    }
}
