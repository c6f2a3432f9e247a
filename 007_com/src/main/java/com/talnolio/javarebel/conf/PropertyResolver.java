package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves JRebel properties: the JVM's system properties first, then the user's jrebel.properties
 * (in the JRebel home, or where -Drebel.properties points).
 */
public class PropertyResolver implements RebelPropertyResolver {

  private static final Logger log = LoggerFactory.getLogger("ConfigProperties");

  private final Properties fileProperties = new Properties();
  private boolean loaded;
  private boolean unreadable;

  public File getPropertyFile() {
    String path = System.getProperty(RebelProperties.PROPERTY_REBEL_PROPERTIES);
    if (path != null) {
      return new File(path);
    }
    return new File(RebelFileLayout.getPreferredMetaDataDir(), RebelProperties.REBEL_PROPERTIES_FILENAME);
  }

  public synchronized void load() {
    fileProperties.clear();
    unreadable = false;
    File file = getPropertyFile();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        fileProperties.load(in);
      } catch (IOException e) {
        log.warn("Failed to read " + file, e);
        unreadable = true;
      }
    }
    loaded = true;
  }

  private void ensureLoaded() {
    if (!loaded) {
      load();
    }
  }

  public synchronized Properties getFileProperties() {
    ensureLoaded();
    Properties copy = new Properties();
    copy.putAll(fileProperties);
    return copy;
  }

  /** The file's properties overridden by the system properties. */
  public synchronized Properties getProperties() {
    Properties all = getFileProperties();
    all.putAll(System.getProperties());
    return all;
  }

  public synchronized String getProperty(String key) {
    String value = System.getProperty(key);
    if (value == null) {
      ensureLoaded();
      value = fileProperties.getProperty(key);
    }
    return value;
  }

  public synchronized void add(String key, String value) {
    ensureLoaded();
    fileProperties.setProperty(key, value);
  }

  public synchronized void remove(String key) {
    ensureLoaded();
    fileProperties.remove(key);
  }

  public synchronized void store(String comment) throws IOException {
    checkCanWritePropertyFile();
    File file = getPropertyFile();
    if (unreadable) {
      throw new IOException("Not overwriting " + file.getAbsolutePath() + ": it could not be read");
    }
    try (OutputStream out = new FileOutputStream(file)) {
      fileProperties.store(out, comment);
    }
  }

  public void checkCanWritePropertyFile() throws IOException {
    File file = getPropertyFile();
    boolean writable = file.exists() ? file.canWrite() : RebelFileLayout.canWriteToDir(file.getAbsoluteFile().getParentFile());
    if (!writable) {
      throw new IOException("Can't write to " + file.getAbsolutePath());
    }
  }
}
