/*
 * Checks the folder that the configuration reports as the user home directory. One method lists
 * files there that cannot be used, one picks a single folder problem and raises an IDE warning,
 * and one logs the log files it finds. Only the violator check keeps state: a concurrent map from
 * absolute path to the time until which a clean result is trusted, so repeat calls within five
 * seconds skip the disk scan.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RebelBaseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);

  private static final String MESSAGE = "The rebel.base path should not contain spaces and must have read and write permissions. " +
                                        "<a href=\"https://manuals.example/misc/agentsettings.html#base-folder-configuration\">Read more here.</a>";
  /**
   * Maps a path to an expiry time in epoch milliseconds. Only clean results are stored, so a
   * folder with problems is scanned again on every call.
   */
  private static final Map<String, Long> CACHED_OK_VALUE = new ConcurrentHashMap<>();

  @NotNull
  public static List<String> findRebelBaseReadWriteViolators() {
    List<String> notWritableFiles = Collections.emptyList();
    File jrebelBase = JRebelConfiguration.getUserHomeDir();
    long timeToCacheResultInMilliseconds = 5_000L;
    String path = jrebelBase.getAbsolutePath();
    Long cached = CACHED_OK_VALUE.get(path);
    // A cached expiry still in the future means the last scan found nothing, so the empty list is
    // returned without touching the disk.
    if (cached != null && System.currentTimeMillis() < cached) {
      return notWritableFiles;
    }

    if (!jrebelBase.exists()) {
      // no home folder
      return notWritableFiles;
    }

    // If the folder is unreadable, unwritable or not a directory, only the folder's own name is
    // returned.
    if (jrebelBase.canRead() && jrebelBase.canWrite() && jrebelBase.isDirectory()) {
      notWritableFiles = new ArrayList<>();
      for (File file : jrebelBase.listFiles()) {
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        // A file is listed only if its name has a dot, it is not a log, rotated log or backup, and
        // it is neither readable nor writable. Names are lower-cased in English first, so App.LOG
        // is skipped too.
        if (!file.isDirectory()
            && name.contains(".")
            && !name.endsWith(".log") && !name.endsWith(".bak") && !name.contains(".log.")
            && !file.canWrite() && !file.canRead()) {
          notWritableFiles.add(file.getName());
        }
      }
      // A clean scan at time t is reused until t + 5000 ms.
      if (notWritableFiles.isEmpty()) {
        CACHED_OK_VALUE.put(path, System.currentTimeMillis() + timeToCacheResultInMilliseconds);
      }
    } else {
      notWritableFiles = Collections.singletonList(jrebelBase.getName());
    }
    return notWritableFiles;
  }


  public static enum RebelFolderIssue {
    NOT_A_FOLDER,
    SPACE_AT_PATH,
    NO_WRITE_ACCESS;
  }

  public static void checkRebelFolderSource() {
    File file = JRebelConfiguration.getUserHomeDir();
    final String path = FilenameUtils.normalize(file.getAbsolutePath());

    final boolean noFolder = !file.isDirectory();
    final boolean hasSpace = path.contains(" ");
    final boolean noWriteAccess = !file.canWrite();
    RebelFolderIssue issue = null;

    // Only one issue is reported, checked in this order: not a folder, then no write access, then
    // a space in the normalized path. A missing path that contains spaces reports NOT_A_FOLDER.
    if (noFolder) {
      issue = RebelFolderIssue.NOT_A_FOLDER;
    } else if (noWriteAccess) {
      issue = RebelFolderIssue.NO_WRITE_ACCESS;
    } else if (hasSpace) {
      issue = RebelFolderIssue.SPACE_AT_PATH;
    }

    if (issue != null) {
      log.warn("Detected issues in JRebel home folder - " + issue);
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.WARNING)
              .setMessage(new HtmlMessageProducer("JRebel", MESSAGE))
              .immediate().send();
    }
  }

  public static void detectLogFiles() {
    File f = JRebelConfiguration.getUserHomeDir();
    // list gives null when the path is not a directory or cannot be read, and then nothing is
    // logged.
    String[] files = f.list();
    if (files == null) {
      return;
    }
    for (String name : files) {
      if (name.endsWith(".log.zip") || name.endsWith(".log")) {
        log.info("log file: {}", name);
      }
    }
  }
}
