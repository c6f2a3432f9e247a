package oracle.adfdtinternal.model.ide.settings;

import java.io.File;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;

/** Stand-in for JDeveloper's ADFMSettings: a project's ADF model source directory (adfmsrc). */
public class ADFMSettings {
  private final Project project;

  private ADFMSettings(Project project) {
    this.project = project;
  }

  public static ADFMSettings getInstance(Project project) {
    return new ADFMSettings(project);
  }

  public ContentSet getContentSet() {
    return new ContentSet(new File(project.getBaseDirectory(), "adfmsrc"));
  }
}
