/*
 * Three quality levels, declared from LOW to HIGH.
 */
package com.telrorix.shield.downloads;

public enum VideoQuality {
    LOW,
    MEDIUM,
    HIGH
}
