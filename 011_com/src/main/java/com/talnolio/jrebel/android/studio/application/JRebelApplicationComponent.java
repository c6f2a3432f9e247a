package com.talnolio.jrebel.android.studio.application;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jrebel.android.files.FilesComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's application-wide parts, handed out to the rest of the plug-in.
 */
public class JRebelApplicationComponent implements ApplicationComponent {

  private FilesComponent filesComponent;

  @Override
  public void initComponent() {
    filesComponent = FilesComponent.create();
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "JRebelAndroidApplicationComponent";
  }

  private static JRebelApplicationComponent getInstance() {
    return ApplicationManager.getApplication().getComponent(JRebelApplicationComponent.class);
  }

  public static FilesComponent getFilesComponent() {
    return getInstance().filesComponent;
  }
}
