package oracle.jdeveloper.model;

import java.io.File;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;

/** Stand-in for JDeveloper's PathsConfiguration: a project's Java source directory (src). */
public class PathsConfiguration {
  private final Project project;

  private PathsConfiguration(Project project) {
    this.project = project;
  }

  public static PathsConfiguration getInstance(Project project) {
    return new PathsConfiguration(project);
  }

  public ContentSet getJavaContentSet() {
    return new ContentSet(new File(project.getBaseDirectory(), "src"));
  }
}
