package com.talnolio.jrebel.conf.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for getting version of jars.
 */
public class VersionUtil {

  private static final Log log = LogFactory.getLog(VersionUtil.class);

  /**
   * Read once when the class loads.
   */
  private static final String JREBEL_VERSION = findVersion();


  /**
   * @return JRebel version if jars are found and version is written in Manifest
   */
  public static String getJRebelVersion() {
    return JREBEL_VERSION;
  }


  private static String findVersion() {
    File rebelJar = RebelUtil.getJRebelJar();
    return findVersion(rebelJar);
  }


  /**
   * @return version of jar.
   * @code null if version not written in manifest
   * @code null if <i>jar</i> is null or it is not a file
   */
  public static String findVersion(File agentJar) {
    if ((agentJar == null) || !agentJar.isFile()) {
      return null;
    }
    String version = null;
    JarFile jar = null;
    try {
      jar = new JarFile(agentJar);
      Manifest manifest = jar.getManifest();
      if (manifest != null) {
        Attributes attrs = manifest.getMainAttributes();
        // Specification-Version wins, and Implementation-Version is only a fallback. Null means
        // neither is present or there is no manifest.
        version = attrs.getValue("Specification-Version");
        if (version == null) {
          version = attrs.getValue("Implementation-Version");
        }
      }
    }
    catch (IOException e) {
      // On I/O errors the error is logged and null is returned.
      log.error("Error occured", e);
    }
    finally {
      if (jar != null) {
        try {
          // Close failures are ignored so they cannot discard a version already read.
          jar.close();
        }
        catch (Throwable ignore) {
        }
      }
    }
    return version;
  }

}
