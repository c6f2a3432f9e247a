package oracle.ide.model;

import java.io.File;

/** Stand-in for JDeveloper's Project: a project of the workspace, here a directory. */
public class Project {
  private final File baseDirectory;

  public Project(File baseDirectory) {
    this.baseDirectory = baseDirectory;
  }

  public String getShortLabel() {
    return baseDirectory.getName();
  }

  public String getBaseDirectory() {
    return baseDirectory.getPath();
  }

  @Override
  public String toString() {
    return getShortLabel();
  }
}
