/*
 * Toolbar toggle that holds the JRebel enabled flag in a static field, which
 * RebelJavaOptionProvider reads through isJrebelEnabled. On each event the flag follows the
 * action's checked state, and the action's name and long description switch to the opposite
 * command.
 */
package com.talnolio.jrebel.config;

import com.talnolio.jrebel.util.JRebelConsole;
import com.talnolio.jrebel.util.MsgProvider;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.extension.RegisteredByExtension;

@RegisteredByExtension("com.talnolio.jrebel")
public final class EnableDisableJRebelController implements Controller {

  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();
  /**
   * Not persisted and not tied to RebelIdePreferences: it starts false each time the class loads,
   * so launches get no JRebel options until the toggle is checked.
   */
  private static volatile boolean jrebelEnabled = false;

  @Override
  public boolean update(IdeAction ideAction, Context context) {
    return true;
  }

  @Override
  public boolean handleEvent(IdeAction ideAction, Context context) {
    // Checked state true means the user just enabled JRebel, so the label now offers to disable
    // it.
    if (ideAction.getState()) {
      consoleLog.info("Enabling JRebel");
      jrebelEnabled = true;
      ideAction.putValue(IdeAction.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
      ideAction.putValue(IdeAction.NAME, MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
    } else {
      consoleLog.info("Disabling JRebel");
      jrebelEnabled = false;
      ideAction.putValue(IdeAction.LONG_DESCRIPTION, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
      ideAction.putValue(IdeAction.NAME, MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
    }
    return false;
  }

  static boolean isJrebelEnabled() {
    return jrebelEnabled;
  }

}
