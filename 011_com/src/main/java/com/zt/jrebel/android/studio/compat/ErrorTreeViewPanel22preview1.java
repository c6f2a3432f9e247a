/*
 * Adapts a GradleBuildTreeViewPanel to the ErrorTreeViewPanel interface, forwarding each message
 * and the component lookup to a panel built for the given project.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.invoker.messages.GradleBuildTreeViewPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import javax.swing.JComponent;

class ErrorTreeViewPanel22preview1 implements ErrorTreeViewPanel {
  /**
   * This panel is created once, in the constructor, and every call on this adapter goes to that
   * same panel.
   */
  private final GradleBuildTreeViewPanel wrapped;

  ErrorTreeViewPanel22preview1(Project project) {
    wrapped = new GradleBuildTreeViewPanel(project);
  }

  @Override
  public void addMessage(int type, String[] text, VirtualFile file, int line, int column, Consumer<String> quickFix) {
    wrapped.addMessage(type, text, file, line, column, quickFix);

  }

  @Override
  public JComponent getComponent() {
    return wrapped.getComponent();
  }
}
