/*
 * Adapts a FileStore kept in the jrebel.prefs file of the given directory to the preferences API.
 * Every query rereads the store, and clears and transactions are handed to it.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileStorePreferences extends AbstractPreferences {
  private final FileStore store;

  public FileStorePreferences(File preferredMetadataDir) {
    this.store = new FileStore(new File(preferredMetadataDir, "jrebel.prefs"));
  }

  @Override
  public PreferencesSnapshot snapshot() {
    // Wraps a detached in-memory copy, so file changes made after this call don't show in the
    // snapshot.
    return new PreferencesSnapshot(new InMemoryPreferences(store.read()));
  }

  public List<String> keys() {
    return new ArrayList<>(store.read().keySet());
  }

  public boolean containsKey(String key) {
    return store.read().containsKey(key);
  }

  public byte[] getBytes(String key) {
    return store.read().get(key);
  }

  protected void doClear() {
    store.clear();
  }

  protected void doRun(PreferencesTransaction op)
  {
    store.runTransaction(op);    
  }
}
