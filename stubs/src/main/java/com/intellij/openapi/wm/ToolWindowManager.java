package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Stand-in for IntelliJ IDEA's ToolWindowManager: a tool window's balloon shows at the bottom left of the project frame. */
public class ToolWindowManager {
  private final Project project;

  private final java.util.Map<String, ToolWindow> toolWindows = new java.util.concurrent.ConcurrentHashMap<String, ToolWindow>();

  public ToolWindowManager(Project project) {
    this.project = project;
  }

  /** The tool window of the id (the stand-in makes each on first use). */
  public ToolWindow getToolWindow(String id) {
    return toolWindows.computeIfAbsent(id, i -> new ToolWindow());
  }

  public static ToolWindowManager getInstance(Project project) {
    return project.getService(ToolWindowManager.class);
  }

  public void notifyByBalloon(String toolWindowId, MessageType type, String htmlBody) {
    final Balloon balloon = JBPopupFactory.getInstance()
        .createHtmlTextBalloonBuilder(htmlBody, null, type.getPopupBackground(), null).setFadeoutTime(10000).createBalloon();
    SwingUtilities.invokeLater(() -> {
      JFrame frame = WindowManager.getInstance().getFrame(project);
      if (frame != null) balloon.show(new RelativePoint(frame.getContentPane(), new Point(400, frame.getContentPane().getHeight())), Balloon.Position.above);
    });
  }
}
