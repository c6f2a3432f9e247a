package oracle.ide.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for JDeveloper's Workspace (an application): its projects. */
public class Workspace {
  private final List<Project> projects = new ArrayList<Project>();

  public List<Project> projects() {
    return projects;
  }
}
