package oracle.jdeveloper.model;

import java.io.File;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;

/** Stand-in for JDeveloper's J2eeSettings: a project's web content directory (public_html). */
public class J2eeSettings {
  private final Project project;

  private J2eeSettings(Project project) {
    this.project = project;
  }

  public static J2eeSettings getInstance(Project project) {
    return new J2eeSettings(project);
  }

  public ContentSet getHtmlContentSet() {
    return new ContentSet(new File(project.getBaseDirectory(), "public_html"));
  }
}
