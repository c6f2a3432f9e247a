/*
 * Resolves and checks the directory where metadata is stored. getPreferredMetaDataDir resolves it
 * lazily, once per class loader. The rebel.metadata.path system property wins if that directory is
 * writable. Otherwise the base directory comes from the rebel.base property, then the REBEL_BASE
 * environment variable, then .jrebel under the user's home, and it is created if missing.
 * validatePreferredMetadataDir prints an error and exits the JVM with status 1 when the resolved
 * directory fails the write probe in canWriteToDir.
 */
package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

public class RebelFileLayout {

  private static final Random RANDOM = new Random();
  /**
   * Holder idiom: the directory is computed on the first call to getPreferredMetaDataDir, and JVM
   * class initialization makes that happen once, even across threads.
   */
  private static final class LazyMetaDataDir {
    private static final File preferredMetaDataDir = RebelFileLayout.getMetadataDir();
  }

  private static File getMetadataDir() {
    File metadataDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH));
    if (metadataDir != null && canWriteToDir(metadataDir)) {
      return metadataDir;
    }
    return findBaseDir();
  }

  private static File findBaseDir() {
    File baseDir = getBaseDirLocation();
    if (!baseDir.exists()) {
      // A failed creation is not reported here; validatePreferredMetadataDir is what rejects an
      // unusable directory.
      baseDir.mkdirs();
    }
    return baseDir;
  }

  public static void validatePreferredMetadataDir() {
    File dir = getPreferredMetaDataDir();
    if (!RebelFileLayout.canWriteToDir(dir)) { 
      String message = "JREBEL: ERROR Couldn't write to %s. Please make sure that this location exists and is writable, or specify another location by setting the " + RebelProperties.ENV_VARIABLE_REBEL_BASE + " system environment variable.";
      RebelFileLayout.exit(String.format(message, dir.getAbsolutePath()));
    }
  }

  private static File getBaseDirLocation() {
    File baseDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_BASE));
    if (baseDir == null) {
      baseDir = toFile(System.getenv(RebelProperties.ENV_VARIABLE_REBEL_BASE));
    }
    if (baseDir == null) {
      baseDir = new File(System.getProperty("user.home"), ".jrebel");
    }
    return baseDir;
  }

  public static File getPreferredMetaDataDir() {
    return LazyMetaDataDir.preferredMetaDataDir;
  }

  private static File toFile(String path) {
    return path == null ? null : new File(path).getAbsoluteFile();
  }

  private static void exit(String message) {
    System.err.println(message);
    System.exit(1);
  }

  public static boolean canWriteToDir(File dir) {
    if (dir == null) {
        return false;
    }

    // A missing directory is created first, and the check fails if it cannot be created.
    if (!dir.exists() && !dir.mkdirs()) {
        return false;
    }

    if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
        return false;
    }

    // Creating a real file catches cases where the permission flags look fine but writing fails.
    // The name joins the low five digits of the clock with a random number, for example
    // permissions_check_12345_678.
    String tempFileName = "permissions_check_" + System.currentTimeMillis() % 100000 + "_" + RANDOM.nextInt(100000);
    File tempFile = new File(dir, tempFileName);
    try {
        tempFile.createNewFile();
        return tempFile.canRead() && tempFile.canWrite();
    } catch (IOException e) {
        return false;
    } catch (SecurityException e) {
        return false;
    } finally {
        // Runs whether the probe succeeded, failed or threw, so no probe file is left behind.
        FileUtils.deleteQuietly(tempFile);
    }
  }

}
