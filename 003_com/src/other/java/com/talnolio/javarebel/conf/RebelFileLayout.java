/*
 * Chooses the directory for metadata and checks that it can be written to. The preferred directory
 * is computed once, on first access: rebel.metadata.path if it is writable, otherwise a base
 * directory taken from rebel.base, then the REBEL_BASE environment variable, then ~/.jrebel, and
 * created if missing. validatePreferredMetadataDir prints an error to standard error and stops the
 * JVM when that directory is not writable. canWriteToDir may create the directory and probes it by
 * creating and deleting a temporary file.
 */
package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

public class RebelFileLayout {
  private static final Random RANDOM = new Random();

  // lazy holder for the preferred metadata directory
  private static final class LazyMetaDataDir {
    /**
     * Lazy holder: the JVM initializes it on the first getPreferredMetaDataDir call, once and
     * thread-safely, so later property changes are not picked up.
     */
    private static final File preferredMetaDataDir = getMetadataDir();
  }

  private static File getMetadataDir() {
    File metadataDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH));
    if (metadataDir == null || !canWriteToDir(metadataDir)) {
      // The base directory is not write-checked here and the mkdirs result is ignored, so an
      // unwritable directory can be returned; validatePreferredMetadataDir catches that case.
      return findBaseDir();
    }
    return metadataDir;
  }

  private static File findBaseDir() {
    File baseDir = getBaseDirLocation();
    if (!baseDir.exists()) {
      baseDir.mkdirs();
    }
    return baseDir;
  }

  public static void validatePreferredMetadataDir() {
    File dir = getPreferredMetaDataDir();
    if (!canWriteToDir(dir)) {
      String message = "JREBEL: ERROR Couldn't write to %s. Please make sure that this location exists"
          + " and is writable, or specify another location by setting the %s system environment variable.";
      exit(String.format(message, dir.getAbsolutePath(), RebelProperties.ENV_VARIABLE_REBEL_BASE));
    }
  }

  private static File getBaseDirLocation() {
    // check for system property
    File baseDir = toFile(System.getProperty(RebelProperties.PROPERTY_REBEL_BASE));
    // or for environment property
    if (baseDir == null) {
      baseDir = toFile(PropertyManager.getenv(RebelProperties.ENV_VARIABLE_REBEL_BASE));
    }
    // or use default value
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
    // print to std err, but do not use standard log
    System.err.println(message);
    // Ends the whole JVM with status 1; nothing after this call runs.
    System.exit(1);
  }

  // check if provided dir exists and we can write to that directory
  public static boolean canWriteToDir(final File dir) {
    if (dir == null) {
      return false;
    }
    // Checking has a side effect: missing directories, including parents, are created.
    if (!dir.exists() && !dir.mkdirs()) {
      return false;
    }
    if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
      return false;
    }

    // do an actual check if we really can write to that dir
    String tempFileName = String.format("permissions_check_%s_%s", System.currentTimeMillis() % 100000, RANDOM.nextInt(100000));
    final File tempFile = new File(dir, tempFileName);
    try {
      //noinspection ResultOfMethodCallIgnored
      tempFile.createNewFile();
      return tempFile.canRead() && tempFile.canWrite();
    } catch (IOException e) {
      return false;
    } catch (SecurityException e) {
      return false;
    } finally {
      // Runs whether or not the probe succeeded; deleteQuietly reports no errors.
      FileUtils.deleteQuietly(tempFile);
    }
  }
}
