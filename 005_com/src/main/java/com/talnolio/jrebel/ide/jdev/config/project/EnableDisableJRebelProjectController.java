/*
 * Toggles a project's rebel.xml file and keeps the menu action's label in step with it. The IDE
 * calls update to refresh the label and handleEvent when the action runs. handleEvent removes the
 * file if it is present or generates it if it is absent, then relabels the action. Failures from
 * the XML utility are written to the console, which is then opened, and are not rethrown.
 */
package com.talnolio.jrebel.ide.jdev.config.project;

import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlGenerationException;
import com.talnolio.jrebel.ide.jdev.xml.RebelXmlUtil;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.extension.RegisteredByExtension;
import oracle.ide.model.Project;

/**
 * Controller for doing actual job to enable/disable JRebel feature, generate/delete rebel.xml file for current project
 *
 */
@RegisteredByExtension("com.talnolio.jrebel")
public final class EnableDisableJRebelProjectController implements Controller {
  /**
   * One shared console instance serves every call; each error or status message is followed by
   * openConsole so it becomes visible.
   */
  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();

  /**
   * Returns true on every path, including when the context has no project or the label could not
   * be computed.
   */
  public boolean update(IdeAction ideaction, Context context) {
    if (context.getProject() == null) {
      consoleLog.error("Context doesn't have a project");
      consoleLog.openConsole();
      return true;
    }
    
    try {
      setContextMenuText(ideaction, context.getProject());
    } catch (RebelXmlGenerationException e) {
      consoleLog.error("", e);
      consoleLog.openConsole();
    }
    return true;
  }

  public boolean handleEvent(IdeAction ideaction, Context context) {
    if (context.getProject() == null) {
      consoleLog.error("Context doesn't have a project");
      consoleLog.openConsole();
      return false;
    }
    
    Project project = context.getProject();
    try {
      // Whether rebel.xml exists decides the direction: an existing file counts as enabled, so
      // this call disables, and a missing file leads to generation.
      if (RebelXmlUtil.hasRebelXml(project)) {
        disableJRebel(project);
      } else {
        enableJRebel(project);
      }
      // If removal or generation throws, this relabel is skipped and the action keeps the label it
      // had before.
      setContextMenuText(ideaction, project); // calculate context menu text
    } catch (RebelXmlGenerationException e) {
      consoleLog.error("", e);
      consoleLog.openConsole();
    }
    return false;
  }
  
  private void disableJRebel(Project project) throws RebelXmlGenerationException {
    consoleLog.info("Disabling JRebel for project: " + project);
    consoleLog.openConsole();
    RebelXmlUtil.removeRebelXml(project);
  }
  
  private void enableJRebel(Project project) throws RebelXmlGenerationException {
    consoleLog.info("Enabling JRebel for project: " + project);
    consoleLog.openConsole();
    
    RebelXmlUtil.generateRebelXml(project);
  }
  
  /**
   * Method for updating menu item label. Menu has different label for "Disable JRebel" or "Enable JRebel" based on rebel.xml existence.
   * 
   * @param action action (menu item)
   * @param project the project
   * @see RebelXmlUtil
   */
  private void setContextMenuText(IdeAction action, Project project) throws RebelXmlGenerationException {
    // The check runs again on each call rather than being cached, so the label follows the file
    // even when it changed outside this action; NAME and LONG_DESCRIPTION always get the same
    // text.
    if (RebelXmlUtil.hasRebelXml(project)) {
      action.putValue(IdeAction.LONG_DESCRIPTION, "Disable JRebel");
      action.putValue(IdeAction.NAME, "Disable JRebel");
    } else {
      action.putValue(IdeAction.LONG_DESCRIPTION, "Enable JRebel");
      action.putValue(IdeAction.NAME, "Enable JRebel");
    }
  }

}
