/*
 * Prepares and starts JRebel for Android launches from the IDE's run machinery. createRunConfig
 * turns an Android run configuration and a target device into a JRebelCommandLineState that holds
 * a ServiceConfig, a session id and the app id. startRunner later routes each state and gives
 * JRebel states a callback that wires up the started process. That wiring links the process
 * handler to the service registered under the launch id and remembers the service's last
 * meaningful console line. It also stops the service when the user kills the process, and on
 * termination it reports abnormal exits and unregisters the service and its debugger listener.
 */
package com.talnolio.jrebel.android.studio;

import com.android.ddmlib.IDevice;
import com.intellij.debugger.DebuggerManagerEx;
import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.DebugProcessAdapter;
import com.intellij.debugger.engine.DebugProcessListener;
import com.intellij.debugger.engine.SuspendContext;
import com.intellij.debugger.impl.DebuggerManagerAdapter;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.args.StudioArguments;
import com.talnolio.jrebel.android.studio.license.LicenseComponent;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;
import com.zt.jrebel.android.studio.compat.JRebelApplauncher;
import com.zt.jrebel.android.studio.compat.RunnerCompat;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.android.facet.AndroidFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.mime.TypedString;

public class JRebelRunner {

  private static final RunnerCompat runnerCompat = CompatProvider.getRunnerCompat();
  private static final Logger LOG = LoggerFactory.getLogger(JRebelRunner.class);

  // Taken from the last Android run configuration that was launched
  public static boolean clearLogcatBeforeRun;

  /**
   * Both checks compare an executor id with fixed display strings, so an executor with any other
   * id never counts as a JRebel run.
   */
  static boolean isJRebelRunner(String executorId) {
    return getRunnerId().equals(executorId);
  }

  static boolean isDebugRunner(String executorId) {
    return getDebugRunnerId().equals(executorId);
  }

  static String getRunnerId() {
    return "JRebel for Android";
  }

  private static String getDebugRunnerId() {
    return "Debug with JRebel for Android";
  }

  /**
   * Catches ExpectedStudioException before the general ExecutionException and throws whatever
   * ErrorReporter returns for each. Any other exception is first reported against the project,
   * then wrapped in an ExecutionException with its toString as the message.
   */
  static ProgramRunner.Callback startRunner(ExecutionEnvironment environment, ProgramRunner.Callback callback, RunProfileState state) throws ExecutionException {
    try {
      return startRunnerState(state, callback);
    } catch (ExpectedStudioException e) {
      throw ErrorReporter.handleExpected(e);
    } catch (ExecutionException e) {
      throw ErrorReporter.handleExecution(e);
    } catch (Exception e) {
      ErrorReporter.handleUncaught(environment.getProject(), e);
      throw new ExecutionException(e.toString(), e);
    }
  }

  private static ProgramRunner.Callback startRunnerState(RunProfileState state, ProgramRunner.Callback defaultCallback) throws ExecutionException {
    RunnerCompat runnerCompat = CompatProvider.getRunnerCompat();

    // Only a JRebelCommandLineState gets the session callback. Any other state is just logged with
    // its module and debug flag, and the caller's callback comes back unchanged.
    if (state instanceof JRebelCommandLineState) {
      return startJRebelSession((JRebelCommandLineState) state, defaultCallback);
    }
    else {
      boolean debug = getDebugRunnerId().equals(runnerCompat.getEnvironment(state).getExecutor().getId());
      Module module = runnerCompat.getModule(state);
      LOG.debug("Launching JRebel for Android with module: {}, attach debugger: {}", module.getName(), debug);
    }

    return defaultCallback;
  }

  /**
   * Nothing is attached yet: the returned callback runs when the platform reports the started
   * process, and only then does it receive the RunContentDescriptor that attachListeners needs.
   */
  private static ProgramRunner.Callback startJRebelSession(JRebelCommandLineState state, ProgramRunner.Callback defaultCallback) {
    LOG.debug("Starting JRebel");
    Project project = state.getEnvironment().getProject();
    Module androidModule = state.getModule();
    ServiceManagerComponent component = JRebelProjectComponent.getServiceManagerComponent(project);

    return runContentDescriptor->
            attachListeners(androidModule, project,
                    defaultCallback, component, state,
                    runContentDescriptor);
  }

