/*
 * Validates and describes a jrebel.jar. The constructor accepts only an existing file whose
 * Specification-Title is "jrebel". The version getters read manifest attributes through a map that
 * is refilled whenever the file's modification time changes. An instance can also copy its jar to
 * a destination folder once, under a lock on the file object. A static helper copies an agent jar,
 * with its sibling lib folder, into a folder whose path has no spaces, and reuses the previous
 * copy while its CRC32 still matches.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.JarUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelJar {

  /**
   * Holds trimmed manifest values. addToManifestMap turns null into an empty string, which
   * ConcurrentHashMap requires since it rejects null values.
   */
  private final Map<ManifestEntry, String> manifest = new ConcurrentHashMap<ManifestEntry, String>();
  private final File file;
  private File copiedFile = null;

  private static final String SYSTEMPROPERTY_NONSPACEDFOLDER = "nonspaced.folder";
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(JRebelJar.class);
  /**
   * Modification time seen at the last read. It starts at 0, so the first getter call loads the
   * map.
   */
  private volatile long lastModified;

  /**
   * Checks are done eagerly, but the manifest attributes are only read on the first getter call.
   */
  public JRebelJar(File jrebelJarFileOrNull) {
    if (jrebelJarFileOrNull == null) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was null");
    }
    if (!jrebelJarFileOrNull.isFile()) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was not a file: " + jrebelJarFileOrNull);
    }
    if (!"jrebel".equals(JarUtil.getJarSpecificationTitle(jrebelJarFileOrNull))) {
      throw new IllegalArgumentException("The specified file is not a valid jrebel.jar");
    }
    this.file = jrebelJarFileOrNull;
  }

  private Map<ManifestEntry, String> getManifestInfo() {
    try {
      // A jar rebuilt in place is reread. Because the timestamp is stored before reading, a read
      // that throws is not retried until the file changes again, and the map keeps whatever
      // entries were put before the exception.
      if (lastModified != file.lastModified()) {
        lastModified = file.lastModified();

        addToManifestMap(ManifestEntry.SPECIFICATION_VERSION, JarUtil.getJarSpecificationVersionString(file));
        addToManifestMap(ManifestEntry.IMPLEMENTATION_TITLE, JarUtil.getJarImplementationTitle(file));
        addToManifestMap(ManifestEntry.JREBEL_IMPLEMENTATION, JarUtil.getJRebelImplementation(file));
        addToManifestMap(ManifestEntry.IMPLEMENTATION_VERSION, JarUtil.getJarImplementationVersionString(file));
        log.debug("Manifest: {}", manifest);
      }
    } catch (Exception ex) {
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

  public File getCopiedFile() {
    // Falls back to the original jar until copyTo has succeeded.
    synchronized (this.file) {
      return this.copiedFile != null ? this.copiedFile : this.file;
    }
  }

  /**
   * Copies the jar to destDir/jrebel.jar at most once per instance; later calls return the first
   * copy whatever destDir they pass. An existing target file is deleted first, and the directory
   * is created only when no such file existed. An IOException is rethrown unchecked.
   */
  protected File copyTo(File destDir) {
    synchronized (this.file) {
      if (this.copiedFile != null) {
        return this.copiedFile;
      } else {
        try {
          File destFile = new File(destDir, "jrebel.jar");
          if (destFile.exists()) {
            destFile.delete();
          } else if (!destDir.exists()) {
            destDir.mkdirs();
          }
  
          FileUtils.copyFile(this.file, destFile);
          this.copiedFile = destFile;
          return this.copiedFile;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Copies each regular file of srcFolder/lib into dstFolder/lib only when the target is missing
   * or its CRC32 differs, so an unchanged library is skipped. Subfolders are ignored, and a
   * missing source lib folder ends the method because listFiles returns null.
   */
  private static void copyLibFolderIfChanged(File srcFolder, File dstFolder) throws IOException {
    File from = new File(srcFolder, "lib");
    File to = new File(dstFolder, "lib");
    File[] files = from.listFiles();
    if (files == null) {
      return;
    }
    log.info("Copy /lib folder content: " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());
    for (File src : files) {
      if (src.isFile()) {
        File dst = new File(to, src.getName());
        long checksum = FileUtils.checksumCRC32(src);
        if (!dst.isFile() || FileUtils.checksumCRC32(dst) != checksum) {
          FileUtils.copyFile(src, dst);
          log.info("Copied " + src.getName() + " to " + dst.getAbsolutePath());
        } else {
          log.info("Not copying " + src.getName() + " as it is already present");
        }
      }
    }
  }

  /**
   * Only read and written inside the static synchronized preprocessAgent, so it is guarded by the
   * class lock.
   */
  private static File lastCopyOfNonSpacedAgent = null;

  public synchronized static File preprocessAgent(File originalAgent, boolean copyJrebelIfPathHasSpaces) throws IOException {
    if (originalAgent == null) {
      return null;
    }
    // The agent comes back unchanged unless copying was requested and its absolute path has a
    // space. For example, /opt/jr/jrebel.jar is returned as is, while /home/a b/jrebel.jar gets
    // copied.
    if (!copyJrebelIfPathHasSpaces || !doesHaveSpacesInPath(originalAgent)) {
      return originalAgent;
    }
    log.info("The JRebel agent path contains a space char in its path and a user has requested make its nonspaced copy");
    if (lastCopyOfNonSpacedAgent != null && lastCopyOfNonSpacedAgent.isFile()) {
      log.info("Detected path to copy of JRebel agent");

      long checkSumOriginal = FileUtils.checksumCRC32(originalAgent);
      long checkSumCopy = FileUtils.checksumCRC32(lastCopyOfNonSpacedAgent);

      // An equal CRC32 lets the earlier copy be reused after refreshing its lib folder; otherwise
      // a new folder and copy are made below.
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
    } else {
      log.info("Found the folder " + tempFolder);
      // Each copy gets a new subfolder named ".jr" plus the uppercase hex of the current
      // millisecond time, so it does not overwrite earlier copies.
      tempFolder = new File(tempFolder, ".jr" + Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.ENGLISH));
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
        // Registers the folder for deletion at JVM exit whether or not the copy succeeded, so each
        // copy lives only for this process.
        FileUtils.forceDeleteOnExit(tempFolder);
      }
    }
  }

  private static boolean doesHaveSpacesInPath(File file) {
    return file.getAbsolutePath().indexOf(' ') >= 0;
  }

  private static boolean isRWXFolder(File file) {
    return file.isDirectory() && file.canRead() && file.canWrite() && file.canExecute();
  }

  private static File findNonSpacedAccessibleFolder() {
    // The nonspaced.folder property wins and is returned even when the directory could not be
    // created.
    String nonspaced = System.getProperty(SYSTEMPROPERTY_NONSPACEDFOLDER);
    if (nonspaced != null) {
      log.info("Detected defined system property '" + SYSTEMPROPERTY_NONSPACEDFOLDER + "': " + nonspaced);
      File result = new File(nonspaced);
      if (!result.isDirectory() && !result.mkdirs()) {
        log.error("Can't make directory '" + result.getAbsolutePath() + '\'');
      }
      return result;
    }
    String[] pathStarts = new String[]{
            JRebelConfiguration.getDefault().getTempDirectory().getAbsolutePath(),
            JRebelConfiguration.getUserHomeDir().getAbsolutePath(),
            System.getProperty("user.home")
    };
    File result = null;
    // Candidates are tried in order: the configured temp directory, the configured user home, then
    // the user.home property. For each one, the loop climbs to parent folders while the current
    // one is a directory with a space in its path or without read, write and execute access. A
    // null result, reached by climbing past the root, moves on to the next candidate.
    for (String source : pathStarts) {
      if (source != null) {
        // walk up until a folder without spaces and with full access is found
        for (result = new File(source); result != null && result.isDirectory() && (doesHaveSpacesInPath(result) || !isRWXFolder(result)); result = result.getParentFile()) {
                  }
        if (result != null) {
          break;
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

  /**
   * True only when the cached JREBEL_IMPLEMENTATION value is exactly "Griffin"; an empty or
   * missing value counts as not Griffin.
   */
  public boolean isGriffin() {
    return "Griffin".equals(getJRebelImplementation());
  }

  public String getHumanReadableVersionInfo() {
    StringBuilder result = new StringBuilder();
    if (!isGriffin()) {
      result.append("Legacy Agent ");
    } else {
      result.append("JRebel Agent ");
    }
    result.append(getVersionString());

    // The build timestamp from the implementation version is appended only for snapshot versions.
    if(getVersion().isSnapshot()) {
      result.append(" (").append(JarUtil.jrebelBuildTimestamp2HumanView(getImplementationVersionString())).append(")");
    }

    return result.toString();
  }

  private static enum ManifestEntry {SPECIFICATION_VERSION, IMPLEMENTATION_VERSION, JREBEL_IMPLEMENTATION, IMPLEMENTATION_TITLE}
}
