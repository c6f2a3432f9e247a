/*
 * Per-project IDE component that wires up the plugin's project-level services when the platform
 * creates it. It takes the application-level metrics and license manager and builds notifications,
 * service management, onboarding, build-event listening, JDK change handling, argument handling
 * and trial-extension logic, keeping them in fields. Other code reaches these pieces through
 * static getters that look the component up on a Project. initComponent must run before
 * projectOpened, which forwards to three of the pieces. The JDK listener and the message-bus
 * connection created in initComponent are released in projectClosed and disposeComponent.
 */
package com.talnolio.jrebel.android.studio.project;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.jrebel.android.studio.JRebelAndroidRunnerHandler;
import com.talnolio.jrebel.android.studio.ProjectConfigurationComponent;
import com.talnolio.jrebel.android.studio.ServiceManagerComponent;
import com.talnolio.jrebel.android.studio.StudioArgumentsComponent;
import com.talnolio.jrebel.android.studio.WarmupServiceHandler;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.args.StudioArgumentsFactory;
import com.talnolio.jrebel.android.studio.ModuleResolver;
import com.talnolio.jrebel.android.studio.CompositeEventListener;
import com.talnolio.jrebel.android.studio.IdePropertyStore;
import com.talnolio.jrebel.android.studio.BuildEventListener;
import com.talnolio.jrebel.android.studio.DialogIds;
import com.talnolio.jrebel.android.studio.AndroidNotification;
import com.talnolio.jrebel.android.studio.ShowLimiter;
import com.talnolio.jrebel.android.studio.NotificationsImpl;
import com.talnolio.jrebel.android.studio.TrialExtensionRouter;
import com.talnolio.jrebel.android.studio.TrialExtensionImpl;
import com.talnolio.jrebel.android.studio.TrialRecord;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.metrics.MetricsComponent;
import com.talnolio.jrebel.android.studio.metrics.VersionTracker;
import com.talnolio.jrebel.android.studio.services.EventListener;
import com.talnolio.jrebel.android.studio.services.RunningServicesManager;
import com.talnolio.jrebel.android.studio.ui.NotificationComponent;
import com.talnolio.jrebel.android.studio.ui.OnboardingComponent;
import com.talnolio.jrebel.android.studio.ui.notifications.JRebelNotifications;
import com.talnolio.jrebel.android.studio.ui.trial.TrialExtension;
import com.zt.jrebel.android.license.LicenseManager;

import java.util.function.Supplier;

public class JRebelProjectComponent implements ProjectComponent {

  private final Project project;

  /**
   * All of these stay null until initComponent runs, and the static getters return them unchecked,
   * so a lookup made before init sees null.
   */
  private CompositeEventListener eventListener;
  private ServiceManagerComponent serviceManager;
  private JRebelAndroidRunnerHandler runnerHandler;
  private WarmupServiceHandler warmupHandler;
  private NotificationComponent notificationComponent;
  private JRebelNotifications notifications;
  private OnboardingComponent onboarding;
  private MessageBusConnection messageConnection;
  private ProjectConfigurationComponent projectConfiguration;
  private StudioArgumentsComponent studioArgsComponent;

  public JRebelProjectComponent(Project project) {
    this.project = project;
  }

