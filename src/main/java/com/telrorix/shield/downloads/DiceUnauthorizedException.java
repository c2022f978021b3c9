/*
 * A message-only IOException subtype, so callers can catch it on its own.
 */
package com.telrorix.shield.downloads;

import java.io.IOException;

class DiceUnauthorizedException extends IOException {
    DiceUnauthorizedException(String message) {
        super(message);
    }
}
