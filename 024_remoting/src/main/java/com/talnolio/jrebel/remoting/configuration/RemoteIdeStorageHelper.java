/*
 * Reads and writes two boolean settings in IDE storage, both defaulting to true: a global
 * sync-on-build flag held in one static property, and a per-module flag for deleting unindexed
 * files that is looked up afresh in the given module's storage on each call.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.StorageProperty;

public class RemoteIdeStorageHelper {
  private static StorageProperty<Boolean> syncOnBuild =
    IdeInstance.getInstance().storage().getBooleanProperty("com.talnolio.jrebel.remoting.SyncOnBuild", true);
  private static Boolean cachedSyncOnBuild;

  public synchronized static boolean isSyncOnBuild() {
    return syncOnBuild.get().booleanValue();
  }

  public synchronized static void setSyncOnBuild(boolean val) {
    // Skips the storage write when the value matches the last one set here; the cache starts null,
    // so the first call always writes, and reads never fill it.
    if (cachedSyncOnBuild == null || !cachedSyncOnBuild.equals(val)) {
      cachedSyncOnBuild = Boolean.valueOf(val);
      syncOnBuild.set(cachedSyncOnBuild);
    }
  }

  public static boolean isDeleteUnindexedFiles(IdeModule ideModule) {
    return ideModule.storage().getBooleanProperty("com.talnolio.jrebel.remoting.DeleteUnindexedFiles", true).get();
  }

  public static void setDeleteUnindexedFiles(IdeModule ideModule, boolean isDelete) {
    ideModule.storage().getBooleanProperty("com.talnolio.jrebel.remoting.DeleteUnindexedFiles", true).set(isDelete);
  }

}
