/*
 * Resolves the install, bin and doc directories and the configuration properties file once, in the
 * static initializer, and builds paths to the jars inside the install directory. The install
 * directory is the parent of a bin folder that holds this jar, otherwise the working directory.
 * Home and metadata locations come from system properties and may be null.
 */
package com.talnolio.jrebel.conf.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RebelUtil {

  private static final Log log = LogFactory.getLog(RebelUtil.class);

  public static final String JREBEL_JAR = "jrebel.jar";
  public static final String BOOTSTRAP_JAR = "jrebel-bootstrap.jar";
  private static final String JREBEL_PROPERTIES = "jrebel.properties";
  private static final String BIN = "bin";
  private static final String DOC = "doc";
  
  private static final File CURRENT_DIR = new File(".");
  private static final File INSTALL_DIR;
  private static final File BIN_DIR;
  private static final File DOC_DIR;
  private static final File CONF_FILE;
  
  static {
    File installDir = findInstallDir();
    
    try {
      // Canonicalising resolves the dot of the working directory; on failure the path is kept as
      // it was.
      installDir = installDir.getCanonicalFile();
    } catch (IOException e) {
      // ignore
    }
    
    // Only a layout holding JREBEL_JAR and a bin folder uses bin and doc subfolders; otherwise
    // both equal the install directory.
    boolean useSubDirs = isStandardInstallDir(installDir);
    
    INSTALL_DIR = installDir;
    BIN_DIR = useSubDirs ? new File(INSTALL_DIR, BIN) : installDir;
    DOC_DIR = useSubDirs ? new File(INSTALL_DIR, DOC) : installDir;
    File confFile = new File(getUserHomeJRebelDir(), JREBEL_PROPERTIES);
    // When rebel.metadata.path is set, it replaces the home location for the properties file.
    File metadataDir = getJRebelMetadataDir();
    if (metadataDir != null) {
      confFile = new File(metadataDir, "jrebel.properties");
    }
    // Creates only a single directory level, since it calls mkdir rather than mkdirs.
    if (!confFile.getParentFile().exists()) {
      confFile.getParentFile().mkdir();
    }
    CONF_FILE = confFile;
  }
  
  private static File findInstallDir() {
    File installDir = CURRENT_DIR;
    
    if (ThisJarUtil.isJar()) {
      File dir = ThisJarUtil.getDir();
      // For example, this jar in /opt/app/bin gives /opt/app, while in /opt/app/lib the working
      // directory is kept.
      if (BIN.equalsIgnoreCase(dir.getName())) {
        installDir = dir.getParentFile();
      }
    }
    
    return installDir;
  }

  public static File getJRebelMetadataDir() {
    String metaData = System.getProperty("rebel.metadata.path");
    if (metaData == null) {
      return null;
    }
    return new File(metaData);
  }
  
  public static File getUserHomeJRebelDir() {
    String userHome = System.getProperty("user.home");
    if (userHome == null) {
      return null;
    }
    return new File(userHome, ".jrebel");
  }

  /**
   * Unlike getUserHomeJRebelDir, this never returns null: without user.home it returns a
   * shell-style placeholder, one for Windows and one for other systems.
   */
  public static String getUserHomeJRebelPathDescription() {
    String userHome = System.getProperty("user.home");
    if (userHome == null) {
      String os = System.getProperty("os.name");
      if (os != null && os.toLowerCase().contains("windows")) {
        return "%USERPROFILE%\\.jrebel";
      } else {
        return "$HOME/.jrebel";
      }
    }
    return new File(userHome, ".jrebel").getAbsolutePath();
  }

  private static boolean isStandardInstallDir(File dir) {
    return dir != null
            && dir.isDirectory()
            && new File(dir, JREBEL_JAR).isFile()
            && new File(dir, BIN).isDirectory();
  }

  public static File getInstallDir() {
      return INSTALL_DIR;
  }
  
  public static File getBinDir() {
      return BIN_DIR;
  }
  
  public static File getConfFile() {
      return CONF_FILE;
  }

  public static File getDocDir() {
      return DOC_DIR;
  }
  
  public static File getApplicationJar() {
      return ThisJarUtil.getJar();
  }
  
  public static File getJRebelJar() {
      return new File(getInstallDir(), JREBEL_JAR);
  }
  
  public static File getBootstrapJar() {
      return new File(getInstallDir(), BOOTSTRAP_JAR);
  }

}
