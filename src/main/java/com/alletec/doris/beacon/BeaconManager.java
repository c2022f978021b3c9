package com.alletec.doris.beacon;

/**
 * Sends beacons for a playback. Unrecoverable errors are reported through
 * {@link ErrorCallback#onFatalError(BeaconError)}.
 */
public interface BeaconManager {

    public static class BeaconError extends Exception {
        public BeaconError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static interface ErrorCallback {
        void onFatalError(BeaconError error);
    }

    /**
     * Starts beaconing on the given content ID.
     *
     * @param contentId     the content ID that is being beaconed for
     * @param preview       whether the playback is a preview
     * @param errorCallback error handler
     */
    public void start(String contentId, boolean preview, ErrorCallback errorCallback);

    /**
     * @param positionMs the playback position, in milliseconds.
     */
    public void update(long positionMs);

    /**
     * Stops beaconing.
     */
    public void stop();

}