  /**
   * Mutates the given state in place, setting the JRebel app launcher and turning deploy off, and
   * returns that same object.
   */
  static RunProfileState applyAppLauncher(RunProfileState state, JRebelApplauncher applauncher) throws ExecutionException {
    RunnerCompat runnerCompat = CompatProvider.getRunnerCompat();

    runnerCompat.setAppLauncher(state, applauncher);
    runnerCompat.setDeploy(state, false);

    return state;
  }

  /**
   * Throws ExecutionException when the configuration has no modules. Through getApplicationId it
   * throws SyncRequiredException when the first module lacks its Android or Gradle facet, before
   * any other setting is read.
   */
  static JRebelCommandLineState createRunConfig(ExecutionEnvironment environment, RunProfileState state, IDevice device) throws ExecutionException, SyncRequiredException {
    RunnerCompat runnerCompat = CompatProvider.getRunnerCompat();

    RunConfiguration configuration = runnerCompat.getConfigurationFromState(state);
    Module[] modules = runnerCompat.getModules(configuration);

    // The first module of the run configuration is used
    if (modules.length == 0) {
      LOG.warn("no modules found from runstate");
      throw new ExecutionException("Run configuration has no modules.");
    }

    Module module = modules[0];
    Project project = module.getProject();

    String packageName = getApplicationId(module);
    // The current time in milliseconds serves as both the session id in ServiceConfig and the
    // state's launch id, which startNotified later uses to find the running service.
    String sessionId = String.valueOf(System.currentTimeMillis());
    String gradleId = ApplicationIds.getGradleId(module);
    String modulePath = CompatProvider.getGradleCompat().getGradlePath(module);
    String buildType = ApplicationIds.getBuildType(module);

    final boolean attachDebugger = getDebugRunnerId().equals(environment.getExecutor().getId());

    // The name of the activity to launch
    String activity = null;
    String pmInstallOptions = null;
    String activityExtraFlags = null;

    // Only Android run configurations supply an activity, install options and extra flags. For any
    // other configuration these stay null, and clearLogcatBeforeRun keeps the value from the
    // previous Android launch.
    if (runnerCompat.isAndroidRunConfig(configuration)) {
      RunnerCompat.LaunchMode launchMode = runnerCompat.getLaunchMode(configuration);
      LOG.debug("Launch activity mode: {}", launchMode);
      // An activity is named only in SPECIFIED_ACTIVITY mode with a non-empty name. A null or
      // empty name, or any other mode, leaves activity null, so the default launch applies.
      if (launchMode == RunnerCompat.LaunchMode.SPECIFIED_ACTIVITY) {
        String launchActivity = runnerCompat.getLaunchActivity(configuration);
        if (launchActivity != null && launchActivity.length() > 0) {
          LOG.debug("Launching with activity {}", launchActivity);
          activity = launchActivity;
        }
        else {
          LOG.warn("Didn't get the launch activity, falling back to default");
        }
      }
      pmInstallOptions = runnerCompat.getPmInstallOptions(configuration);
      activityExtraFlags = runnerCompat.getActivityExtraFlags(configuration);
      clearLogcatBeforeRun = runnerCompat.clearLogcatBeforeRun(configuration);
    }

    StudioArguments studioArguments = JRebelProjectComponent.getStudioArgsComponent(project).readStudioArguments();
    ActivationConfig activation = ActivationConfig.create(DialogIds.getDefault(),
            LicenseComponent.getActivationConfigurationStorage().getConfiguration());
    // ServiceConfig is passed to JRebelCommandLineState as its JavaParamsFactory, so ServiceConfig
    // later builds the JVM parameters.
    ServiceConfig config = new ServiceConfig(project, studioArguments, activation,
            buildType, sessionId, gradleId, modulePath, packageName, attachDebugger,
            activity, pmInstallOptions, activityExtraFlags, device);

    // Collect information needed to build the JavaParameters later
    return new JRebelCommandLineState(environment, studioArguments, activation, module,
            config, packageName, sessionId);
  }

  /**
   * Returns the applicationId of the module's Android facet.
   *
   * @param module The module to operate on
   * @return The applicationId used in the project configuration
   * @throws com.zt.jrebel.android.studio.compat.SyncRequiredException is thrown when the module has no Android or Gradle facet
   */
  public static String getApplicationId(Module module) throws SyncRequiredException {

    final AndroidFacet androidFacet = AndroidFacet.getInstance(module);
    if (androidFacet == null) {
      throw new SyncRequiredException();
    }

    if (!CompatProvider.getGradleCompat().hasGradleFacet(module)) {
      throw new SyncRequiredException();
    }

    return AppIdResolver.getApplicationId(androidFacet);
  }

