/*
 * Describes a post of one provider type's parameters for a device. The constructor hands the base
 * URL and account to the superclass, and getParameters supplies the two trailing path segments.
 */
package com.syvotia.android.client.dent.api19;

import android.accounts.Account;

/**
 * Posts the statistics of one provider type on this device to
 * darcyUrl/providerparameters/<session token>/<provider type uuid>/<device uuid>.
 */
public class ProviderParameters extends DarcyHttpPostCaller {

  private String providerTypeUuid;
  private String deviceUuid;

  public ProviderParameters(String darcyUrl, Account account, String providerTypeUuid, String deviceUuid) {
    super(darcyUrl + "/providerparameters", account);
    this.providerTypeUuid = providerTypeUuid;
    this.deviceUuid = deviceUuid;
  }

  @Override
  protected String getParameters() {
    // Gives "<provider type uuid>/<device uuid>", e.g. "a/b" for the ids a and b.
    return providerTypeUuid + "/" + deviceUuid;
  }
}
