package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's Task: work that the progress manager runs. */
public abstract class Task {
  private final Project project;
  private final String title;

  protected Task(Project project, String title) {
    this.project = project;
    this.title = title;
  }

  public Project getProject() {
    return project;
  }

  public String getTitle() {
    return title;
  }

  public abstract void run(ProgressIndicator indicator);

  /** A task that runs in the background. */
  public abstract static class Backgroundable extends Task {
    private final boolean canBeCancelled;

    public Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title);
      this.canBeCancelled = canBeCancelled;
    }

    public boolean isCancellable() {
      return canBeCancelled;
    }

    /** Runs when the user cancelled the task. */
    public void onCancel() {
    }
  }
}