  private static void attachListeners(Module module,
                                      Project project,
                                      ProgramRunner.Callback defaultCallback,
                                      final ServiceManagerComponent component,
                                      final JRebelCommandLineState state,
                                      final RunContentDescriptor descriptor) {

    // If the module cannot be recorded, the user is told to sync Gradle and nothing else happens,
    // and the default callback is not called either.
    try {
      FeedbackLogs.markLastRanModule(module);
    }
    catch (SyncRequiredException e) {
      NotificationsImpl.showGradleSyncFailed(project);
      return;
    }

    // The default callback runs before the null checks below, so it also receives a null
    // descriptor.
    if (defaultCallback != null) {
      defaultCallback.processStarted(descriptor);
    }

    if (descriptor == null || descriptor.getProcessHandler() == null) {
      LOG.debug("Process descriptor or process handler null. Descriptor: {}, processHandler: {}", descriptor, descriptor == null ? "NA" : descriptor.getProcessHandler());
      return;
    }

    // Keyed by process handler: startNotified adds an entry, processWillTerminate and
    // processTerminated read it, and the finally block of processTerminated removes it.
    final Map<ProcessHandler, Pair<DefaultModeServiceInfo, SessionListener>> processServiceInfoMap = new HashMap<>();
    // The service's last console line outside a stack trace: why it stopped, when it stops by itself
    final AtomicReference<String> lastLine = new AtomicReference<>();
    // The line before it: the reason again when the last line turns out to head a stack trace
    final AtomicReference<String> lineBefore = new AtomicReference<>();
    final AtomicBoolean stoppedByUser = new AtomicBoolean();
    // The filter only records lines and returns null, so console output is left as it is. Example:
    // for 'Failed: port busy', then 'java.lang.IllegalStateException: x', then a tab plus 'at
    // A.b(A.java:1)', after the second line lastLine holds the exception line and lineBefore holds
    // 'Failed: port busy'. The tab-plus-'at' line, which the dotall pattern matches as a whole,
    // puts 'Failed: port busy' back into lastLine and clears lineBefore, so later stack lines
    // change nothing.
    if (descriptor.getExecutionConsole() instanceof ConsoleView) {
      ((ConsoleView) descriptor.getExecutionConsole()).addMessageFilter((line, entireLength) -> {
        if (line.matches("(?s)\\s+(at |\\.\\.\\. \\d+ more).*")) {
          if (lineBefore.get() != null) lastLine.set(lineBefore.getAndSet(null));
        }
        else if (!line.trim().isEmpty()) {
          lineBefore.set(lastLine.getAndSet(line.trim()));
        }
        return null;
      });
    }

    descriptor.getProcessHandler().addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(ProcessEvent event) {
        getLogger().debug("JRebel started with app module {}.", module.getName());

        // The service must already be registered under this state's launch id; otherwise startup
        // fails with IllegalStateException.
        final DefaultModeServiceInfo info = component.getServicesManager().findService(state.getLaunchId())
                .orElseThrow(() -> new IllegalStateException("No service info found"));

        info.setProcessHandler(event.getProcessHandler());

        final SessionListener sessionListener = new SessionListener(project, info);
        // Each started process registers its own SessionListener, and processTerminated removes it
        // through the map entry.
        DebuggerManagerEx.getInstanceEx(project).addDebuggerManagerListener(sessionListener);

        // put returns the previous pair, so a second start event for the same handler is rejected.
        if (processServiceInfoMap.put(event.getProcessHandler(), Pair.of(info, sessionListener)) != null) {
          throw new IllegalStateException("Service info already associated with this process");
        }
      }

      @Override
      public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
        // Only a destroy counts as the user stopping the service; a detach does not. The flag
        // later suppresses the failure notification.
        if (willBeDestroyed) {
          stoppedByUser.set(true);
          getLogger().debug("Notifying service to stop gracefully.");
          try {
            final DefaultModeServiceInfo serviceInfo = processServiceInfoMap.get(event.getProcessHandler()).getKey();
            // A stop request can go over the service's HTTP endpoint only once the service is
            // ready; before that the process is simply left to end.
            if (serviceInfo.isReady()) {
              serviceInfo.getRuntimeServiceInfo().getEndPoint().stop(new TypedString("Stopped by user."));
            }
            else {
              getLogger().debug("Very early service termination. Cannot notify through http.");
            }
          }
          catch (Exception e) {
            // Could not tell the service that it's time to stop. Don't bother the user.
          }
        }
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        try {
          getLogger().debug("JRebel terminated for app module " + module.getName());
          final Pair<DefaultModeServiceInfo, SessionListener> pair = processServiceInfoMap.get(event.getProcessHandler());
          final DefaultModeServiceInfo info = pair.getKey();

          // A failure is reported only for a non-null, non-zero exit code when the user did not
          // stop the service. The remembered console reason is shown; with exit code 1 and no
          // captured line, the message is 'The service ended with exit code 1'.
          Integer exitCode = event.getProcessHandler().getExitCode();
          if (exitCode != null && exitCode != 0 && !stoppedByUser.get()) {
            NotificationsImpl.showErrorNotification(project, "JRebel for Android stopped",
                lastLine.get() != null ? lastLine.get() : "The service ended with exit code " + exitCode);
          }

          // The service is told to stop even after a normal exit. Interruption and stop failures
          // are caught, so the cleanup below still runs.
          try {
            info.stop2("Stopped by IDE terminating the process");
          }
          catch (InterruptedException ie) {
            // Don't care. Let the process end.
            Thread.interrupted();
          }
          catch (java.util.concurrent.ExecutionException | TimeoutException e) {
            // Leave a trace for investigation without notifying the user.
            getLogger().warn("Failed to stop service process {}.", info, e);
          }

          component.getServicesManager().removeService(info.getInvokedService().getServiceId());

          long executionId = state.getEnvironment().getExecutionId();

          // The tool window content for this execution is removed once isServiceIdle finds no
          // active service, which can be true only after the removal just above.
          ToolWindowNotifier.removeContentWhen(project, info, executionId, () -> isServiceIdle(component));

          DebuggerManagerEx.getInstanceEx(project).removeDebuggerManagerListener(pair.getValue());
        }
        finally {
          // Removing the entry in finally keeps the map from holding the handler even if a step
          // above throws.
          processServiceInfoMap.remove(event.getProcessHandler());
        }
      }
    });
  }

  private static Boolean isServiceIdle(final ServiceManagerComponent component) {
    return !component.getServicesManager().hasActiveServices();
  }

  static Logger getLogger() {
    return LOG;
  }

  /**
   * A debugger listener made for each started service. Each attached session resets the service's
   * stop guard and adds breakpointListener to that session's process handler, and detaching
   * removes it. While the session is paused, the invoked service is flagged as behind a
   * breakpoint.
   */
  static class SessionListener extends DebuggerManagerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(SessionListener.class);

    private final Project project;
    private final ServiceInfo serviceInfo;

    private final DebugProcessListener breakpointListener = new DebugProcessAdapter() {
      @Override
      public void paused(SuspendContext suspendContext) {
        try {
          // The breakpoint flag is set on every pause, but the warning goes out only for a ready
          // service, through the stop guard's runOnce, which sessionAttached resets.
          serviceInfo.getInvokedService().getBehindABreakpoint().set(true);
          if (serviceInfo.isReady()) {
            serviceInfo.getInvokedService().getStopGuard().runOnce(this::showBreakpointNotification);
          }
        }
        catch (Exception e) {
          ErrorReporter.handleUncaught(project, e);
        }
      }

      @Override
      public void resumed(SuspendContext suspendContext) {
        // Both resume and detach clear the flag, so a session that ends while paused does not
        // leave it set.
        serviceInfo.getInvokedService().getBehindABreakpoint().set(false);
      }

      @Override
      public void processDetached(DebugProcess debugProcess, boolean closedByUser) {
        serviceInfo.getInvokedService().getBehindABreakpoint().set(false);
      }

      private void showBreakpointNotification() {
        LOG.debug("Showing a breakpoint hit notification");
        NotificationsImpl.showAppPausedWarning(project);
      }
    };

    SessionListener(Project project, ServiceInfo serviceInfo) {
      this.project = project;
      this.serviceInfo = serviceInfo;
    }

    @Override
    public void sessionAttached(DebuggerSession session) {
      // Reset the pause notification before listening to the new session
      serviceInfo.getInvokedService().getStopGuard().reset();
      // The listener is tied to the session's process handler, the same key sessionDetached uses
      // to remove it.
      DebuggerManagerEx.getInstanceEx(project).addDebugProcessListener(session.getProcess().getProcessHandler(), breakpointListener);
    }

    @Override
    public void sessionDetached(DebuggerSession session) {
      DebuggerManagerEx.getInstanceEx(project).removeDebugProcessListener(session.getProcess().getProcessHandler(), breakpointListener);
    }
  }

}
