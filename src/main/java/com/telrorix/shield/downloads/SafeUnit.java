/*
 * No-argument action, usable as a lambda, that may throw DiceShieldError.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.DiceShieldError;

@FunctionalInterface
interface SafeUnit {
    void action() throws DiceShieldError;
}
