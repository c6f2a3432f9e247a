package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's AnActionEvent: the data context of an action's invocation and its presentation. */
public class AnActionEvent {
  private final DataContext dataContext;
  private final Presentation presentation;

  public AnActionEvent(DataContext dataContext, Presentation presentation) {
    this.dataContext = dataContext;
    this.presentation = presentation;
  }

  public DataContext getDataContext() {
    return dataContext;
  }

  public Presentation getPresentation() {
    return presentation;
  }

  /** The input event that invoked the action (the stand-in performs actions without one). */
  public java.awt.event.InputEvent getInputEvent() {
    return null;
  }

  public Project getProject() {
    return DataKeys.PROJECT.getData(dataContext);
  }
}
