/*
 * Fluent builder that adds actions and separators to the plugin's Tools submenu group. create
 * looks up that group in the action manager. Each addAction registers a new action under its id
 * and appends it to the group, and the action's handler receives the project from the event.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ToolsMenuBuilder {
  static final Logger LOG = LoggerFactory.getLogger(ToolsMenuBuilder.class);

  private final ActionManager actionManager;
  private final DefaultActionGroup toolsGroup;

  public static ToolsMenuBuilder create() {
    ActionManager actionManager = ActionManager.getInstance();
    // The cast assumes the id maps to a DefaultActionGroup; an unregistered id gives null here.
    DefaultActionGroup toolsGroup = (DefaultActionGroup)actionManager.getAction("Tools.JRebelAndroid");
    return new ToolsMenuBuilder(actionManager, toolsGroup);
  }

  /**
   * Tools -> JRebelAndroid submenu
   * @param actionManager Main action manager
   * @param toolsGroup Group
   */
  public ToolsMenuBuilder(ActionManager actionManager,
      DefaultActionGroup toolsGroup) {
    this.actionManager = actionManager;
    this.toolsGroup = toolsGroup;
  }

  public ToolsMenuBuilder addSeparator() {
    toolsGroup.addSeparator();
    return this;
  }

  public ToolsMenuBuilder addAction(final String actionId, final ActionHandler actionHandler) {

    // The id also serves as the menu text.
    AnAction action = new AnAction(actionId) {
            @Override
            public void actionPerformed(AnActionEvent e) {
              LOG.debug("Performing test action: {}", actionId);
              // The project may be null when the event has no project in its context.
              actionHandler.actionPerformed(e.getData(PlatformDataKeys.PROJECT));
            }
          };

    // Registering makes the action findable by id through the action manager, besides showing it
    // in the menu.
    actionManager.registerAction(actionId, action);
    toolsGroup.add(action);
    return this;
  }

}
