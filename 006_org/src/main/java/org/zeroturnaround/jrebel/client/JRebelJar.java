/*
 * Wraps a jrebel.jar file, reads its manifest lazily and caches the values, and can place copies
 * of the agent elsewhere. Every manifest getter goes through getManifestInfo, which rereads the
 * four entries only when the file's modification time differs from the one recorded at the last
 * read. copyTo makes one copy per instance, guarded by a lock on the file object. The static
 * preprocessAgent moves the agent and its sibling lib folder to a path without spaces, and reuses
 * the previous copy across instances while its CRC32 still matches the original.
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
   * System property that, when set, names the folder findNonSpacedAccessibleFolder returns
   * directly instead of searching.
   */
  private static final String SYSTEMPROPERTY_NONSPACEDFOLDER = "nonspaced.folder";

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelJar.class);

  /**
   * Remember the last non-spaced copy of jrebel.jar so that it is not copied again and again.
   */
  private static File lastCopyOfNonSpacedAgent = null;

  /**
   * Cached manifest values keyed by entry. A stored value is never null because addToManifestMap
   * trims null to an empty string, but a key stays absent until the first successful read.
   */
  private final Map<ManifestEntry, String> manifest = new ConcurrentHashMap<ManifestEntry, String>();
  private final File file;
  private File copiedFile = null;
  /**
   * Modification time seen at the last manifest read. It starts at 0, so the first getManifestInfo
   * call reads the manifest. If File.lastModified reports 0 (for example for a missing file), the
   * map stays empty and the getters return null.
   */
  private volatile long lastModified;

  /**
   * Rejects null, a non-file, or a jar whose manifest specification title is not exactly "jrebel",
   * so every instance refers to an existing agent jar when it is built.
   */
  public JRebelJar(File file) {
    if (file == null) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was null");
    }
    if (!file.isFile()) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was not a file: " + file);
    }
    if (!"jrebel".equals(JarUtil.getJarSpecificationTitle(file))) {
      throw new IllegalArgumentException("The specified file is not a valid jrebel.jar");
    }
    this.file = file;
  }

  private Map<ManifestEntry, String> getManifestInfo() {
    try {
      // Comparing against the current timestamp makes a jar replaced on disk get reread on the
      // next getter call, without rereading the manifest on every call.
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
    // Locks on the final file field, the same monitor copyTo uses, so a caller sees either no copy
    // (and gets the original) or the finished copy.
    synchronized (file) {
      return copiedFile != null ? copiedFile : file;
    }
  }

  /**
   * Copies at most once per instance: after the first success, every call returns that copy
   * whatever destDir is passed. The target is always jrebel.jar inside destDir. An existing file
   * there is deleted first, and a missing destDir is created. An IOException is rethrown unchecked
   * and leaves copiedFile unset, so a later call tries again.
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
          if (!destDir.exists()) {
            destDir.mkdirs();
          }
        }
        FileUtils.copyFile(this.file, destFile);
        copiedFile = destFile;
        return copiedFile;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * copies /lib folder i.e. jrebel native agent and it's dependencies.
   *
   * @param srcFolder where we want to copy from (it should be the parent of /lib)
   * @param dstFolder where we want to copy to (it should be the parent of /lib)
   */
  private static boolean copyLibFolderIfChanged(File srcFolder, File dstFolder) {
    File from = new File(srcFolder, "lib");
    File to = new File(dstFolder, "lib");
    // Having no lib folder next to the source counts as success, since there is nothing to copy.
    if (!from.isDirectory()) {
      return true;
    }
    try {
      boolean recreate;
      // An existing target is kept only if every regular file in the source has a same-named file
      // in the target with an equal CRC32. The first mismatch or missing file triggers a full
      // delete and recopy. Files present only in the target are not checked.
      if (to.isDirectory()) {
        recreate = false;
        for (File f : from.listFiles()) {
          if (!f.isFile()) {
            continue;
          }
          long orig = FileUtils.checksumCRC32(f);
          File d = new File(to, f.getName());
          if (!d.isFile() || orig != FileUtils.checksumCRC32(d)) {
            recreate = true;
            break;
          }
        }
        if (recreate) {
          FileUtils.deleteDirectory(to);
        } else {
          return true;
        }
      }
      // mkdirs returns false when the folder already exists or cannot be made. An existing folder
      // is emptied so the copy starts clean, and only a folder created here is marked for deletion
      // at JVM exit.
      if (!to.mkdirs()) {
        if (to.isDirectory()) {
          FileUtils.cleanDirectory(to);
        }
      } else {
        to.deleteOnExit();
      }
      log.info("Copy /lib folder content: " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());
      // Only regular files are copied, and each copy is marked for deletion at exit;
      // subdirectories of lib are skipped.
      for (File f : from.listFiles()) {
        if (!f.isFile()) {
          continue;
        }
        File newone = new File(to, f.getName());
        FileUtils.copyFile(f, newone);
        newone.deleteOnExit();
        log.info("Copied " + f.getName() + " to " + newone.getAbsolutePath());
      }
      return true;
    } catch (Exception ex) {
      log.error(ex);
      return false;
    }
  }

  /**
   * Tries to find an appropriate accessible folder without any space chars in its path and copies JRebel agent there.
   * If found such folder it returns a copy of input parameter, otherwise there is no place to copy JRebel agent.
   *
   * @param copyJrebelIfPathHasSpaces If false, the agent is not copied anywhere
   * @return if a space in input path found, creates and returns a copy of input file; otherwise returns the input file.
   * @throws IOException if somehow a copying failed.
   */
  public static synchronized File preprocessAgent(File originalAgent, boolean copyJrebelIfPathHasSpaces) throws IOException {
    // Being static synchronized, the method reads and sets the shared lastCopyOfNonSpacedAgent
    // under one class-wide lock. A null agent yields null.
    if (originalAgent == null) {
      return null;
    }
    // Returns the input unchanged when copying is not requested or its absolute path has no space;
    // for example "/opt/jrebel/jrebel.jar" comes back as is.
    if (!copyJrebelIfPathHasSpaces || !doesHaveSpacesInPath(originalAgent)) {
      return originalAgent;
    }
    log.info("The JRebel agent path contains a space char in its path and a user has requested make its nonspaced copy");
    // The earlier copy is reused only if it still exists and its CRC32 equals the original's, and
    // only after its lib folder is brought up to date. A checksum mismatch falls through to a
    // fresh copy in a new folder.
    if (lastCopyOfNonSpacedAgent != null && lastCopyOfNonSpacedAgent.isFile()) {
      log.info("Detected path to copy of JRebel agent");
      long checkSumOriginal = FileUtils.checksumCRC32(originalAgent);
      long checkSumCopy = FileUtils.checksumCRC32(lastCopyOfNonSpacedAgent);
      if (checkSumOriginal == checkSumCopy) {
        log.info("CRC32 of current JRebel agent equals the detected copy [" + lastCopyOfNonSpacedAgent + ']');
        boolean copied = copyLibFolderIfChanged(originalAgent.getParentFile(), lastCopyOfNonSpacedAgent.getParentFile());
        if (copied) {
          return lastCopyOfNonSpacedAgent;
        }
        throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" +
            lastCopyOfNonSpacedAgent.getParent() + ']');
      }
    }

    log.info("Find accesible non-spaced folder to place a copy of JRebel agent");
    File tempFolder = findNonSpacedAccessibleFolder();
    // With no suitable folder, the agent stays at its spaced path instead of failing.
    if (tempFolder == null) {
      log.error("Can;t find any appropriate folder without spaces in path, the original path will be returned: " + originalAgent);
      return originalAgent;
    }
    log.info("Found the folder " + tempFolder);
    // Each fresh copy goes into a new subfolder named ".jr" plus the current time in milliseconds
    // as uppercase hex. For example, 255 ms gives ".jrFF", so an earlier copy is not overwritten.
    tempFolder = new File(tempFolder, ".jr" + Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.ENGLISH));

    if (tempFolder.isDirectory() || tempFolder.mkdirs()) {
      // File.deleteOnExit runs in reverse order of registration, so the files registered after
      // this folder are deleted first and the folder is empty when its turn comes.
      tempFolder.deleteOnExit();
      File copyOfAgent = new File(tempFolder, originalAgent.getName());
      log.info("Making copy of the current agent to " + copyOfAgent);
      FileUtils.copyFile(originalAgent, copyOfAgent);
      copyOfAgent.deleteOnExit();
      boolean copied = copyLibFolderIfChanged(originalAgent.getParentFile(), tempFolder);
      if (copied) {
        // The copy is remembered only after both the jar and the lib folder were copied, so a
        // partial copy is never reused.
        lastCopyOfNonSpacedAgent = copyOfAgent;
        return copyOfAgent;
      }
      throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" +
          tempFolder.getAbsolutePath() + ']');
    }
    throw new IOException("Can't create temporary folder [" + tempFolder.getAbsolutePath() + ']');
  }

  private static boolean doesHaveSpacesInPath(File file) {
    return file.getAbsolutePath().indexOf(' ') >= 0;
  }

  private static boolean isRWXFolder(File file) {
    return file.isDirectory() && file.canRead() && file.canWrite() && file.canExecute();
  }

  /**
   * @return absolute path to appropriate folder that doesn't have any spaces, or null if no such folder found
   */
  private static File findNonSpacedAccessibleFolder() {
    // A set property wins outright: the folder is created if missing, and it is returned even if
    // creation failed or its path has spaces.
    String nonspaced = System.getProperty(SYSTEMPROPERTY_NONSPACEDFOLDER);
    if (nonspaced != null) {
      log.info("Detected defined system property '" + SYSTEMPROPERTY_NONSPACEDFOLDER + "': " + nonspaced);
      File result = new File(nonspaced);
      if (!result.isDirectory() && !result.mkdirs()) {
        log.error("Can't make directory '" + result.getAbsolutePath() + '\'');
      }
      return result;
    }

    // Candidates are tried in order: the configured temp directory, the JRebel user home
    // directory, then the user.home property. The first one that yields a folder wins.
    String[] pathStarts = new String[]{
      JRebelConfiguration.getDefault().getTempDirectory().getAbsolutePath(),
      JRebelConfiguration.getUserHomeDir().getAbsolutePath(),
      System.getProperty("user.home")
    };

    File result = null;
    for (String source : pathStarts) {
      if (source == null) {
        continue;
      }
      result = new File(source);
      // Walks up the parents while the path has a space, or is an existing directory that is not
      // readable, writable and executable. A nonexistent path without spaces is accepted as is.
      // For example, "C:\Program Files\app\tmp" climbs to "C:\" if that folder is accessible.
      while (result != null && (doesHaveSpacesInPath(result) || result.isDirectory() && !isRWXFolder(result))) {
        result = result.getParentFile();
      }
      if (result != null) {
        return result;
      }
    }
    // Reached only with a null result: every candidate was null or climbed past the filesystem
    // root.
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
    // Builds a new Version on each call from the cached specification version string.
    return new Version(getVersionString());
  }

  public String getVersionString() {
    return getManifestInfo().get(ManifestEntry.SPECIFICATION_VERSION);
  }

  public String getFullVersionString() {
    // For example, specification version "1.2" and implementation version "abc" give "1.2 (abc)".
    return String.format("%s (%s)", getVersionString(), getImplementationVersionString());
  }

  public boolean isGriffin() {
    // Griffin is recognised only by the exact, case-sensitive manifest value "Griffin". Anything
    // else, including an empty value, counts as the legacy agent.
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
    // Snapshot builds add the implementation version, rendered by JarUtil as a human-readable
    // build time.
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
