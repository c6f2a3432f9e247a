package oracle.ide.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for JDeveloper's Workspaces: the open applications. */
public class Workspaces {
  private final List<Workspace> workspaces = new ArrayList<Workspace>();

  public List<Workspace> workspaces() {
    return workspaces;
  }
}
