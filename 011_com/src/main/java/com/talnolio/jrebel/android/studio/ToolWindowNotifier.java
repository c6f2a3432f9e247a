/*
 * Static helpers for the plug-in's tool window: showing a balloon from a Tooltip and removing run
 * content tied to an execution id. Both pick the window title from whether the invoked service was
 * started with the debugger, so balloons and removals target the same window.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.zt.jrebel.android.ide.spi.json.Tooltip;

import java.util.function.Supplier;
import java.util.stream.Stream;

@SuppressWarnings("WeakerAccess")
public class ToolWindowNotifier {

  public static void showTooltipBalloon(Project project, ServiceInfo serviceInfo, Tooltip tooltip) {
    MessageType type;
    // Any type other than INFO, WARNING or ERROR throws instead of showing a balloon.
    switch (tooltip.type()) {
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
        throw new IllegalStateException("Unknown tool window balloon type");
    }

    ToolWindowManager windowManager = ToolWindowManager.getInstance(project);
    windowManager.notifyByBalloon(toolWindowTitle(serviceInfo), type, tooltip.message());
  }

  public static void removeContentWhen(Project project, ServiceInfo serviceInfo, long executionId, Supplier<Boolean> valueGetter) {
    ToolWindowManager windowManager = ToolWindowManager.getInstance(project);
    ToolWindow window = windowManager.getToolWindow(toolWindowTitle(serviceInfo));
    ContentManager contentManager = window.getContentManager();
    // Takes the first content with a matching execution id; with no match nothing is scheduled.
    Content content = Stream.of(contentManager.getContents()).filter(x -> x.getExecutionId() == executionId).findFirst().orElse(null);
    if (content != null) {
      // The condition is checked later on the event dispatch thread, not now, and the content is
      // removed only if it then returns true.
      ApplicationManager.getApplication().invokeLater(() -> removeIfTrue(valueGetter, contentManager, content));
    }
  }

  private static String toolWindowTitle(ServiceInfo serviceInfo) {
    return serviceInfo.getInvokedService().isStartedWithDebugger() ? "Debug with JRebel for Android" : "JRebel for Android";
  }

  private static void removeIfTrue(Supplier<Boolean> valueGetter, ContentManager contentManager, Content content) {
    if (valueGetter.get()) {
      // Passing true also disposes the removed content.
      contentManager.removeContent(content, true);
    }
  }
}
