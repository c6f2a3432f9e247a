package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ActivationConfigurationStorage;

import org.joda.time.DateTime;

/**
 * Keeps the license server configuration and the trial period of this machine among the IDE's properties.
 */
public class IdeLicenseStore implements ActivationConfigurationStorage, TrialStorage, LicenseSource {

  private static final String PREFIX = "JRebelAndroidPlugin.";

  private final PropertyStore store;

  public IdeLicenseStore(PropertyStore store) {
    this.store = store;
  }

  @Override
  public synchronized LicenseServerConf getConfiguration() {
    String url = store.getProperty(PREFIX + "LicenseServerUrl");
    if (url == null) {
      return LicenseServerConf.empty();
    }
    return LicenseServerConf.create(url, store.getProperty(PREFIX + "LicenseServerEmail"),
        Boolean.parseBoolean(store.getProperty(PREFIX + "UsingLicenseServer")));
  }

  @Override
  public synchronized void saveConfiguration(LicenseServerConf configuration) {
    store.setProperty(PREFIX + "LicenseServerUrl", configuration.getActivationUrl());
    store.setProperty(PREFIX + "LicenseServerEmail", configuration.getUserEmail());
    store.setProperty(PREFIX + "UsingLicenseServer", String.valueOf(configuration.isUsingLicenseServer()));
  }

  @Override
  public String getServerUrl() {
    return getConfiguration().getActivationUrl();
  }

  @Override
  public synchronized TrialRecord getRecord(int validDays) {
    String start = store.getProperty(PREFIX + "TrialStart");
    if (start == null) {
      DateTime now = DateTime.now().withTimeAtStartOfDay();
      TrialRecord record = new TrialRecord(now, now.plusDays(validDays), TrialRecord.DEFAULT_SETTINGS);
      saveRecord(record);
      return record;
    }
    return new TrialRecord(DateTime.parse(start), DateTime.parse(store.getProperty(PREFIX + "TrialEnd")), TrialRecord.DEFAULT_SETTINGS);
  }

  @Override
  public synchronized void saveRecord(TrialRecord record) {
    store.setProperty(PREFIX + "TrialStart", record.start.toString());
    store.setProperty(PREFIX + "TrialEnd", record.end.toString());
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
