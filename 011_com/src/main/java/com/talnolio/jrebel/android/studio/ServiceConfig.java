package com.talnolio.jrebel.android.studio;

import com.android.ddmlib.IDevice;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.args.StudioArguments;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;

/**
 * What a run with JRebel for Android starts the service with: when the run starts, the service is registered under
 * the run's id (the id of its callbacks) and the parameters of its JVM are made. The module is the Gradle project's.
 */
public class ServiceConfig implements JavaParamsFactory {
  private final Project project;
  private final Module module;
  private final StudioArguments arguments;
  private final ActivationConfig activation;
  private final String buildType;
  private final String sessionId;
  private final String gradleId;
  private final String modulePath;
  private final String packageName;
  private final boolean attachDebugger;
  private final String activity;
  private final String activityExtraFlags;
  private final String pmInstallOptions;
  private final IDevice device;

  public ServiceConfig(Project project, StudioArguments arguments, ActivationConfig activation, String buildType,
                       String sessionId, String gradleId, String modulePath, String packageName, boolean attachDebugger,
                       String activity, String pmInstallOptions, String activityExtraFlags, IDevice device) {
    this.project = project;
    this.module = ModuleManager.getInstance(project).findModuleByName(gradleId);
    this.arguments = arguments;
    this.activation = activation;
    this.buildType = buildType;
    this.sessionId = sessionId;
    this.gradleId = gradleId;
    this.modulePath = modulePath;
    this.packageName = packageName;
    this.attachDebugger = attachDebugger;
    this.activity = activity;
    this.activityExtraFlags = activityExtraFlags;
    this.pmInstallOptions = pmInstallOptions;
    this.device = device;
  }

  @Override
  public JavaParameters createParameters() throws ExecutionException {
    LicenseServerConf licenseServer = activation.getLicenseServerConf();
    ServiceLicense license = ServiceLicense.create(activation.getLicense(), licenseServer);
    String userEmail = licenseServer.getUserEmail() != null ? licenseServer.getUserEmail() : license.getName();
    JavaParameters parameters = new StudioServiceLauncher(project, arguments, license, packageName, modulePath, buildType, activity,
        userEmail, attachDebugger, sessionId, pmInstallOptions, activityExtraFlags, device).createJavaParameters();
    ServiceProgressStatus progress = new ServiceProgressStatus(project, () -> { });
    InvokedService service = new InvokedService(sessionId, module, packageName, progress, attachDebugger);
    JRebelProjectComponent.getServiceManagerComponent(project).getServicesManager()
        .addService(new DefaultModeServiceInfo(service, new FirstCrashAid(PropertiesComponent.getInstance(project), DialogIds.firstCrashAid())));
    return parameters;
  }
}
