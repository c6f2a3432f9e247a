package com.talnolio.jrebel.android.studio;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The license server's answer to a lease request.
 */
public class LeaseResponse {
  public Long id;
  public String serverRandomness;
  public boolean offline;
  public Long validFrom;
  public Long validUntil;
  public String signature;
  public String company;
  public String orderId;
  public List<String> zeroIds;

  Activation toActivation(String clientRandomness, String guid) {
    return Activation.builder().id(id).serverRandomness(serverRandomness).clientRandomness(clientRandomness).guid(guid)
        .offline(offline).validFrom(validFrom == null ? null : new DateTime(validFrom))
        .validUntil(validUntil == null ? null : new DateTime(validUntil)).signature(signature).company(company)
        .orderId(orderId).zeroIds(zeroIds).build();
  }
}
