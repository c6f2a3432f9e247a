/*
 * Synchronizes every remoting-ready module of a project. actionPerformed runs the work on this
 * action's single background thread: it reinitializes the project's SyncResultManager, then walks
 * all modules, calling synchronize on the RemotingComponent of each ready facet. It reports
 * failures and modules that are not remoting to the manager itself, so the summary popup appears
 * only once the remaining outcomes also reach notifyResult. update enables the action only when
 * some module has remoting enabled and no earlier sync is still awaited.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.NothingToSynchronizeException;
import com.talnolio.javarebel.idea.plugin.remoting.exceptions.RemotingIllegalStateException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SynchronizeProjectAction extends AnAction {

  /**
   * A single thread keeps the work off the UI thread and runs repeated invocations one after
   * another.
   */
  Executor executor = Executors.newSingleThreadExecutor();

  public void actionPerformed(final AnActionEvent e) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        SyncResultManager srm = SyncResultManager.getInstance(e.getProject());
        // Must run before any module reports, so the counters start from zero and the expected
        // total is set.
        srm.reInit();
        Project project = DataKeys.PROJECT.getData(e.getDataContext());
        Module[] modules = ModuleManager.getInstance(project).getModules();
        for (Module module : modules) {
          try {
            JRebelFacet facet = JRebelFacet.getInstance(module);
            if (facet != null && facet.isReadyToRemote()) {
              if (facet.isReadyToRemote()) {
                try {
                  RemotingComponent remotingComponent = module.getComponent(RemotingComponent.class);
                  // NothingToSynchronizeException is swallowed without any notifyResult call from
                  // this loop.
                  remotingComponent.synchronize();
                } catch (NothingToSynchronizeException ignore) {
                } catch (RemotingIllegalStateException ex) {
                  srm.notifyResult(SyncResultManager.RESULT_FAIL);
                  RebelLog.error("Remoting enabled but configuration is incorrect.");
                }
              }
            } else {
              srm.notifyResult(SyncResultManager.RESULT_NOT_REMOTING);
            }
          } catch (Exception ex) {
            RebelLog.error(ex);
          }
        }
      }
    });
  }

  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    // Visible even without a project; it is disabled in that case instead.
    presentation.setVisible(true);

    try {
      Project project = DataKeys.PROJECT.getData(e.getDataContext());
      if (project == null) {
        presentation.setEnabled(false);
        return;
      }
      SyncResultManager manager = SyncResultManager.getInstance(project);

      Module[] modules = ModuleManager.getInstance(project).getModules();

        for (Module module : modules) {
            JRebelFacet facet = JRebelFacet.getInstance(module);
            if (facet != null && facet.getConfiguration().isRemotingEnabled()) {
                // The first remoting-enabled module decides: the action is enabled unless a
                // previous sync is still awaited.
                presentation.setEnabled(!manager.isWaitingForResults());
                return;
            }
        }
      presentation.setEnabled(false);
    } catch (Exception ex) {
      RebelLog.error(ex);
      // Any failure while inspecting modules hides the action rather than disabling it.
      presentation.setVisible(false);
    }
  }
}
