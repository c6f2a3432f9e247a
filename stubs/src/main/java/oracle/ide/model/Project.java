package oracle.ide.model;

import java.io.File;
import java.net.MalformedURLException;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

/**
 * Stand-in for JDeveloper's Project: a project of the workspace, here a directory laid out as JDeveloper lays out a
 * new project: Java sources in src, web content in public_html, ADF model sources in adfmsrc, output in classes.
 */
public class Project implements PropertyStorage {
  private final File baseDirectory;
  private final HashStructure properties = new HashStructure();

  public Project(File baseDirectory) {
    this.baseDirectory = baseDirectory;
    try {
      properties.getOrCreateHashStructure("oracle.jdevimpl.config.JProjectPaths").putURL("outputDirectory", new File(baseDirectory, "classes").toURI().toURL());
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String getShortLabel() {
    return baseDirectory.getName();
  }

  public String getBaseDirectory() {
    return baseDirectory.getPath();
  }

  public HashStructure getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return getShortLabel();
  }
}
