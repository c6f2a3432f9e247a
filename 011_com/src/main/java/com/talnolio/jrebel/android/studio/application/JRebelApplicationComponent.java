package com.talnolio.jrebel.android.studio.application;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jrebel.android.files.FilesComponent;
import com.talnolio.jrebel.android.studio.DistributionFactory;
import com.talnolio.jrebel.android.studio.IdePropertyStore;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's application-wide parts, handed out to the rest of the plug-in.
 */
public class JRebelApplicationComponent implements ApplicationComponent {

  private FilesComponent filesComponent;
  private LicenseComponent licenseComponent;

  @Override
  public void initComponent() {
    filesComponent = FilesComponent.create();
    licenseComponent = LicenseComponent.create(DistributionFactory.createLayout(), new IdePropertyStore(PropertiesComponent.getInstance()));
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

  public static LicenseComponent getLicenseComponent() {
    return getInstance().licenseComponent;
  }
}
