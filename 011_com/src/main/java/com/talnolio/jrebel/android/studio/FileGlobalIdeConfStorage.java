/*
 * Keeps the global IDE configuration in a protobuf-encoded file and holds the last snapshot in
 * memory. loadConfig reads the file to build an initial snapshot. After that, load only returns
 * the cached snapshot, and save overwrites the file and then updates the cache.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.properties.GlobalIdeConfStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File backed storage that keeps the last saved configuration in memory.
 */
class FileGlobalIdeConfStorage implements GlobalIdeConfStorage {

  private final File file;
  private ConfigSnapshot config;

  FileGlobalIdeConfStorage(File file, ConfigSnapshot config) {
    this.file = file;
    this.config = config;
  }

  /**
   * Load config from the global storage.
   * @return null if the file does not exist, or if the file is inaccessible.
   */
  public static ConfigSnapshot loadConfig(File file) {
    // A missing file, a read error or a close error all give null, so callers must treat null as
    // no stored config.
    if (!file.exists()) {
      return null;
    }

    BufferedInputStream is = null;
    GlobalIdeConfProperties props;
    try {
      is = new BufferedInputStream(new FileInputStream(file));
      props = GlobalIdeConfProperties.ADAPTER.decode(is);
    } catch (IOException e) {
      return null;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          return null;
        }
      }
    }
    // Only the two known fields go into the snapshot; unknown fields read from the file are
    // dropped.
    return ConfigSnapshot.builder()
      .setUserRandomId(props.userRandomId)
      .setLastKnownPhone(props.lastKnownPhone)
      .build();
  }

  @Override
  public synchronized ConfigSnapshot load() {
    return config;
  }

  @Override
  public synchronized void save(ConfigSnapshot changes) throws IOException {
    final GlobalIdeConfProperties props = new GlobalIdeConfProperties(changes.getUserRandomId(), changes.getLastKnownPhone());
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(file));
      // The cache is replaced only once write returns without error; a failed write leaves the
      // previous snapshot in memory.
      os.write(props.encode());
      this.config = changes;
    } finally {
      if (os != null) {
        os.close();
      }
    }

  }
}
