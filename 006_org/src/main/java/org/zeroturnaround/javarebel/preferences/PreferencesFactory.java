package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** One file-backed preferences store (jrebel.prefs) per JRebel home folder. */
public class PreferencesFactory {
  private static final Map<File, Preferences> instances = new HashMap<File, Preferences>();

  public static synchronized Preferences getInstance(File preferredMetadataDir) {
    File dir = preferredMetadataDir.getAbsoluteFile();
    Preferences prefs = instances.get(dir);
    if (prefs == null) {
      prefs = new FileStorePreferences(dir);
      instances.put(dir, prefs);
    }
    return prefs;
  }
}
