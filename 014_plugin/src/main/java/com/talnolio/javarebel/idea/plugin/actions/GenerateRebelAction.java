/*
 * Generates rebel.xml for the module in the current action context. actionPerformed asks for
 * confirmation when the module has no source roots and XMLEntity finds no XML folder for it, then
 * generate runs RebelXML generation; update shows the action only when a module is present.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.XMLEntity;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class GenerateRebelAction extends AnAction {

  @Override
  public void actionPerformed(AnActionEvent e) {
    // update hides the action when there is no module, so module is expected non-null here.
    Module module = DataKeys.MODULE.getData(e.getDataContext());

    ModuleRootManager moduleManager = ModuleRootManager.getInstance(module);
    VirtualFile[] sources = moduleManager.getSourceRoots();

    if (sources.length == 0 && XMLEntity.getXMLFolder(module) == null) {
      int ans = JOptionPane.showConfirmDialog(new JFrame(),
          "Can not locate source path for module: " + module.getName() + "\n" +
              "It is likely that this module should not have JRebel enabled.\n" +
              "For nested modules, please configure inner modules only." + "\n\n" +
              "Do you want to generate the rebel.xml to module root?\n",
          "Generate rebel.xml?", JOptionPane.OK_CANCEL_OPTION);
      // 0 is JOptionPane.OK_OPTION; Cancel or closing the dialog skips generation.
      if (ans == 0) {
        generate(module);
      }
    } else {
      generate(module);
    }
  }

  /**
   * IntelliJ requires changes to project files to run inside a write action; runWriteAction runs
   * the Runnable synchronously.
   */
  private void generate(final Module module) {
    // rebel.xml is generated inside a write action
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        RebelXML.getInstance(module).generate();
      }
    });
  }

  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    presentation.setVisible(module != null);
  }
}
