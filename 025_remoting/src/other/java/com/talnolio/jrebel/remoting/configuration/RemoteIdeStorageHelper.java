/*
 * Reads and writes two remoting switches. One is a global sync-on-build flag kept in the IDE-wide
 * storage, defaulting to true. The other is a per-module delete-unindexed-files flag, whose
 * default comes from the rebel.ide.remoting.delete_files_on_sync_default setting, or false.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

public class RemoteIdeStorageHelper {

  /**
   * Both sync-on-build methods are static synchronized and share the class lock, so a read and a
   * write never interleave. The module methods take no lock.
   */
  public synchronized static boolean isSyncOnBuild() {
    return IdeInstance.getInstance().storage().getProperty("com.talnolio.jrebel.remoting.SyncOnBuild", true);
  }

  public synchronized static void setSyncOnBuild(boolean syncOnBuild) {
    IdeInstance.getInstance().storage().setProperty("com.talnolio.jrebel.remoting.SyncOnBuild", syncOnBuild);
  }

  public static boolean isDeleteUnindexedFiles(IdeModule module) {
    // The configured default is looked up on every call and passed as the fallback for the
    // module's stored value.
    boolean defaultValue = RebelConf.getBooleanOrDefault("rebel.ide.remoting.delete_files_on_sync_default", false);
    return module.storage().getProperty("com.talnolio.jrebel.remoting.DeleteUnindexedFiles", defaultValue);
  }

  public static void setDeleteUnindexedFiles(IdeModule module, boolean deleteUnindexedFiles) {
    module.storage().setProperty("com.talnolio.jrebel.remoting.DeleteUnindexedFiles", deleteUnindexedFiles);
  }

}
