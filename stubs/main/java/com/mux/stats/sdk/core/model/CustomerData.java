/*
 * Stand-in for Mux Data's SDK (com.mux.stats.sdk, not served), written from its callers
 * com.alletec.doris.analytics.mux.MuxPlugin / MuxData and analytics.conviva.ConvivaPlugin.
 * It keeps what it is handed where a caller can read it and sends nothing.
 */
package com.mux.stats.sdk.core.model;

import androidx.annotation.Nullable;

/** All customer data of a Mux view. */
public class CustomerData {

  @Nullable private CustomerPlayerData customerPlayerData;
  @Nullable private CustomerVideoData customerVideoData;
  @Nullable private CustomerViewData customerViewData;
  @Nullable private CustomData customData;

  public CustomerData(@Nullable CustomerPlayerData customerPlayerData,
      @Nullable CustomerVideoData customerVideoData, @Nullable CustomerViewData customerViewData) {
    this.customerPlayerData = customerPlayerData;
    this.customerVideoData = customerVideoData;
    this.customerViewData = customerViewData;
  }

  @Nullable
  public CustomerPlayerData getCustomerPlayerData() {
    return customerPlayerData;
  }

  @Nullable
  public CustomerVideoData getCustomerVideoData() {
    return customerVideoData;
  }

  public void setCustomerVideoData(@Nullable CustomerVideoData customerVideoData) {
    this.customerVideoData = customerVideoData;
  }

  @Nullable
  public CustomerViewData getCustomerViewData() {
    return customerViewData;
  }

  @Nullable
  public CustomData getCustomData() {
    return customData;
  }

  public void setCustomData(@Nullable CustomData customData) {
    this.customData = customData;
  }
}
