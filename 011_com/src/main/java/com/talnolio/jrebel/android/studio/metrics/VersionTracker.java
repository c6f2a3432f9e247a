/*
 * Persists two plugin versions in a property store: the current one and the first one ever seen,
 * each stored as a version string plus a timestamp under keys built by VersionSlot. A read returns
 * null unless both properties of the slot are present. saveVersion fills the first-installed slot
 * only once, taking the previously current version if there was one.
 */
package com.talnolio.jrebel.android.studio.metrics;

import com.talnolio.jrebel.android.studio.PropertyStore;
import com.zt.jrebel.android.version.JRebelVersion;

public class VersionTracker {

  private final PropertyStore store;

  public VersionTracker(PropertyStore store) {
    this.store = store;
  }

  public JRebelVersion getCurrentVersion() {
    return readVersion(VersionSlot.CURRENT, store);
  }

  public JRebelVersion getFirstInstalledVersion() {
    return readVersion(VersionSlot.FIRST_INSTALLED, store);
  }

  /**
   * Example: the store holds current 1.0 and no first-installed entry. Saving 1.1 writes
   * first-installed 1.0 and current 1.1. With an empty store, saving 1.1 writes 1.1 into both
   * slots.
   */
  public void saveVersion(JRebelVersion version) {
    JRebelVersion savedVersion = readVersion(VersionSlot.CURRENT, store);

    JRebelVersion firstInstalled = readVersion(VersionSlot.FIRST_INSTALLED, store);
    if (firstInstalled == null) {
      writeVersion(VersionSlot.FIRST_INSTALLED, store, (savedVersion == null) ? version : savedVersion);
    }

    if (!version.equals(savedVersion)) {
      writeVersion(VersionSlot.CURRENT, store, version);
    }
  }

  enum VersionSlot {
    CURRENT(""), FIRST_INSTALLED("First");

    private final String versionKey;
    private final String timestampKey;

    /**
     * CURRENT adds no prefix, giving the bare Version and Timestamp keys; FIRST_INSTALLED inserts
     * First before them.
     */
    VersionSlot(String prefix) {
      this.versionKey = "JRebelAndroidPlugin." + prefix + "Version";
      this.timestampKey = "JRebelAndroidPlugin." + prefix + "Timestamp";
    }
  }

  private static JRebelVersion readVersion(VersionSlot slot, PropertyStore store) {
    String version = store.getProperty(slot.versionKey);
    String timestamp = store.getProperty(slot.timestampKey);
    if (version != null && timestamp != null) {
      return new JRebelVersion(version, timestamp);
    }
    return null;
  }

  private static void writeVersion(VersionSlot slot, PropertyStore store, JRebelVersion version) {
    store.setProperty(slot.versionKey, version.getVersion());
    store.setProperty(slot.timestampKey, version.getTimestamp());
  }
}
