/*
 * Mutable holder for two view-state flags, picture-in-picture active and app backgrounded. Both
 * are false until set, and it has plain setters and getters with no synchronization.
 */
package com.telrorix.video.dorisui;

public class JsViewType {
    private boolean isPipActive;
    private boolean isAppBackgrounded;

    public void setPipActive(boolean isPipActive) {
        this.isPipActive = isPipActive;
    }

    public void setAppBackgrounded(boolean appBackgrounded) {
        isAppBackgrounded = appBackgrounded;
    }

    public boolean isPipActive() {
        return isPipActive;
    }

    public boolean isAppBackgrounded() {
        return isAppBackgrounded;
    }
}
