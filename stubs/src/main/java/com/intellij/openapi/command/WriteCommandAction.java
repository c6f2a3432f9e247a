package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/** Stand-in for IntelliJ IDEA's WriteCommandAction: runs in a write action (the stand-in has no undo). */
public abstract class WriteCommandAction {
  protected WriteCommandAction(Project project, String commandName, PsiFile... files) {
  }

  protected abstract void run() throws Throwable;

  public void execute() {
    ApplicationManager.getApplication().runWriteAction(() -> {
      try {
        run();
      } catch (RuntimeException e) {
        throw e;
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    });
  }

  public abstract static class Simple extends WriteCommandAction {
    protected Simple(Project project, String commandName, PsiFile... files) {
      super(project, commandName, files);
    }
  }
}
