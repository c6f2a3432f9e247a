package com.intellij.openapi.actionSystem;

/** Stand-in for IntelliJ IDEA's AnAction: a menu or toolbar action that plugin.xml registers. */
public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();

  public AnAction() {
  }

  public final Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public abstract void actionPerformed(AnActionEvent e);

  public void update(AnActionEvent e) {
  }
}
