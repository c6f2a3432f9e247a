/*
 * Records which module was run last and gathers log files to attach to feedback reports.
 * markLastRanModule stores that module's application id in the IDE's application-level properties,
 * and getLastRanModuleId reads it back. collectFeedbackLogs uses the id to pick a per-module
 * subfolder of the plugin logs directory, then adds the ide and gradle subfolders. Each collector
 * returns an empty list when its folder is missing, unreadable or not a directory, so a missing
 * folder does not raise an error.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackLogs {

  private static final Logger log = LoggerFactory.getLogger(FeedbackLogs.class);

  /**
   * ApplicationIds may throw SyncRequiredException, in which case nothing is written and any
   * earlier stored id stays in place.
   */
  public static void markLastRanModule(Module module) throws SyncRequiredException {
    log.debug("Marking {} as the last heard module for submitting feedback", module);

    PropertiesComponent pc = PropertiesComponent.getInstance();
    pc.setValue("PROJECT_LAST_RAN_APPLICATION_ID", ApplicationIds.getApplicationId(module));
  }

  /**
   * Returns an empty string rather than null when no module was marked, which collectFeedbackLogs
   * treats as having no module logs.
   */
  public static String getLastRanModuleId() {
    PropertiesComponent pc = PropertiesComponent.getInstance();
    if (!pc.isValueSet("PROJECT_LAST_RAN_APPLICATION_ID")) {
      return "";
    }
    return pc.getValue("PROJECT_LAST_RAN_APPLICATION_ID", "");
  }

  public static Collection<File> collectFeedbackLogs(String moduleId) {
    Collection<File> result = new ArrayList<>();

    // A null or empty id skips only the module logs; IDE and Gradle logs are still appended, in
    // that order, after any module logs.
    if (moduleId != null && moduleId.length() > 0) {
      result.addAll(collectProjectLogs(moduleId));
    } else {
      log.info("No project is ran before - no logs to submit.");
    }

    result.addAll(collectIdeLogs());
    result.addAll(collectGradleLogs());

    return result;
  }

  public static Collection<File> collectProjectLogs(String moduleId) {
    File logsDir = JRebelApplicationComponent.getFilesComponent().getPaths().getLogsDir();

    // An empty id would make new File(logsDir, "") resolve to the logs root itself, so it returns
    // early instead of listing top-level .log files.
    if (moduleId.length() == 0) {
      return Collections.emptyList();
    }
    
    File moduleLogsDir = new File(logsDir, moduleId);
    if (moduleLogsDir.exists() && moduleLogsDir.canRead() && moduleLogsDir.isDirectory()) {
      // This listing is non-recursive: it takes only the .log files directly in the module folder,
      // while the IDE and Gradle collectors descend into subfolders.
      Collection<File> projectLogs = FileUtils.listFiles(moduleLogsDir, new String[]{"log"}, false);

      log.info("Found {} log files from {} to include to feedback", projectLogs.size(), moduleLogsDir);
      return projectLogs;
    } else {
      log.info("Logs directory exists: {} is readable: {} and is a directory: {}",
               moduleLogsDir.exists(), moduleLogsDir.canRead(), moduleLogsDir.isDirectory());
    }

    return Collections.emptyList();
  }

  public static Collection<File> collectIdeLogs() {
    log.debug("Looking for debug logs");
    File logsDir = JRebelApplicationComponent.getFilesComponent().getPaths().getLogsDir();

    File ideLogsDir = new File(logsDir, "ide");
    if (ideLogsDir.exists() && ideLogsDir.canRead() && ideLogsDir.isDirectory()) {
      // The recursive flag picks up .log files in any nested folder under ide.
      Collection<File> ideLogs = FileUtils.listFiles(ideLogsDir, new String[]{"log"}, true);
      log.debug("Found {} IDE log files from {} to include in feedback", ideLogs.size(), ideLogsDir);
      return ideLogs;
    } else {
      log.debug("Not sending IDE logs, exists: {} readable: {} directory: {}", ideLogsDir.exists(), ideLogsDir.canRead(), ideLogsDir.isDirectory());
    }

    return Collections.emptyList();
  }

  public static Collection<File> collectGradleLogs() {
    log.debug("Looking for debug logs");
    File logsDir = JRebelApplicationComponent.getFilesComponent().getPaths().getLogsDir();

    File gradleLogsDir = new File(logsDir, "gradle");
    if (gradleLogsDir.exists() && gradleLogsDir.canRead() && gradleLogsDir.isDirectory()) {
      Collection<File> gradleLogs = FileUtils.listFiles(gradleLogsDir, new String[]{"log"}, true);
      log.debug("Found {} Gradle log files from {} to include in feedback", gradleLogs.size(), gradleLogsDir);
      return gradleLogs;
    } else {
      log.debug("Not sending Gradle logs, exists: {} readable: {} directory: {}", gradleLogsDir.exists(), gradleLogsDir.canRead(), gradleLogsDir.isDirectory());
    }

    return Collections.emptyList();
  }

  /**
   * This is the same root the collectors use, with module logs in a subfolder named by application
   * id.
   */
  public static File getLogsDirectory() {
    return JRebelApplicationComponent.getFilesComponent().getPaths().getLogsDir();
  }
}
