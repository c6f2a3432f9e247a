/*
 * Shows a project tool-window balloon whose message type is mapped from the tooltip's INFO,
 * WARNING or ERROR type. Its title depends on whether the request is a debug run.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.wm.ToolWindowManager;
import com.zt.jrebel.android.ide.spi.json.Tooltip;

public class BalloonNotifier {

  public static void show(Project project, DebugRequest request, Tooltip msg) {
    MessageType type;
    switch (msg.type) {
      case INFO:
        type = MessageType.INFO;
        break;
      case WARNING:
        type = MessageType.WARNING;
        break;
      case ERROR:
        type = MessageType.ERROR;
        break;
      default:
        // Any other tooltip type throws before anything is shown.
        throw new IllegalStateException("Unknown tool window balloon type");
    }
    ToolWindowManager.getInstance(project).notifyByBalloon(request.isDebug()
                                                           ? "Debug with JRebel for Android"
                                                           : "JRebel for Android", type, msg.message);
  }
}
