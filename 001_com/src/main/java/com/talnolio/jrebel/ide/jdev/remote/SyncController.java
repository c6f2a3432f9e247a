/*
 * Backs the IDE action that pushes projects with per-module remote server settings to their
 * servers. update enables the action only when at least one workspace project has remote support
 * turned on and its server selection set to MODULE. handleEvent collects those same projects and
 * builds each one's remote configuration from its rebel.xml and rebel-remote XML files, then hands
 * them to SyncRunnable. That runnable runs under a progress bar, schedules one sync per module
 * through IdeRemoting, and waits on a latch until every sync callback has fired before closing the
 * bar.
 */
package com.talnolio.jrebel.ide.jdev.remote;

import com.talnolio.jrebel.ide.jdev.JDeveloperProject;
import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelXmlSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.ProgressBar;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public class SyncController implements Controller {

  @Override
  public boolean handleEvent(IdeAction ideAction, Context context) {
    List<JDevRemoteModule> remoteModules = new ArrayList<>();
    for (Project project : context.getWorkspace().projects()) {
      JDeveloperProject ideModule = new JDeveloperProject(project);
      if (!this.isRemotingConfiguredFor(ideModule)) {
        continue;
      }
      File projectDir = ideModule.getBaseDirectory();
      ConfigurationBuilder builder = new ConfigurationBuilder(
          new RebelXmlSource(RebelXmlUtil.getRebelXmlFile(project)),
          new RebelRemoteXmlSource(RebelXmlUtil.getRebelRemoteXmlFile(project)),
          projectDir, projectDir.getParentFile());
      remoteModules.add(new JDevRemoteModule(ideModule, project, builder.build()));
    }

    // When no project qualifies, nothing is scheduled and no progress bar appears; only a console
    // message is written.
    if (remoteModules.isEmpty()) {
      JRebelConsole.getInstance().info("Didn't find any projects with remote server confguration");
      return false;
    }

    SyncRunnable task = new SyncRunnable(remoteModules);
    ProgressBar progress = new ProgressBar(Ide.getMainWindow(), "JRebel", task, true);
    // This must come before start, because run() ends by calling setDoneStatus on this field and
    // would hit a null otherwise.
    task.setProgress(progress);
    progress.setCancelable(false);
    progress.start("Synchronizing " + remoteModules.size() + " project(s)...", null);
    return false;
  }

  @Override
  public boolean update(IdeAction ideAction, Context context) {
    boolean enabled = false;
    Workspace workspace = context.getWorkspace();
    if (workspace != null) {
      for (Project project : workspace.projects()) {
        JDeveloperProject ideModule = new JDeveloperProject(project);
        if (this.isRemotingConfiguredFor(ideModule)) {
          enabled = true;
          break;
        }
      }
    }
    // A null workspace leaves enabled false, so the action is disabled and its tooltip points the
    // user to the project properties.
    setEnabled(enabled, ideAction);
    return true;
  }

  private boolean isRemotingConfiguredFor(JDeveloperProject ideModule) {
    // Short-circuits, so the server selection is looked up only when the module has remote support
    // enabled.
    return ideModule.isRemoteServerSupportEnabled() &&
        IdeRemoting.getInstance().getConfigurations().getServerSelection(ideModule)
            == RemoteServerConfigurations.ServerSelection.MODULE;
  }

  private void setEnabled(boolean enabled, IdeAction ideAction) {
    if (enabled) {
      ideAction.setEnabled(true);
      ideAction.putValue(IdeAction.SHORT_DESCRIPTION, "Sync remote projects to server");
    } else {
      ideAction.setEnabled(false);
      ideAction.putValue(IdeAction.SHORT_DESCRIPTION,
          "Set up JRebel remote server syncing in project properties > JRebel");
    }
  }

  private static class SyncRunnable implements Runnable {

    private final List<JDevRemoteModule> remoteModules;
    private ProgressBar progress;

    SyncRunnable(List<JDevRemoteModule> remoteModules) {
      this.remoteModules = remoteModules;
    }

    void setProgress(ProgressBar progress) {
      this.progress = progress;
    }

    @Override
    public void run() {
      JRebelConsole console = JRebelConsole.getInstance();
      try {
        // The latch starts with one count per module, and each scheduled sync counts down once
        // through its callback. await therefore returns only after all of them report; for
        // example, three modules start the latch at 3 and need three callbacks.
        CountDownLatch latch = new CountDownLatch(this.remoteModules.size());
        for (JDevRemoteModule remoteModule : this.remoteModules) {
          console.info("Synchronizing " + remoteModule.getName());
          remoteModule.collectFilesForSync();
          RemoteServers servers = IdeRemoting.getInstance().getServers();
          // The settings flag this sync as manual and turn off sync-on-build for it.
          servers.scheduleSync(remoteModule,
              latch::countDown,
              new SyncOperationSettings().setManualSync(true).setSyncOnBuild(false));
        }
        // If scheduleSync throws partway through the loop, control jumps to a catch before await,
        // and finally still closes the progress bar.
        latch.await();
      } catch (InterruptedException e) {
        console.error("Sync interrupted", e);
        // Restores the interrupt flag, which is cleared when await throws InterruptedException.
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        console.error("Sync error", e);
      } finally {
        // Runs on every exit path, so the progress bar is never left open after success, failure
        // or interruption.
        this.progress.setDoneStatus();
      }
    }
  }
}
