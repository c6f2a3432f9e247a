/*
 * Picks where preferences are stored, using one lazily created instance shared through the
 * synchronized getInstance. Each call to getPrefs checks whether the JRebel base folder allows
 * full read-write access. If it does, getPrefs returns the preferences store for the user home
 * directory. If not, it logs a warning and returns a single in-memory store.
 */
package org.zeroturnaround.jrebel.client.preferences;

import java.util.List;

import org.zeroturnaround.common.util.RebelBaseUtils;
import org.zeroturnaround.javarebel.preferences.InMemoryPreferences;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Preferences wrapper to handle read-only access to the JRebel base folder.
 */
public class PreferencesWrapper extends PreferenceAdapterFactory {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesWrapper.class);
  private static PreferencesWrapper instance;

  /**
   * Instance to use in case of read-only access.
   */
  private final Preferences noopPrefs = new InMemoryPreferences();

  /** Get PreferencesWrapper singleton instance. */
  public synchronized static PreferencesWrapper getInstance() {
    if (instance == null) {
      instance = new PreferencesWrapper();
    }
    return instance;
  }

  @Override
  public Preferences getPrefs () {

    // Checked on every call, not cached, so a change in the folder's permissions is picked up by
    // the next call.
    List<String> rwViolators = RebelBaseUtils.findRebelBaseReadWriteViolators();
    if (rwViolators.isEmpty()) {
      return PreferencesFactory.getInstance(JRebelConfiguration.getUserHomeDir());
    } else {
      log.warn("Detected not full read-write access to the JRebel base folder: {} - {}",
          JRebelConfiguration.getUserHomeDir(), rwViolators);
      // The same in-memory instance comes back on every call without full access, so values set
      // meanwhile are shared across those calls.
      return noopPrefs;
    }
  }
}
