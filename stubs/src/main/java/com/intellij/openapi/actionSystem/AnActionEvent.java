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

  public Project getProject() {
    return DataKeys.PROJECT.getData(dataContext);
  }
}
