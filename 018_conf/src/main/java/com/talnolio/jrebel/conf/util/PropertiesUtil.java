/*
 * Reads and writes Properties files through buffered streams, and offers two small converters for
 * stored values.
 */
package com.talnolio.jrebel.conf.util;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PropertiesUtil {

  /**
   * Returns null when the path is not a regular file; an I/O error while reading is rethrown as
   * RuntimeException.
   */
  public static Properties loadProperties(File file) {
    if (!file.isFile()) {
      return null;
    }
    
    Properties props = new Properties();
    
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      props.load(in);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(in);
    }
    
    return props;
  }

  public static void saveProperties(Properties props, File file) throws IOException {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(file));
      // With a null comment, only the timestamp header line is written before the entries.
      props.store(out, null);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }
  
  public static boolean toBoolean(String value) {
    // The comparison ignores case; a null value throws NullPointerException.
    return value.equalsIgnoreCase("true");
  }
  
  public static Item toItem(Item[] all, String id) {
    Item result = null;
    if (id != null) {
      // Scans the whole array without stopping, so when ids repeat the last match wins; a null id
      // gives null.
      for (int i = 0; i < all.length; i++) {
        Item item = all[i];
        if (item.getId().equals(id)) {
          result = item;
        }
      }
    }
    return result;
  }
  
}