  @Override
  public void initComponent() {
    // Both come from application-level static accessors rather than being built per project.
    MetricsComponent metrics = JRebelApplicationComponent.getMetricsComponent();
    LicenseManager licenseManager = LicenseComponent.getLicenseManager();

    // The router goes into NotificationsImpl, and those notifications are later handed to
    // TrialExtensionImpl, so trial prompts for this project go through this one router.
    TrialExtensionRouter trialExtensionRouter = TrialExtensionRouter.create(project);

    this.notifications = new NotificationsImpl(project, trialExtensionRouter);

    // The raw PropertiesComponent goes directly to onboarding, the notification component and the
    // runner handler. The IdePropertyStore wrapper is what ShowLimiter, VersionTracker and
    // TrialExtensionImpl receive.
    PropertiesComponent ideProperties = PropertiesComponent.getInstance();
    IdePropertyStore ideSettings = new IdePropertyStore(ideProperties);

    this.warmupHandler = new WarmupServiceHandler();
    this.serviceManager = new ServiceManagerComponent(this.project, new RunningServicesManager());

    // Kept in a field so that disposeComponent can disconnect it.
    this.messageConnection = this.project.getMessageBus().connect();
    // Needs serviceManager and messageConnection, so it has to stay after both are created.
    this.onboarding = new OnboardingComponent(project, serviceManager, ideProperties, messageConnection);

    this.eventListener = new CompositeEventListener();
    this.eventListener.addListener(new BuildEventListener(this.project));

    this.projectConfiguration = new ProjectConfigurationComponent(this.project);
    // Registered here and removed in projectClosed. The same instance is also passed to
    // StudioArgumentsComponent and receives projectOpened.
    ProjectRootManagerEx.getInstanceEx(this.project).addProjectJdkListener(projectConfiguration);

    StudioArgumentsFactory projectArgsFactory = new StudioArgumentsFactory(this.project);
    this.studioArgsComponent = new StudioArgumentsComponent(projectConfiguration, projectArgsFactory);

    ShowLimiter showLimiter = new ShowLimiter(ideSettings);
    // Built per project over the IDE-wide settings and handed only to TrialExtensionImpl.
    VersionTracker versionTracker = new VersionTracker(ideSettings);
    TrialExtensionImpl trialExtension =
      new TrialExtensionImpl(licenseManager, ideSettings, showLimiter, versionTracker, notifications, TrialRecord.trialSettingsProvider);

    this.notificationComponent = new NotificationComponent(project, ideProperties, metrics, trialExtension);

    // The lambda postpones the trial check until the runner handler calls it, so
    // DialogIds.checkTrial runs at run time and not during initialization.
    Supplier<Boolean> trialChecker = () -> checkTrial(trialExtension);
    this.runnerHandler = new JRebelAndroidRunnerHandler(trialChecker, ModuleResolver.getInstance(), metrics, ideProperties);

    AndroidNotification.register();
  }

  /**
   * Forwards to the notification, onboarding and configuration components, in that order; nothing
   * else built in initComponent receives this event.
   */
  @Override
  public void projectOpened() {
    notificationComponent.projectOpened();
    onboarding.projectOpened();
    projectConfiguration.projectOpened();
  }

  @Override
  public void projectClosed() {
    // Undoes the JDK listener registration made in initComponent; the message-bus connection is
    // released separately in disposeComponent.
    ProjectRootManagerEx.getInstanceEx(project).removeProjectJdkListener(projectConfiguration);
  }

  @Override
  public void disposeComponent() {
    messageConnection.disconnect();
  }

  @Override
  public String getComponentName() {
    return "JRebelAndroidProjectComponent";
  }

  /**
   * The getters below dereference this lookup without a null check, so they need a project on
   * which this component is registered.
   */
  private static JRebelProjectComponent fromProject(Project project) {
    return project.getComponent(JRebelProjectComponent.class);
  }

  public static WarmupServiceHandler getWarmupServiceHandler(Project project) {
    return fromProject(project).warmupHandler;
  }

  public static EventListener getEventListener(Project project) {
    return fromProject(project).eventListener;
  }

  public static JRebelAndroidRunnerHandler getJrebelAndroidRunnerHandler(Project project) {
    return fromProject(project).runnerHandler;
  }

  public static ServiceManagerComponent getServiceManagerComponent(Project project) {
    return fromProject(project).serviceManager;
  }

  public static StudioArgumentsComponent getStudioArgsComponent(Project project) {
    return fromProject(project).studioArgsComponent;
  }

  public static JRebelNotifications getNotifications(Project project) {
    return fromProject(project).notifications;
  }

  /**
   * Boxed Boolean so the method fits the Supplier handed to the runner handler.
   */
  private Boolean checkTrial(TrialExtension trialExtension) {
    return DialogIds.checkTrial(project, trialExtension);
  }
}
