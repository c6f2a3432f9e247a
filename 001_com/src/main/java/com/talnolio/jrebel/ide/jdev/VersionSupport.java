package com.talnolio.jrebel.ide.jdev;

import java.util.List;

import oracle.ide.model.Project;

/**
 * What differs between the JDeveloper versions the add-in is built for; the build for a version has its
 * com.talnolio.jrebel.VersionSupportImpl.
 */
public abstract class VersionSupport {

  private static VersionSupport instance;

  public static synchronized VersionSupport getInstance() {
    if (instance == null) {
      try {
        instance = (VersionSupport) Class.forName("com.talnolio.jrebel.VersionSupportImpl").getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("No VersionSupportImpl for this JDeveloper", e);
      }
    }
    return instance;
  }

  public abstract String getOracleHomeProperty();

  public abstract String getGriffinJarPath();

  public abstract List<String> getDeploymentProfilesJarUrls(Project project);
}
