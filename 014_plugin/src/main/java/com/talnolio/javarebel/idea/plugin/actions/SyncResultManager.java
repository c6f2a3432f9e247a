/*
 * Tallies per-module synchronization outcomes for one project and shows a summary popup once every
 * module has reported. getInstance keeps one manager per Project in a static map. reInit resets
 * the counters and sets the expected total to the project's module count, and each notifyResult
 * records one outcome. When the count reaches that total, notifyResults builds HTML text for
 * PopupManager. The counter methods are synchronized; getInstance is not.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;

import java.util.HashMap;
import java.util.Map;

public class SyncResultManager {

  public static final int RESULT_OK = 0;
  public static final int RESULT_FAIL = 1;
  public static final int RESULT_IGNORE = 2;
  public static final int RESULT_NOT_REMOTING = 3;

  /**
   * One manager per Project, created lazily; entries are never removed here.
   */
  private static Map<Project, SyncResultManager> map = new HashMap<Project, SyncResultManager>();

  private Project project;
  private int moduleCount = 0;
  private int count = 0;
  private int ok = 0;
  private int error = 0;
  private int ignore = 0; // Nothing to synchronize - no changes.
  private int notRemoting = 0; // Module is not remoting enabled

  private SyncResultManager(Project project) {
    this.project = project;
  }

  public static SyncResultManager getInstance(Project project) {
    SyncResultManager manager = map.get(project);
    if (manager == null) {
      manager = new SyncResultManager(project);
      map.put(project, manager);
    }
    return manager;
  }

  public synchronized boolean isWaitingForResults() {
    // True between reInit and the last expected notifyResult; before any reInit both are 0, so
    // false.
    return count < moduleCount;
  }

  public synchronized void reInit() {
    if (count < moduleCount) {
      RebelLog.debug("Warning, started syncing all modules before previous sync finished");
    }
    // The expected total covers every module, not only remoting ones, so each module must report
    // exactly once for the popup to show.
    this.moduleCount = ModuleManager.getInstance(project).getModules().length;
    ok = 0;
    error = 0;
    ignore = 0;
    count = 0;
    notRemoting = 0;
  }

  public synchronized void notifyResult(int result) {
    // Unknown codes match no case but are still counted below.
    switch (result) {
      case RESULT_OK:
        ok++;
        break;
      case RESULT_FAIL:
        error++;
        break;
      case RESULT_IGNORE:
        ignore++;
        break;
      case RESULT_NOT_REMOTING:
        notRemoting++;
        break;
    }

    count++;
    // Equality, so the popup fires once: with 3 modules it shows on the third report, and any
    // later reports do not trigger it again.
    if (count == moduleCount) {
      notifyResults();
    }
  }

  private void notifyResults() {
    String text;
    if (count == 0) {
      text = "No modules available for remoting, set up remoting first";
    } else if (ok == count) { // everything was ok
      text = "All changed " + (moduleCount != ok ? "Remoting " : "") + "modules synchronized";
    } else if (ignore == count) { // nothing was changed.
      text = "Nothing to synchronize.";
    } else {
      // With 4 modules, 2 OK, 1 failed and 1 not remoting this reads "2 out of 4 modules
      // synchronized" plus the idea.log hint, then the Results lines list Synchronized 2, Errors 1
      // and Modules not remoting 1.
      text = ok + " out of " + moduleCount + " modules synchronized<br/>" + ( error > 0 ? "See idea.log for errors." : "" );
    }

    text += "<br/><br/>Results:";

    
    
    if (ok > 0) {
      text += "<br/>Synchronized: " + ok;
    } else {
      text += "<br/>No modules synchronized";
    }

    if (ignore > 0) {
      text += "<br/>Ignored: " + ignore;
    }

    if (error > 0) {
      text += "<br/>Errors: " + error;
    }

    if (notRemoting > 0) {
      text += "<br/>Modules not remoting: " + notRemoting;
    }

    PopupManager.create(project).setShowAlways().setText(text).execute();
  }
}
