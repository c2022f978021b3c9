/*
 * Names four stored values: authToken, refresh, realm and apiKey.
 */
package com.telrorix.video.beacon.entity;

public enum StoreKeys {
    authToken,
    refresh,
    realm,
    apiKey
}
