package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.services.RunningServicesManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The services that the project's runs started.
 */
public class ServiceManagerComponent {
  private static final Logger logger = LoggerFactory.getLogger(ServiceManagerComponent.class);

  private final Project project;
  private final RunningServicesManager servicesManager;

  public ServiceManagerComponent(Project project, RunningServicesManager servicesManager) {
    this.project = project;
    this.servicesManager = servicesManager;
  }

  public RunningServicesManager getServicesManager() {
    return servicesManager;
  }

  /**
   * The service is about to uninstall the app from the device (it is signed differently, or its data must go).
   */
  public void requestUninstallApproval(String serviceId, boolean shouldAsk, String reason) {
    logger.info("Service {} of project {} uninstalls the app: {}", serviceId, project.getName(), reason);
  }
}
