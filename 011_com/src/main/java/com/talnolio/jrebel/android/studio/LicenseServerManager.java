package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ActivationConfigurationStorage;
import com.zt.license.server.client.LicenseServerException;

import java.io.IOException;

/**
 * Uses the license server: leases (online, or offline for some days), keeps the lease and the server's configuration,
 * and selects the lease's license.
 */
public class LicenseServerManager {

  private final ActivationConfigurationStorage configuration;
  private final ActivationStorage leases;
  private final LicenseHolder licenseHolder;

  public LicenseServerManager(ActivationConfigurationStorage configuration, ActivationStorage leases, LicenseHolder licenseHolder) {
    this.configuration = configuration;
    this.leases = leases;
    this.licenseHolder = licenseHolder;
  }

  public static ActivationClient createClient(LicenseServerConf conf, ClientInfo client, ClientConfig config) {
    return ActivationClientFactory.create(config, client, ActivationUrl.parse(conf.getActivationUrl()));
  }

  /** Takes a lease (an offline one for offlineDays, unless null), retrying a failed connection. */
  public void activate(LicenseServerConf conf, ActivationClient client, int maxRetries, Integer offlineDays)
      throws IOException, LicenseServerException {
    Activation activation = null;
    for (int attempt = 0; activation == null; attempt++) {
      try {
        activation = offlineDays == null ? client.getActivation() : client.getActivationById(offlineDays);
      } catch (IOException e) {
        if (attempt >= maxRetries) {
          throw e;
        }
      }
    }
    leases.setActivation(activation);
    configuration.saveConfiguration(LicenseServerConf.create(conf.getActivationUrl(), conf.getUserEmail(), true));
    licenseHolder.setLicense(new LeaseLicenseWrapper(conf.getUserEmail(), activation));
  }

  public void activateOnline(LicenseServerConf conf, ActivationClient client, int maxRetries) throws IOException, LicenseServerException {
    activate(conf, client, maxRetries, null);
  }

  /** Returns an offline lease that is held, then leases anew. */
  public void reactivate(LicenseServerConf conf, ActivationClient client, int maxRetries) throws IOException, LicenseServerException {
    Activation held = leases.getActivation();
    if (held != null && held.isOffline()) {
      client.releaseActivation(held.getId());
    }
    activateOnline(conf, client, maxRetries);
  }

  public void disableLicenseServer() throws IOException {
    LicenseServerConf conf = configuration.getConfiguration();
    configuration.saveConfiguration(LicenseServerConf.create(conf.getActivationUrl(), conf.getUserEmail(), false));
  }

  public LicenseServerConf getConfiguration() {
    return configuration.getConfiguration();
  }
}
