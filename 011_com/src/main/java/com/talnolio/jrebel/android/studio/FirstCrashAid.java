/*
 * Decides whether to show the first-usage crash aid feedback dialog for a project, and reports the
 * user's answer to metrics. Each CrashAidTrigger keeps its own persisted deadline per project:
 * setDeadline stores now plus 30 seconds, and setBuildFailureDeadline stores now. tryShowDialog
 * shows the dialog only while that deadline has not passed and the user is still on the first
 * installed version. When a dialog is shown and no deadline was stored, one is stamped at the
 * current time, which closes the window for later calls. selectTaskGroup records which Gradle task
 * group a failure belongs to, and only GradleBuildFailure reports carry that group.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.version.JRebelVersion;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstCrashAid {

  static final Logger logger = LoggerFactory.getLogger(FirstCrashAid.class);

  /**
   * Time window after {@link #setDeadline} during which the crash aid may still show up.
   */
  private static final long DEADLINE_MILLIS = TimeUnit.SECONDS.toMillis(30);

  /**
   * Gradle task groups a build failure can be attributed to;
   * the matched group is reported along with the crash aid feedback.
   */
  public enum BuildTaskGroup implements Predicate {

    /**
     * Example: compileDebugKotlin starts with compile and ends with Kotlin, so it falls into
     * CompileKotlin. An empty suffix matches any ending, so jrebelPrepareDebug falls into
     * JrebelPrepare.
     */
    CompileResources("compileJrebel", "Resources"),
    MergeResources("merge", "Resources"),
    ProcessResources("process", "Resources"),
    Kapt("kapt", "Kotlin"),
    CompileKotlin("compile", "Kotlin"),
    CompileJava("compile", "JavaWithJavac"),

    JrebelCompile("jrebelCompile", ""),
    JrebelPrepare("jrebelPrepare", "");

    private final String taskPrefix;
    private final String taskSuffix;

    BuildTaskGroup(String taskPrefix, String taskSuffix) {
      this.taskPrefix = taskPrefix;
      this.taskSuffix = taskSuffix;
    }

    public boolean matches(String taskName) {
      return taskName.startsWith(taskPrefix) && taskName.endsWith(taskSuffix);
    }

    /**
     * Predicate is raw, so test casts its argument; passing anything other than a String throws
     * ClassCastException.
     */
    @Override
    public boolean test(Object o) {
      return matches((String) o);
    }
  }

  public enum CrashAidTrigger {
    GradleBuildFailure, RunApplicationCrash, ApplyChangesApplicationCrash;

    /**
     * The key combines the project's location hash with the trigger name, so each project and
     * trigger pair keeps its own deadline, for example one ending in .GradleBuildFailure.
     */
    String deadlineKey(Project project) {
      return "JRebelAndroidPlugin.FirstUsageCrashAidDeadline." + project.getLocationHash() +
             "." + name();
    }
  }

  private final PropertiesComponent properties;
  private final String dialogId;
  private CrashAidTrigger deadlineTrigger;
  /**
   * Keeps the last matched group; a taskId that matches no group leaves the earlier value in
   * place.
   */
  private volatile BuildTaskGroup taskGroup;

  public FirstCrashAid(PropertiesComponent properties, String dialogId) {
    this.properties = properties;
    this.dialogId = dialogId;
  }

  /**
   * Shows the crash aid for the trigger of the last deadline set,
   * or for an application crash when none was set.
   */
  public void maybeShowDialog(Project project) {
    CrashAidTrigger trigger = deadlineTrigger;
    if (trigger == null) {
      trigger = CrashAidTrigger.RunApplicationCrash;
    }
    tryShowDialog(project, trigger);
  }

  /**
   * Returns true when the dialog was scheduled, and false when the version check fails or the
   * stored deadline for this trigger lies in the past.
   */
  public boolean tryShowDialog(Project project, CrashAidTrigger trigger) {
    String key = trigger.deadlineKey(project);

    // A missing value makes Long.valueOf throw NumberFormatException, as a non-numeric one does;
    // parseDeadline turns both into null, which counts as no deadline and lets the dialog show.
    return showIfEligible(project, key, trigger, parseDeadline(properties.getValue(key)));
  }

  private boolean showIfEligible(final Project project, String key, final CrashAidTrigger trigger,
                                 Long deadline) {
    if (!isVersionEligible()) {
      return false;
    }
    // deadline already passed
    if (deadline != null && deadline < System.currentTimeMillis()) {
      return false;
    }
    // set deadline to now so the crash aid does not show again
    if (!properties.isValueSet(key)) {
      properties.setValue(key, String.valueOf(System.currentTimeMillis()));
    }

    // Metrics and the task group name are captured now, on the calling thread, and passed into the
    // later UI callback.
    final IdeMetrics metrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
    final String taskGroupName = trigger != CrashAidTrigger.GradleBuildFailure
                                 ? null : taskGroup == null ? null : taskGroup.name();

    // invokeLater queues showDialog on the UI thread, so true is returned before the dialog
    // appears.
    ApplicationManager.getApplication().invokeLater(() -> showDialog(project, metrics, trigger, taskGroupName));
    return true;
  }

  /**
   * Only the first call per key stores a value: a call at time T stores T+30000 ms, and later
   * calls keep it. deadlineTrigger is updated on every call.
   */
  public void setDeadline(Project project, CrashAidTrigger trigger) {
    this.deadlineTrigger = trigger;
    String key = trigger.deadlineKey(project);
    if (!properties.isValueSet(key)) {
      properties.setValue(key, String.valueOf(System.currentTimeMillis() + DEADLINE_MILLIS));
    }
  }

  /**
   * Sets the build failure deadline to now, unless one is already set.
   */
  public void setBuildFailureDeadline(Project project) {
    String key = CrashAidTrigger.GradleBuildFailure.deadlineKey(project);
    // Once this value is stored, tryShowDialog for GradleBuildFailure returns false as soon as the
    // clock has moved past it.
    if (!properties.isValueSet(key)) {
      properties.setValue(key, String.valueOf(System.currentTimeMillis()));
    }
  }

  /**
   * True when no first installed version is recorded, or when it is not older than the running
   * version, so only users still on their first installed version qualify.
   */
  private boolean isVersionEligible() {
    MetricsComponent component = JRebelApplicationComponent.getMetricsComponent();
    JRebelVersion firstInstalledVersion = component.getFirstInstalledVersion();
    JRebelVersion curVersion = component.getVersion();
    if (firstInstalledVersion == null) {
      return true;
    }
    return !firstInstalledVersion.isOlderThan(curVersion);
  }

  private Long parseDeadline(String value) {
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Keeps only the part after the last colon, so :app:compileDebugKotlin becomes
   * compileDebugKotlin. With no colon, lastIndexOf returns -1 and the whole id is used; null ids
   * are ignored.
   */
  public void selectTaskGroup(String taskId) {
    if (taskId != null) {
      String gradleTaskId = taskId.substring(taskId.lastIndexOf(':') + 1);
      for (BuildTaskGroup group : BuildTaskGroup.values()) {
        if (group.matches(gradleTaskId)) {
          taskGroup = group;
          return;
        }
      }
    }
  }

  private void showDialog(final Project project, final IdeMetrics metrics,
                          final CrashAidTrigger trigger, final String group) {
    // Any exception while showing is logged and sent to ErrorReporter instead of escaping the UI
    // callback.
    try {
      DialogFactory.showSelectionDialog(project, dialogId, dialogResult ->
          reportResult(metrics, trigger, group, dialogResult));
    } catch (Exception e) {
      logger.debug("Failed to show first crash aid dialog", e);
      ErrorReporter.report(project, e);
    }
  }

  /**
   * Sends nothing when metrics were unavailable at scheduling time; taskGroup is null for every
   * trigger other than GradleBuildFailure.
   */
  private static void reportResult(IdeMetrics metrics, CrashAidTrigger trigger,
                                   String taskGroup, CrashReportDialog.Result r) {
    if (metrics != null) {
      metrics.crashAidFeedback(trigger.name(), r.getChoice().name(), r.isIncludeLogs(), r.isShareEmail(),
                               taskGroup);
    }
  }

}
