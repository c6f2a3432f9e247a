package org.zeroturnaround.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RebelBaseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);

  private static final String MESSAGE = "The rebel.base path must not contain spaces and has to have read and write permissions. "
    + "<a href=\"http://docs.example/agent/settings.html#base-folder-configuration\">Read more here.</a>";

  public static enum RebelFolderIssue {
    NOT_A_FOLDER,
    SPACE_AT_PATH,
    NO_WRITE_ACCESS
  }

  /**
   * Keyed by the absolute path of the base folder. The value is the time in milliseconds until
   * which a good result is still trusted.
   */
  private static final Map<String, Long> CACHED_OK_VALUE = new ConcurrentHashMap<>();

  /**
   * Method finds out if ~/.jrebel/* files are written/read by root user.
   * To avoid file access permission issues we have read-write access to all files (excluding logs)
   *
   * @return the list of files that are owned by root
   */
  public static @NotNull List<String> findRebelBaseReadWriteViolators() {

    final File jrebelBase = JRebelCommon.getUserHomeDir();
    long timeToCacheResultInMilliseconds = 5000;
    final String path = jrebelBase.getAbsolutePath();

    Long cached = CACHED_OK_VALUE.get(path);
    // Only an empty (good) result is cached, for 5 seconds. When violators were found, the check
    // runs again on every call.
    if (cached != null && System.currentTimeMillis() < cached) {
      return Collections.emptyList();
    }
    if (!jrebelBase.exists()) {
      // in case if rebel base folder has not yet been created all is ok
      return Collections.emptyList();
    }
    if (!jrebelBase.canRead() || !jrebelBase.canWrite() || !jrebelBase.isDirectory()) {
      // When the folder itself is unusable, only its name is reported and its files are not
      // checked.
      return Collections.singletonList(jrebelBase.getName());
    }

    final List<String> violators = new ArrayList<>();
    for (File file : jrebelBase.listFiles()) {
      String name = file.getName().toLowerCase(Locale.ENGLISH);
      // Rotated logs such as "x.log.1" are skipped through the ".log." check.
      if (file.isDirectory() || !name.contains(".") || name.endsWith(".log") || name.endsWith(".bak") || name.contains(".log.")) {
        // we skip folders with files that do not end with typical jrebel config, log or backup file extensions
        continue;
      }
      if (!file.canWrite() || !file.canRead()) {
        violators.add(file.getName());
      }
    }

    if (violators.isEmpty()) {
      // to avoid costly recalculations we are going to cache good state
      CACHED_OK_VALUE.put(path, System.currentTimeMillis() + timeToCacheResultInMilliseconds);
    }
    return violators;
  }

  public static void checkRebelFolderSource() {
    final File file = JRebelCommon.getUserHomeDir();
    String path = FilenameUtils.normalize(file.getAbsolutePath());
    boolean noFolder = !file.isDirectory();
    boolean hasSpace = path.contains(" ");
    boolean noWriteAccess = !file.canWrite();
    RebelFolderIssue issue = null;
    // At most one issue is reported, in this priority: not a folder, then no write access, then a
    // space in the path.
    if (noFolder) {
      issue = RebelFolderIssue.NOT_A_FOLDER;
    } else if (noWriteAccess) {
      issue = RebelFolderIssue.NO_WRITE_ACCESS;
    } else if (hasSpace) {
      issue = RebelFolderIssue.SPACE_AT_PATH;
    }
    if (issue != null) {
      log.warn("Detected issues in JRebel home folder - " + issue);
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
        .setMessage(new HtmlMessageProducer("JRebel", MESSAGE))
        .immediate()
        .send();
    }
  }

  public static void detectLogFiles() {
    File f = JRebelCommon.getUserHomeDir();
    String[] files = f.list();
    // list() returns null when the path is not a directory or cannot be read.
    if (files == null) {
      return;
    }
    for (String name: files) {
      if (name.endsWith(".log.zip") || name.endsWith(".log")) {
        log.info("log file: {}", name);
      }
    }
  }
}
