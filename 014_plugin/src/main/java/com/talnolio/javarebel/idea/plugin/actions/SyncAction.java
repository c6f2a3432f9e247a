/*
 * Synchronizes a single module over remoting. update shows the action only for modules whose
 * JRebel facet has remoting enabled, and enables it only when the facet is ready and the project's
 * SyncResultManager is not awaiting a project-wide sync. actionPerformed hands the module's
 * RemotingComponent to SynchronizationService.create.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.remoting.SynchronizationService;

public class SyncAction extends AnAction {

  public SyncAction() {
    super();
  }

  public void actionPerformed(AnActionEvent e) {
    // Relies on update having hidden the action when no module is present.
    final Module module = DataKeys.MODULE.getData(e.getDataContext());
    synchronize(module);
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    if (module != null) {
      JRebelFacet facet = JRebelFacet.getInstance(module);
      SyncResultManager manager = SyncResultManager.getInstance(module.getProject());
      presentation.setVisible(facet != null && facet.getConfiguration().isRemotingEnabled());
      // Disabled while a project-wide sync is still collecting results, so the two kinds of sync
      // do not overlap.
      presentation.setEnabled(facet != null && facet.isReadyToRemote() && !manager.isWaitingForResults());
    } else {
      presentation.setVisible(false);
    }
  }

  public void synchronize(Module module) {
    RemotingComponent remotingComponent = module.getComponent(RemotingComponent.class);
    SynchronizationService.create(remotingComponent);
  }
}
