/*
 * Stores preferences as byte arrays, through a FileStore, in a file named jrebel.prefs inside the
 * given directory, and offers string and byte access over it. When that file is absent or empty,
 * the constructor first copies the entries of a user-root java.util.prefs node into the store
 * within one store transaction. String values are UTF-8 encoded on write and decoded on read, and
 * null values pass through as null. clear empties both the file store and the old java.util.prefs
 * node.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class PreferencesBridge implements Preferences {
  public static final String JREBEL_PREFERENCES_NODE = "/jrebel";
  public static final String PREF_KEY_AUTHENTICATION_TOKEN = "jr_authentication_token";
  public static final String PREF_KEY_LEASE_SERVER_SIGNATURE = "lease_signature";
  public static final String PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE = "jr_subscription_token_signature";
  public static final String PREF_KEY_INSTALLATION_GUID = "jr_installation_guid";

  /**
   * The access context is captured when the class initializes, and exists and length run their
   * file checks under it whenever a SecurityManager is installed.
   */
  private static final AccessControlContext acc = AccessController.getContext();
  private static final Logger log = LoggerFactory.getLogger("Preferences");

  private final FileStore store;

  public PreferencesBridge(File preferredMetadataDir) {
    File storeFile = new File(preferredMetadataDir + File.separator + "jrebel.prefs");
    store = new FileStore(storeFile);

    // Migration runs only when there is no file or it has zero bytes, so a store that already
    // holds data is never overwritten by the old preferences.
    if (!exists(storeFile, acc) || length(storeFile, acc) == 0) {
      log.info("Migrating preferences...");
      try {
        final java.util.prefs.Preferences prefs;
        try {
          prefs = java.util.prefs.Preferences.userRoot().node(JREBEL_PREFERENCES_NODE);
        } catch (Exception e) {
          log.error("Migration failed!", e);
          // If the old node cannot be opened, the store is left untouched and construction still
          // completes.
          return;
        }

        PreferencesOperation migrate = new PreferencesOperation() {
          public void execute(Map<String, byte[]> currentMap) {
            try {
              for (String key : prefs.keys()) {
                // The three token and signature keys are read as byte arrays, with an empty array
                // as the default. Every other key is read as a string and passed through toArr.
                if (Arrays.asList(
                  PREF_KEY_AUTHENTICATION_TOKEN,
                  PREF_KEY_LEASE_SERVER_SIGNATURE,
                  PREF_KEY_SUBSCRIPTION_TOKEN_SIGNATURE
                ).contains(key)) {
                  currentMap.put(key, prefs.getByteArray(key, new byte[] {}));
                } else {
                  currentMap.put(key, toArr(prefs.get(key, null)));
                }
              }
              // The loop above has already copied the installation GUID, and this call removes it
              // from the old node only.
              prefs.remove(PREF_KEY_INSTALLATION_GUID);
            } catch (Exception e) {
              log.error("Migration failed!", e);
            }
            log.info("Preferences migration successful!");
          }
        };
        store.runTransaction(migrate);
      } catch (Exception e) {
        log.error("Migration failed!", e);
      }
    }

  }

  public void put(String key, String value) {
    try {
      // A null value is forwarded as null rather than encoded.
      putBytes(key, value != null ? value.getBytes("UTF-8") : null);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public void putBytes(String key, byte[] value) {
    store.put(key, value);
  }

  public void remove(String key) {
    store.remove(key);
  }

  public String get(String key) {
    try {
      byte[] bytes = getBytes(key);
      return bytes != null ? new String(bytes, "UTF-8") : null;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public String get(String key, String defaultValue) {
    String value = get(key);
    return value == null ? defaultValue : value;
  }

  public byte[] getBytes(String key) {
    return store.get(key);
  }

  public byte[] getBytes(String key, byte[] defaultValue) {
    byte[] value = getBytes(key);
    return value == null ? defaultValue : value;
  }

  public void clear() {
    store.clear();

    try {
      java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node(JREBEL_PREFERENCES_NODE);
      prefs.clear();
      prefs.flush();
    } catch (BackingStoreException e) {
      // A backing-store failure propagates as an unchecked exception, while any other failure is
      // only logged. The file store has already been cleared either way.
      throw new RuntimeException(e);
    } catch (Exception e) {
      log.info("Clear failed!", e);
    }
  }

  public void run(PreferencesOperation transaction) {
    store.runTransaction(transaction);
  }

  private static boolean exists(final File file, AccessControlContext acc) {
    if (acc != null && System.getSecurityManager() != null) {
      Boolean obj = (Boolean) AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
        public Boolean run() {
          return file.exists();
        }
      }, acc);
      return obj.booleanValue();
    } else {
      return file.exists();
    }
  }

  private static long length(final File file, AccessControlContext acc) {
    if (acc != null && System.getSecurityManager() != null) {
      Long obj = (Long) AccessController.doPrivileged(new PrivilegedAction<Long>() {
        public Long run() {
          return file.length();
        }
      }, acc);
      return obj.longValue();
    } else {
      return file.length();
    }
  }
}
