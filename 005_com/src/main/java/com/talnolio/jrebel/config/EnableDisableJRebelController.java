/*
 * A toolbar toggle that holds the process-wide JRebel on/off flag, which RebelJavaOptionProvider
 * reads for each launch. Each action event copies the action's checked state into the flag and
 * relabels the action to offer the opposite choice.
 */
package com.talnolio.jrebel.config;

import com.talnolio.jrebel.ide.jdev.util.JRebelConsole;
import com.talnolio.jrebel.util.MsgProvider;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.extension.RegisteredByExtension;

@RegisteredByExtension("com.talnolio.jrebel")
public final class EnableDisableJRebelController implements Controller {

  private static final JRebelConsole consoleLog = JRebelConsole.getInstance();

  /**
   * Volatile so a write from handleEvent is seen by any thread that later calls isJrebelEnabled.
   * It starts as false, so JRebel stays inactive until the toggle is switched on.
   */
  private static volatile boolean jrebelEnabled = false;

  public boolean update(IdeAction ideAction, Context context) {
    return true; // Always enabled.
  }

  public boolean handleEvent(IdeAction ideAction, Context context) {
    // A checked action means enabled. The name and description are then set to the reverse action,
    // so the label always names what the next click does.
    if (ideAction.getState()) {
      consoleLog.info("Enabling JRebel");
      jrebelEnabled = true;
      ideAction.putValue("LongDescription", MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));
      ideAction.putValue("Name", MsgProvider.getMsg("ide.toolbar.action.disable.jrebel"));

    } else {
      consoleLog.info("Disabling JRebel");
      jrebelEnabled = false;
      ideAction.putValue("LongDescription", MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
      ideAction.putValue("Name", MsgProvider.getMsg("ide.toolbar.action.enable.jrebel"));
    }

    return false;
  }

  static boolean isJrebelEnabled() {
    return jrebelEnabled;
  }
}
