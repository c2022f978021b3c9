/*
 * Describes a player overlay through a top-level type, a button name and a list of components,
 * each with a name, type and initial props Bundle. A config is valid only when its type is side,
 * full or expanded and it has a non-empty list in which every component has a name and a side,
 * bottom or full type. getTvxConfig gives the initial props of the first component when the config
 * is valid and that component is named tvxray.
 */
package com.telrorix.video.dorisui.overlay.config;

import android.os.Bundle;

import java.util.List;

public class OverlayConfig {

    private final String type;
    private final String button;
    private final List<Component> components;

    /**
     * Types are matched case-sensitively with equals called on the constant, so a null type simply
     * matches nothing.
     */
    private static final String TYPE_SIDE = "side";
    private static final String TYPE_BOTTOM = "bottom";
    private static final String TYPE_FULL = "full";
    private static final String TYPE_EXPANDED = "expanded";

    public OverlayConfig(String overlayType, String button, List<Component> components) {
        this.type = overlayType;
        this.button = button;
        this.components = components;
    }

    public String getType() {
        return type;
    }

    public boolean isSide() {
        return TYPE_SIDE.equals(type);
    }

    public boolean isExpanded() {
        return TYPE_EXPANDED.equals(type);
    }

    public boolean isFull() {
        return TYPE_FULL.equals(type);
    }


    public String getButton() {
        return button;
    }

    public List<Component> getComponents() {
        return components;
    }

    public boolean isValid() {
        // For example, an expanded config with side and bottom components is valid. A config of
        // type bottom is invalid even if all of its components are valid, because bottom is not
        // checked here.
        if (isSide() || isFull() || isExpanded()) {
            return areComponentsValid();
        }
        return false;
    }

    private boolean areComponentsValid() {
        // A null or empty component list makes the whole config invalid.
        if (components != null && !components.isEmpty()) {
            for (Component component: components) {
                if (!component.isValid()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public Component getFirstComponent() {
        // This method does not check validity itself. getTvxConfig calls it only after isValid has
        // passed.
        if (components != null && components.size() > 0) {
            return components.get(0);
        }
        return null;
    }

    /**
     * Only the first component is examined. A list of [splash, tvxray] returns null, and a match
     * returns the component's own Bundle instance.
     */
    public static Bundle getTvxConfig(OverlayConfig config) {
        if (config == null || !config.isValid()) {
            return null;
        }
        Component component = config.getFirstComponent();
        if (component != null && "tvxray".equalsIgnoreCase(component.getName())) {
            if (component.getInitialProps() != null) {
                return component.getInitialProps();
            }
        }
        return null;
    }

    public static class Component {
        private final String name;
        private final String type;
        private final Bundle initialProps;

        public Component(String name, String type, Bundle initialProps) {
            this.name = name;
            this.type = type;
            this.initialProps = initialProps;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Bundle getInitialProps() {
            return initialProps;
        }

        public boolean isSide() {
            return TYPE_SIDE.equals(type);
        }

        public boolean isBottom() {
            return TYPE_BOTTOM.equals(type);
        }

        public boolean isFull() {
            return TYPE_FULL.equals(type);
        }

        public boolean isValid() {
            // Expanded is a valid config type but not a valid component type.
            return name != null && (isSide() || isBottom() || isFull());
        }
    }
}
