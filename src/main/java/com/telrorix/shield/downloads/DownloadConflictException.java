/*
 * Another message-only IOException subtype that callers can catch separately.
 */
package com.telrorix.shield.downloads;

import java.io.IOException;

class DownloadConflictException extends IOException {
    DownloadConflictException(String message) {
        super(message);
    }
}
