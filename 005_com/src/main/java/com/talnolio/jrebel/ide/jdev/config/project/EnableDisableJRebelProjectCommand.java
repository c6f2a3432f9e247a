package com.talnolio.jrebel.ide.jdev.config.project;

import oracle.ide.Ide;

/**
 * The project context menu's "Enable/Disable JRebel" action, declared in extension.xml and handled by
 * {@link EnableDisableJRebelProjectController}.
 */
public final class EnableDisableJRebelProjectCommand {

  public static final String ACTION_ID = "com.talnolio.jrebel.EnableDisableJRebelProject";

  public static int actionId() {
    return Ide.findOrCreateCmdID(ACTION_ID);
  }
}
