package com.telrorix.video.beacon;

/**
 * A beacon failure found on this side (a key or token that is not stored), not answered by a server.
 */
public class BeaconException extends Exception {
    public BeaconException(String message) {
        super(message);
    }
}
