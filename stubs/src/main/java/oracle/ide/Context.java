package oracle.ide;

import oracle.ide.model.Project;

/** Stand-in for JDeveloper's Context: what an action works on (here the selected project). */
public class Context {
  private final Project project;

  public Context(Project project) {
    this.project = project;
  }

  public Project getProject() {
    return project;
  }
}
