/*
 * Adapts a JDeveloper Project to the IdeModule contract. Its per-project storage is resolved once
 * in the constructor and then reused. JRebel and remote-server support always report disabled
 * here, and disabling is a no-op.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.jdev.storage.JDeveloperStorageAdapter;
import com.talnolio.jrebel.ide.jdev.storage.PropertyStorageBackedStorage;

import java.io.File;

import oracle.ide.model.Project;

public class JDeveloperProject extends IdeModule {

   private final Project project;
   /**
    * Obtained once at construction, so every storage() call on this wrapper returns the same
    * object.
    */
   private final PropertyStorageBackedStorage storage;


   public JDeveloperProject(Project project) {
      this.project = project;
      storage = JDeveloperStorageAdapter.getProjectPreferencesStorage(project);
   }

   @Override
   public IdeStorage storage() {
      return storage;
   }

   @Override
   public boolean isJRebelEnabled() {
      return false;
   }

   @Override
   public boolean isRemoteServerSupportEnabled() {
      return false;
   }

   @Override
   public void disableRemoteServerSupport() {
   }

   @Override
   public String getName() {
      return getProjectName(project);
   }

   /**
    * Wraps the project's base directory value in a File without checking that it exists.
    */
   public File getBaseDirectory() {
      return new File(project.getBaseDirectory());
   }

   /**
    * Static so callers holding a raw Project can get the same name that getName reports, namely
    * the short label, without creating a wrapper.
    */
   public static String getProjectName(Project project) {
      return project.getShortLabel();
   }
}
