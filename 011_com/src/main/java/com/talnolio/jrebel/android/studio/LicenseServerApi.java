package com.talnolio.jrebel.android.studio;

import com.zt.license.server.client.LicenseServerException;
import com.zt.license.server.client.http.LicenseServerHttpClient;

import java.security.SecureRandom;

/**
 * Leases from the license server over its HTTP API; a lease whose signature does not match is refused.
 */
class LicenseServerApi implements ActivationClient {

  private static final SecureRandom RANDOM = new SecureRandom();

  private final LicenseServerHttpClient httpClient;
  private final ClientConfig config;
  private final ClientInfo client;
  private final Matcher matcher;

  LicenseServerApi(LicenseServerHttpClient httpClient, ClientConfig config, ClientInfo client, Matcher matcher) {
    this.httpClient = httpClient;
    this.config = config;
    this.client = client;
    this.matcher = matcher;
  }

  @Override
  public Activation getActivation() throws LicenseServerException {
    String randomness = randomness();
    return verified(httpClient.acquireOnlineLease(randomness), randomness);
  }

  /** An offline lease for the given days. */
  @Override
  public Activation getActivationById(int days) throws LicenseServerException {
    String randomness = randomness();
    return verified(httpClient.acquireOfflineLease(true, days, randomness), randomness);
  }

  @Override
  public void releaseActivation(Long licenseCode) {
    httpClient.deleteOfflineLease(licenseCode);
  }

  private Activation verified(LeaseResponse response, String randomness) throws LicenseServerException {
    Activation activation = response.toActivation(randomness, client.getGuid());
    if (!matcher.matches(activation)) {
      throw new LicenseServerException("The lease of " + config.getProduct() + " is not signed by the license server");
    }
    return activation;
  }

  private static String randomness() {
    return Long.toHexString(RANDOM.nextLong());
  }
}
