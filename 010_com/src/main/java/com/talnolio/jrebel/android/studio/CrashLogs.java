/*
 * Gathers log files to attach to user feedback and remembers which module last ran.
 * markLastRanModule stores that module's app id in the application-wide PropertiesComponent, and
 * getLastRanApplicationId reads it back. collectFeedbackLogs takes such an id and combines
 * project, IDE and Gradle logs. All three collectors look under the same logs directory, taken
 * from JRebelApplicationComponent's distribution. Each returns the .log files it finds
 * recursively, or an empty list when the folder is missing, unreadable or not a directory.
 * isSupportedBuild is a separate check on the running IDE's build number.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.module.Module;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class CrashLogs {

  private static final Logger logger = LogFactory.getLogger(CrashLogs.class);

  public static void markLastRanModule(Module module) {
    logger.b("Marking {} as the last heard module for submitting feedback", module);
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    // The value is what getLastRanApplicationId later returns; each call overwrites it, so only
    // the most recent module is kept.
    propertiesComponent.setValue("PROJECT_LAST_RAN_APPLICATION_ID", AppIdentifiers.getAppId(module));
  }

  public static String getLastRanApplicationId() {
    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance();
    if (!propertiesComponent.isValueSet("PROJECT_LAST_RAN_APPLICATION_ID")) {
      // An unset key yields the empty string, which collectFeedbackLogs treats as no project and
      // so skips project logs.
      return "";
    }
    return propertiesComponent.getValue("PROJECT_LAST_RAN_APPLICATION_ID", "");
  }

  public static Collection<File> collectFeedbackLogs(String lastRanProjectId) {
    // A fresh ArrayList is needed because the collectors may return the immutable
    // Collections.emptyList; the result order is project logs, then IDE logs, then Gradle logs.
    Collection<File> logs = new ArrayList<File>();

    if (lastRanProjectId != null && lastRanProjectId.length() > 0) {
      logs.addAll(collectProjectLogs(lastRanProjectId));
    } else {
      logger.f("No project is ran before - no logs to submit.");
    }
    // IDE and Gradle logs are added whether or not a project id was given.
    logs.addAll(collectIdeLogs());
    logs.addAll(collectGradleLogs());

    return logs;
  }

  public static Collection<File> collectProjectLogs(String projectId) {
    File userJrLogDir = JRebelApplicationComponent.getFilesComponent().getDistribution().getLogsDir();
    // projectId must not be null, since length() is called on it; collectFeedbackLogs filters out
    // null and empty ids before calling here.
    if (projectId.length() == 0) {
      return Collections.emptyList();
    }

    // For the id com.example.app the search root is the com.example.app folder inside the logs
    // directory.
    File projectLogs = new File(userJrLogDir, projectId);
    //If the directory doesn't exist or we received a file rather than directory - bail out
    if (!projectLogs.exists() || !projectLogs.canRead() || !projectLogs.isDirectory()) {
      logger.c("Logs directory exists: {} is readable: {} and is a directory: {}",
          projectLogs.exists(), projectLogs.canRead(), projectLogs.isDirectory());
      return Collections.emptyList();
    }

    // listFiles with the extension log and recursive set to true returns every file ending in .log
    // in this folder and in all of its subfolders.
    Collection<File> logFiles = FileUtils.listFiles(projectLogs, new String[]{"log"}, true);

    logger.d("Found {} log files from {} to include to feedback", logFiles.size(), projectLogs);
    return logFiles;
  }

  public static Collection<File> collectIdeLogs() {
    logger.d("Looking for debug logs");

    File userJrLogs = JRebelApplicationComponent.getFilesComponent().getDistribution().getLogsDir();
    File ideLogs = new File(userJrLogs, "ide");

    if (!ideLogs.exists() || !ideLogs.canRead() || !ideLogs.isDirectory()) {
      logger.b("Not sending IDE logs, exists: {} readable: {} directory: {}",
          ideLogs.exists(), ideLogs.canRead(), ideLogs.isDirectory());
      return Collections.emptyList();
    }

    Collection<File> logFiles = FileUtils.listFiles(ideLogs, new String[]{"log"}, true);
    logger.b("Found {} IDE log files from {} to include in feedback", logFiles.size(), ideLogs);
    return logFiles;
  }

  public static boolean isSupportedBuild() {
    int ideVersion = ApplicationInfo.getInstance().getBuild().getBuildNumber();

    // Returns true for exactly one build number and for every build at or above the second
    // threshold; a build between the two, such as 2320000, returns false.
    if (ideVersion == 2314126) {
      return true;
    }
    if (ideVersion >= 2343905) {
      return true;
    }
    return false;
  }

  public static Collection<File> collectGradleLogs() {
    logger.d("Looking for debug logs");

    File userJrLogs = JRebelApplicationComponent.getFilesComponent().getDistribution().getLogsDir();
    // Gradle logs sit in the gradle subfolder of the same logs directory used for IDE and project
    // logs.
    File ideLogs = new File(userJrLogs, "gradle");

    if (!ideLogs.exists() || !ideLogs.canRead() || !ideLogs.isDirectory()) {
      logger.b("Not sending Gradle logs, exists: {} readable: {} directory: {}",
          ideLogs.exists(), ideLogs.canRead(), ideLogs.isDirectory());
      return Collections.emptyList();
    }

    Collection<File> logFiles = FileUtils.listFiles(ideLogs, new String[]{"log"}, true);
    logger.b("Found {} Gradle log files from {} to include in feedback", logFiles.size(), ideLogs);
    return logFiles;
  }
}
