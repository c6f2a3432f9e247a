package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.JarUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelJar {

  private static final String SYSTEMPROPERTY_NONSPACEDFOLDER = "nonspaced.folder";
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelJar.class);

  private static File lastCopyOfNonSpacedAgent = null;

  private final Map<ManifestEntry, String> manifest = new ConcurrentHashMap<ManifestEntry, String>();
  private final File file;
  private File copiedFile = null;
  private volatile long lastModified;


  public JRebelJar(File file) {
    if (file == null) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was null");
    } else if (!file.isFile()) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was not a file: " + file);
    } else if (!"jrebel".equals(JarUtil.getJarSpecificationTitle(file))) {
      throw new IllegalArgumentException("The specified file is not a valid jrebel.jar");
    }
    this.file = file;
  }

  private Map<ManifestEntry, String> getManifestInfo() {
    try {
      if (lastModified != file.lastModified()) {
        lastModified = file.lastModified();

        // re-read the manifest only when the jar has changed
        addToManifestMap(ManifestEntry.SPECIFICATION_VERSION, JarUtil.getJarSpecificationVersionString(file));
        addToManifestMap(ManifestEntry.IMPLEMENTATION_TITLE, JarUtil.getJarImplementationTitle(file));
        addToManifestMap(ManifestEntry.JREBEL_IMPLEMENTATION, JarUtil.getJRebelImplementation(file));
        addToManifestMap(ManifestEntry.IMPLEMENTATION_VERSION, JarUtil.getJarImplementationVersionString(file));
        log.debug("Manifest: {}", manifest);
      }
    } catch (final Exception ex) {
      log.error("Can't get info from JRebel JAR", ex);
    }
    return manifest;
  }

  private void addToManifestMap(@NotNull ManifestEntry key, @Nullable String value) {
    manifest.put(key, StringUtils.trimToEmpty(value));
  }

  public File getFile() {
    return file;
  }

  /**
   * Returns a copy (if exists) of a JRebel Agent.
   *
   * @return if copy exists returns it otherwise returns the {@link #getFile} result.
   */
  public File getCopiedFile() {
    synchronized (file) {
      return copiedFile != null ? copiedFile : file;
    }
  }

  /**
   * Copies the agent into the given directory as jrebel.jar, once; later calls return the same copy.
   *
   * @param destDir the destination directory.
   * @return the copied file
   */
  protected File copyTo(File destDir) {

    synchronized (file) {
      if (copiedFile != null) {
        return copiedFile;
      }

      try {
        File destFile = new File(destDir, "jrebel.jar");

        if (destFile.exists()) {
          destFile.delete();
        } else {
          if (destDir.exists() == false) {
            destDir.mkdirs();
          }
        }

        FileUtils.copyFile(file, destFile);
        copiedFile = destFile;
        return copiedFile;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private static void copyLibFolderIfChanged(File srcFolder, File dstFolder) throws IOException {
    final File from = new File(srcFolder, "lib");
    final File to = new File(dstFolder, "lib");
    final File[] files = from.listFiles();
    if (files == null) {
      return;
    }
    log.info("Copy /lib folder content: " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());
    for (File src : files) {
      if (src.isFile()) {
        final File dst = new File(to, src.getName());
        final long checksum = FileUtils.checksumCRC32(src);
        if (dst.isFile() && FileUtils.checksumCRC32(dst) == checksum) {
          log.info("Not copying " + src.getName() + " as it is already present");
        } else {
          FileUtils.copyFile(src, dst);
          log.info("Copied " + src.getName() + " to " + dst.getAbsolutePath());
        }
      }
    }
  }

  /**
   * Checks if argument file (JRebel agent) contains s space in its path, if so
   * it will try to make a copy in temporary folder or in a folder defined with
   * the {@value #SYSTEMPROPERTY_NONSPACEDFOLDER} system property.
   *
   * The last copied file is saved as a part of implementation and next time it
   * will be returned if the CRC32 of original jar and copy is equal.
   * If no suitable folder is found, the original passed argument is returned.
   *
   * @param originalAgent the path to the agent
   * @param copyJrebelIfPathHasSpaces if true then the agent is copied when its path contains spaces.
   * @return the path (one of spaced or nonspaced)
   * @throws IOException if the copy cannot be made
   */
  public static synchronized File preprocessAgent(File originalAgent, boolean copyJrebelIfPathHasSpaces) throws IOException {
    if (originalAgent == null) {
      return null;
    }
    if (copyJrebelIfPathHasSpaces && doesHaveSpacesInPath(originalAgent)) {
      log.info("The JRebel agent path contains a space char in its path and a user has requested make its nonspaced copy");
      if (lastCopyOfNonSpacedAgent != null && lastCopyOfNonSpacedAgent.isFile()) {
        log.info("Detected path to copy of JRebel agent");
        final long checkSumOriginal = FileUtils.checksumCRC32(originalAgent);
        final long checkSumCopy = FileUtils.checksumCRC32(lastCopyOfNonSpacedAgent);
        if (checkSumOriginal == checkSumCopy) {
          log.info("CRC32 of current JRebel agent equals the detected copy [" + lastCopyOfNonSpacedAgent + ']');
          copyLibFolderIfChanged(originalAgent.getParentFile(), lastCopyOfNonSpacedAgent.getParentFile());
          return lastCopyOfNonSpacedAgent;
        }
      }
      log.info("Find accesible non-spaced folder to place a copy of JRebel agent");
      File tempFolder = findNonSpacedAccessibleFolder();
      if (tempFolder == null) {
        log.error("Can't find any appropriate folder without spaces in path, the original path will be returned: " + originalAgent);
        return originalAgent;
      }
      log.info("Found the folder " + tempFolder);
      tempFolder = new File(tempFolder, '.' + "jr" + Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.ENGLISH));
      if (!tempFolder.isDirectory() && !tempFolder.mkdirs()) {
        throw new IOException("Can't create temporary folder [" + tempFolder.getAbsolutePath() + ']');
      }
      try {
        File copyOfAgent = new File(tempFolder, originalAgent.getName());
        log.info("Making copy of the current agent to " + copyOfAgent);
        FileUtils.copyFile(originalAgent, copyOfAgent);
        copyLibFolderIfChanged(originalAgent.getParentFile(), tempFolder);
        lastCopyOfNonSpacedAgent = copyOfAgent;
        return copyOfAgent;
      } finally {
        FileUtils.forceDeleteOnExit(tempFolder);
      }
    }
    return originalAgent;
  }

  private static boolean doesHaveSpacesInPath(File file) {
    return file.getAbsolutePath().indexOf(' ') >= 0;
  }

  private static boolean isRWXFolder(File file) {
    return file.isDirectory() && file.canRead() && file.canWrite() && file.canExecute();
  }

  private static File findNonSpacedAccessibleFolder() {
    String nonspaced = System.getProperty(SYSTEMPROPERTY_NONSPACEDFOLDER);
    if (nonspaced != null) {
      log.info("Detected defined system property '" + SYSTEMPROPERTY_NONSPACEDFOLDER + "': " + nonspaced);
      File result = new File(nonspaced);
      if (!result.isDirectory() && !result.mkdirs()) {
        log.error("Can't make directory '" + result.getAbsolutePath() + '\'');
      }
      return result;
    }
    // Here is a list of directories to start with;
    // walks up from each until a non-spaced, accessible folder is found
    String[] pathStarts = new String[] {
        JRebelConfiguration.getDefault().getTempDirectory().getAbsolutePath(),
        JRebelConfiguration.getUserHomeDir().getAbsolutePath(),
        System.getProperty("user.home")
    };
    File result = null;
    for (String source : pathStarts) {
      if (source != null) {
        for (result = new File(source); result != null && (doesHaveSpacesInPath(result) || result.isDirectory() && !isRWXFolder(result)); result = result.getParentFile()) {
        }
        if (result != null) {
          return result;
        }
      }
    }
    return result;
  }

  public String getJRebelImplementation() {
    return getManifestInfo().get(ManifestEntry.JREBEL_IMPLEMENTATION);
  }

  public String getImplementationTitle() {
    return getManifestInfo().get(ManifestEntry.IMPLEMENTATION_TITLE);
  }

  public String getImplementationVersionString() {
    return getManifestInfo().get(ManifestEntry.IMPLEMENTATION_VERSION);
  }

  @NotNull
  public Version getVersion() {
    return new Version(getVersionString());
  }

  public String getVersionString() {
    return getManifestInfo().get(ManifestEntry.SPECIFICATION_VERSION);
  }

  public String getFullVersionString() {
    return String.format("%s (%s)", getVersionString(), getImplementationVersionString());
  }

  public String getHumanReadableVersionInfo() {
    StringBuilder result = new StringBuilder();
    result.append("JRebel Agent ");
    result.append(getVersionString());

    if (getVersion().isSnapshot()) {
      result.append(" (").append(JarUtil.jrebelBuildTimestamp2HumanView(getImplementationVersionString())).append(')');
    }

    return result.toString();
  }

  private enum ManifestEntry {
    SPECIFICATION_VERSION,
    IMPLEMENTATION_VERSION,
    JREBEL_IMPLEMENTATION,
    IMPLEMENTATION_TITLE
  }
}
