package com.talnolio.jrebel.android.studio.application;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jrebel.android.files.FilesComponent;
import com.talnolio.jrebel.android.studio.IdePropertyStore;
import com.talnolio.jrebel.android.studio.TrialSettingsProvider;
import com.talnolio.jrebel.android.studio.args.StudioArgumentsFactory;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.talnolio.jrebel.android.studio.metrics.VersionTracker;

import org.jetbrains.annotations.NotNull;

/**
 * The plug-in's application-wide parts, handed out to the rest of the plug-in.
 */
public class JRebelApplicationComponent implements ApplicationComponent {

  private FilesComponent filesComponent;
  private LicenseComponent licenseComponent;
  private MetricsComponent metricsComponent;

  @Override
  public void initComponent() {
    filesComponent = FilesComponent.create();
    IdePropertyStore store = new IdePropertyStore(PropertiesComponent.getInstance());
    metricsComponent = new MetricsComponent(TrialSettingsProvider.currentVersion, StudioArgumentsFactory.fromSystemProperties(), new VersionTracker(store));
    licenseComponent = LicenseComponent.create(filesComponent.getPaths(), store, metricsComponent);
  }

  @Override
  public void disposeComponent() {
    metricsComponent.close();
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

  public static MetricsComponent getMetricsComponent() {
    return getInstance().metricsComponent;
  }

  public static LicenseComponent getLicenseComponent() {
    return getInstance().licenseComponent;
  }
}
