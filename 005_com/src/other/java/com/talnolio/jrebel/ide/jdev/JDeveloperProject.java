/*
 * Adapts an IDE Project to the IdeModule type, exposing the project's short label as its name and
 * a preferences storage that is obtained once per wrapper.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;

import oracle.ide.model.Project;

/**
 * Wrapper over {@link Project} with some helper methods.
 */
public class JDeveloperProject extends IdeModule {

  private final Project project;
  private final PropertyStorageBackedStorage storage;





  public JDeveloperProject(Project project) {
    this.project = project;

    // The storage is looked up at construction and kept for the wrapper's lifetime; storage()
    // returns this same instance typed as IdeStorage.
    this.storage = JDeveloperStorageAdapter.getProjectPreferencesStorage(project);
  }
  public IdeStorage storage() {
    return storage;
  }

  public boolean isJRebelEnabled() {
    return false;
  }

  public boolean isRemoteServerSupportEnabled() {
    return false;
  }

  public void disableRemoteServerSupport() {
  }

  public String getName() {
    return this.project.getShortLabel();
  }

}
