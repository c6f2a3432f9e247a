package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.properties.GlobalIdeConfStorage;

import java.io.File;
import java.io.IOException;

/**
 * Creates and reads file based global IDE configuration storage.
 */
public class GlobalIdeConfStorageFactory {
  /**
   * Creates a storage backed by the given file.
   */
  public static GlobalIdeConfStorage create(File storageProperties, ConfigSnapshot initialState) {
    // The file is not read here; initialState is what load returns until the first save.
    return new FileGlobalIdeConfStorage(storageProperties, initialState);
  }

  /**
   * Loads the configuration stored in the given file.
   */
  public static ConfigSnapshot loadConfig(File file) throws IOException {
    // Returns null when the file is missing or cannot be read.
    return FileGlobalIdeConfStorage.loadConfig(file);
  }
}
