/*
 * Supplies the client's preferences store, backed by PreferencesFactory on the user home
 * directory. Whenever RebelBaseUtils reports read-write violations in the JRebel base folder, it
 * hands out a separate InMemoryPreferences instead. A lazily created shared instance is reached
 * through getInstance.
 */
package org.zeroturnaround.jrebel.client.preferences;

import java.util.List;

import org.zeroturnaround.common.util.RebelBaseUtils;
import org.zeroturnaround.javarebel.preferences.InMemoryPreferences;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class PreferencesWrapper extends PreferenceAdapterFactory {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PreferencesWrapper.class);

  private static PreferencesWrapper instance;
  private final Preferences prefs;
  /**
   * Fallback store built once in the constructor and returned while the access check fails; both
   * stores live as long as this object.
   */
  private final Preferences noopPrefs;

  public static synchronized PreferencesWrapper getInstance() {
    if (instance == null) {
      instance = new PreferencesWrapper();
    }
    return instance;
  }

  public PreferencesWrapper() {
    prefs = PreferencesFactory.getInstance(JRebelCommon.getUserHomeDir());
    noopPrefs = createNoopPrefs();
  }

  @Override
  public Preferences getPrefs() {
    // The check runs on every call, not once, so each call picks the file-backed store again as
    // soon as the violator list is empty.
    List<String> rwViolators = RebelBaseUtils.findRebelBaseReadWriteViolators();
    if (rwViolators.isEmpty()) {
      return prefs;
    } else {
      log.warn("Detected not full read-write access to the JRebel base folder: {} - {}", JRebelCommon.getUserHomeDir(), rwViolators);
      return noopPrefs;
    }
  }

  private Preferences createNoopPrefs() {
    return new InMemoryPreferences();
  }
}
