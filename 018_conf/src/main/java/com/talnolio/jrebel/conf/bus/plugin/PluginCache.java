/*
 * Keeps the scanned plugin info collection in a file in the install directory, using Java
 * serialization. loadAllInfos returns null when the file is missing, older than the agent jar, or
 * unreadable, which tells the caller to rescan. storeAllInfos overwrites the file.
 */
package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.util.RebelUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides Java serialized caching of plugin informations.
 * 
 */
class PluginCache {
  private static final Log log = LogFactory.getLog(PluginCache.class);
  
  private static final File AGENT = RebelUtil.getJRebelJar();
  private static final File CACHE = new File(RebelUtil.getInstallDir(), "jrebel.plugininfo");
  
  public static Collection loadAllInfos() {
    if (!CACHE.isFile()) {
      return null;
    }
    // The cache counts as stale only when the agent jar is strictly newer. For example, agent 2000
    // ms against cache 1500 ms gives null. Equal times still load.
    if (AGENT.lastModified() > CACHE.lastModified()) {
      log.info("Plugin info cache on disk was outdated");
      return null;
    }
    
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(CACHE)));
      Object obj = in.readObject();
      // A wrong object type fails the cast here, and the catch below turns that into null, the
      // same as a missing cache.
      Collection infos = (Collection) obj;
      log.info("Plugin info cache loaded from '" + CACHE + "'");
      return infos;
    } catch (Exception e) {
      log.warn("Could not load plugin info cache", e);
      return null;
    } finally {
      try {
        // Close errors are ignored because the result is already decided.
        if (in != null) in.close();
      } catch (IOException e) {
      }
    }
  }

  public static void storeAllInfos(Collection infos) {
    ObjectOutputStream out = null;
    try {
      // This truncates any old file. A write that fails partway leaves content that a later load
      // cannot deserialize, so it returns null.
      out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(CACHE)));
      out.writeObject(infos);
    } catch (Exception e) {
      log.warn("Could not write plugin info cache", e);
      return;
    } finally {
      try {
        if (out != null) out.close();
      } catch (IOException e) {
      }
    }
    // This is reached only on success, because the catch returns early.
    log.info("Plugin info cache written to '" + CACHE + "'");
  }
}
