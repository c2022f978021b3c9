/*
 * Functional callback that acts on one AssetData and may throw the checked DiceShieldError.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;

@FunctionalInterface
interface AssetUnit {
    void action(AssetData ad) throws DiceShieldError;
}
