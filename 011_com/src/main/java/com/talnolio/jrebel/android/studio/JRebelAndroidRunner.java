/*
 * Program runner that takes only the JRebel for Android executors and launches run configurations
 * through them. execute first asks the project's runner handler whether to run at all. doExecute
 * and the protected execute each wrap their launch so that a failure removes the launch's service
 * and is passed to ErrorReporter. For Android running states, launchAndroidProfile supplies a
 * JRebelApplauncher whose launchApp gets the picked device and builds a JRebelCommandLineState. It
 * then either launches at once or, when a matching warmup service exists, first shows a
 * preparation dialog. Every launch re-enters launchWithCallback, which checks the handler and
 * executor before handing over to the base runner.
 */
package com.talnolio.jrebel.android.studio;

import com.android.ddmlib.IDevice;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.studio.compat.JRebelApplauncher;
import com.zt.jrebel.android.studio.compat.RunnerCompat;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JRebelAndroidRunner extends DefaultJavaProgramRunner {
  private static final Logger logger = LoggerFactory.getLogger(JRebelAndroidRunner.class);
  /**
   * Holds the preparation dialogs still open; showPreparationDialog closes and removes all of them
   * before showing a new one.
   */
  private static final Set<ProjectPreparationDialog> runningDialogs = new HashSet<>();
  /**
   * Set to the device from each launchApp call before the launch is scheduled; null until the
   * first device is picked.
   */
  public static IDevice GlobalDevice = null;

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Decided by the executor id alone; the run profile is not checked.
    if (JRebelAndroidRunnerHandler.canHandle(executorId)) {
      return true;
    } else {
      return false;
    }
  }

  @NotNull
  @Override
  public String getRunnerId() {
    return JRebelRunner.getRunnerId();
  }

  @Nullable
  @Override
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    return doExecuteWithHandling(state, environment);
  }

  @Override
  protected void execute(@NotNull ExecutionEnvironment environment, Callback callback, @NotNull RunProfileState state) throws ExecutionException {
    executeWithHandling(environment, callback, state);
  }

  @Override
  public void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
    // When shouldExecute is false, nothing starts and no error is raised.
    if (JRebelProjectComponent.getJrebelAndroidRunnerHandler(environment.getProject()).shouldExecute(environment)) {
      try {
        super.execute(environment);
      } catch (ExecutionException e) {
        // Only the exact ADB-integration message becomes a notification; any other
        // ExecutionException is rethrown.
        if (!handleAdbIntegrationError(environment.getProject(), e)) {
          throw e;
        }
      }
    }
  }

  private void executeWithHandling(@NotNull ExecutionEnvironment environment, Callback callback, @NotNull RunProfileState state) throws ExecutionException {
    try {
      try {
        launchWithCallback(environment, callback, state);
      } catch (Exception e) {
        // Only JRebel states have a launch id; removing its service keeps a failed launch from
        // staying registered in the services manager.
        if (state instanceof JRebelCommandLineState) {
          JRebelCommandLineState jrebelState = (JRebelCommandLineState) state;
          JRebelProjectComponent.getServiceManagerComponent(environment.getProject()).getServicesManager().removeService(jrebelState.getLaunchId());
        }
        throw e;
      }
    } catch (ExpectedStudioException e) {
      // handleExpected and handleExecution return the exception that is thrown; any other
      // exception is reported and swallowed, so the method returns normally.
      throw ErrorReporter.handleExpected(e);
    } catch (ExecutionException e) {
      throw ErrorReporter.handleExecution(e);
    } catch (Exception e) {
      ErrorReporter.handleUncaught(environment.getProject(), e);
    }
  }

  private RunContentDescriptor doExecuteWithHandling(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    try {
      try {
        return launchAndroidProfile(state, environment);
      } catch (Exception e) {
        if (state instanceof JRebelCommandLineState) {
          JRebelCommandLineState jrebelState = (JRebelCommandLineState) state;
          JRebelProjectComponent.getServiceManagerComponent(environment.getProject()).getServicesManager().removeService(jrebelState.getLaunchId());
        }
        throw e;
      }
    } catch (ExpectedStudioException e) {
      throw ErrorReporter.handleExpected(e);
    } catch (ExecutionException e) {
      throw ErrorReporter.handleExecution(e);
    } catch (EmulatorCrashedException e) {
      NotificationsImpl.showErrorNotification(environment.getProject(), "Emulator process is not running", "Make sure the emulator is operational");
      return null; // Early exit by design in this method
    } catch (AVDAlreadyRunningException e) {
      NotificationsImpl.showErrorNotification(environment.getProject(), "Emulator already running", "Please follow the AVD Manager advise and try again");
      return null; // Early exit by design in this method
    } catch (Exception e) {
      // A ZipException anywhere in the cause chain is reported as the IDE failing to save edited
      // files.
      ZipException zipException = CauseFinder.findCause(e, ZipException.class);
      if (zipException != null) {
        ErrorReporter.reportInternalError(environment.getProject(), "IDE failed to save edited files", e.getMessage(), zipException);
        return null; // Early exit by design in this method
      } else {
        ErrorReporter.handleUncaught(environment.getProject(), e);
        return null; // Early exit by design in this method
      }
    }
  }

  private void launchWithCallback(@NotNull ExecutionEnvironment environment, Callback callback, @NotNull RunProfileState state) throws ExecutionException {
    // A veto here returns without passing the callback on to the base runner.
    if (!JRebelProjectComponent.getJrebelAndroidRunnerHandler(environment.getProject()).shouldLaunch(environment.getProject(), state)) {
      return;
    }
    // The environment is wrapped only when it is not already a DebugRunProfile, so repeated passes
    // do not nest wrappers.
    if (!(environment.getRunProfile() instanceof DebugRunProfile)) {
      environment = DebugRunProfile.wrapEnvironment(environment, state);
    }
    logger.debug("RunProfileState is of type {}", state.getClass().getSimpleName());

    // Non-JRebel states skip the executor check and go straight to the base runner.
    if (state instanceof JRebelCommandLineState) {
      JRebelCommandLineState jrebelState = (JRebelCommandLineState) state;
      if (!shouldLaunchForExecutor(environment, jrebelState)) {
        return;
      }
    }

    // The callback handed to the base runner comes from JRebelRunner.startRunner; the caller's
    // callback is null when the call comes from executeLaunch.
    super.execute(environment, JRebelRunner.startRunner(environment, callback, state), state);
  }

  private boolean shouldLaunchForExecutor(@NotNull ExecutionEnvironment environment, @NotNull JRebelCommandLineState jrebelState) {
    JRebelAndroidRunnerHandler jrebelAndroidRunnerHandler = JRebelProjectComponent
      .getJrebelAndroidRunnerHandler(environment.getProject());
    // "JRebel for Android" leads to shouldRunJRebel and "Debug with JRebel for Android" to
    // shouldDebugJRebel; any other id launches nothing.
    switch (environment.getExecutor().getId()) {
      case JRebelAndroidExecutor.EXECUTOR_ID:
        return jrebelAndroidRunnerHandler.shouldRunJRebel(environment, jrebelState);
      case JRebelAndroidDebugExecutor.EXECUTOR_ID:
        return jrebelAndroidRunnerHandler.shouldDebugJRebel(environment, jrebelState);
      default:
        logger.debug("Unknown executor {}. What's going on?", environment.getExecutor().getId());
        return false;
    }
  }

  private RunContentDescriptor launchAndroidProfile(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) throws Exception {
    RunnerCompat compat = ModuleResolver.getCompat();
    // Non-Android states go to the base runner unchanged, with no device step.
    if (!compat.isAndroidRunningState(state)) {
      return super.doExecute(state, environment);
    }

    logger.debug("Launching with JRebel for Android, waiting for the user / device picker to give us a device");

    JRebelApplauncher launcher = new JRebelApplauncher() {
      @Override
      public void launchApp(final RunProfileState profileState, IDevice device) throws ExecutionException {
        JRebelCommandLineState jrebelState;
        try {
          // When a Gradle sync is required, this launch ends with a notification and no exception.
          jrebelState = JRebelRunner.createRunConfig(environment, profileState, device);
        } catch (SyncRequiredException e) {
          NotificationsImpl.showGradleSyncFailed(environment.getProject());
          return;
        }

        logger.debug("Got device {}, proceeding with launch", device);

        GlobalDevice = device;

        Runnable launch = () -> scheduleLaunch(environment, jrebelState);

        // pick the most recently started matching service
        Optional<WarmupServiceInfo> serviceInfo = JRebelProjectComponent.getServiceManagerComponent(environment.getProject()).getServicesManager()
          .getActiveServices(jrebelState.getModule(), jrebelState.getAppName()).stream()
          .max(Comparator.comparingLong(s -> getStartTime(s)));

        // With a warmup service, the launch waits for the user's choice in the dialog; without
        // one, launch.run still defers the launch to the application thread through
        // scheduleLaunch.
        if (serviceInfo.isPresent()) {
          serviceInfo.get().runAfterWarmup(() -> noop());

          // The launch time runs from here to warmup completion: started at 1000 ms and warmed up
          // at 4500 ms gives setLaunchTime(3500), whether warmup succeeded or failed.
          long timeBeforeLaunch = System.currentTimeMillis();
          serviceInfo.get().whenWarmedUp((result, e) -> {
            recordLaunchTime(jrebelState, timeBeforeLaunch, result, e);
          });
          // The dialog is Swing UI, so it is created and shown on the application thread.
          ApplicationManager.getApplication().invokeLater(() -> {
            showPreparationDialog(serviceInfo, launch, environment);
          });
        } else {
          launch.run();
        }
      }

      private void scheduleLaunch(@NotNull ExecutionEnvironment environment, @NotNull JRebelCommandLineState jrebelState) {
        // Errors raised there go to handleError, because the launchApp caller has already
        // returned.
        ApplicationManager.getApplication().invokeLater(() -> {
          executeLaunch(environment, jrebelState);
        });
      }

      private void executeLaunch(@NotNull ExecutionEnvironment environment, @NotNull JRebelCommandLineState jrebelState) {
        try {
          // Re-enters launchWithCallback with the JRebel state and no callback, so the handler
          // veto and the executor check run again for this state.
          executeBase(JRebelAndroidRunner.this, environment, null, jrebelState);
        } catch (Exception e) {
          handleError(e);
        }
      }

      private void showPreparationDialog(Optional<WarmupServiceInfo> serviceInfo, Runnable launch,
                                         ExecutionEnvironment environment) {
        // Each earlier dialog is closed through onGotIt and removed, so a new dialog replaces any
        // that are still open.
        for (Iterator<ProjectPreparationDialog> it = getRunningDialogs().iterator(); it.hasNext(); ) {
          ProjectPreparationDialog dialog = it.next();
          dialog.onGotIt();
          it.remove();
        }

        ProjectPreparationDialog.DialogListener dialogListener = new ProjectPreparationDialog.DialogListener() {
          // Set by whichever of onReady or onClosed fires first, so each dialog reports its
          // metrics at most once.
          private boolean handled = false;
          private long shownAt = -1;

          @Override
          public void onShown() {
            shownAt = System.currentTimeMillis();
          }

          @Override
          public void onReady(boolean dontRestart) {
            if (!handled) {
              track(dontRestart, "Got it");
              // Only a true dontRestart (tracked as "Postpone") queues the launch after warmup;
              // with false, this listener starts no launch.
              if (dontRestart) {
                // serviceInfo is present here, because the dialog is shown only from the isPresent
                // branch.
                serviceInfo.get().runAfterWarmup(launch);
              }
            }
            handled = true;
          }

          @Override
          public void onClosed(boolean dontRestart, ProjectPreparationDialog.CloseReason reason) {
            if (!handled) {
              track(dontRestart, reason.text);
            }
            handled = true;
          }

          private void track(boolean dontRestart, String action) {
            // When no metrics instance is available, the event is dropped.
            IdeMetrics metrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
            if (metrics != null) {
              metrics.trackPreparationDialog(builder -> track(dontRestart, action, builder));
            }
          }

          private void track(boolean dontRestart, String action, EventProperties.Builder builder) {
            builder.putProperty("Postpone", PropertyValue2.ofBoolean(dontRestart));
            builder.putProperty("Action taken", PropertyValue2.ofString(action));
            // Milliseconds from onShown to the moment the event is built.
            builder.putProperty("Showing duration", PropertyValue2.ofLong(System.currentTimeMillis() - shownAt));
          }
        };

        ProjectPreparationDialog dialog = new ProjectPreparationDialog(environment.getProject(), dialogListener);
        getRunningDialogs().add(dialog);
        dialog.show();
      }

      private static void recordLaunchTime(JRebelCommandLineState jrebelState, long started, Void result, Throwable e) {
        // result and e are ignored, so a failed warmup still records a time.
        jrebelState.setLaunchTime(System.currentTimeMillis() - started);
      }

      private static void noop() {

      }

      private static long getStartTime(WarmupServiceInfo s) {
        // The services are compared by this timestamp, so max picks the one started last.
        return s.getInvokedService().getStartedAt();
      }

      @Override
      public void handleError(Exception e) {
        TimeoutException cause = CauseFinder.findCause(e, TimeoutException.class);
        // Only timeouts that mention waiting for the emulator are reported as emulator start
        // failures; other errors fall through to the checks below.
        if (cause != null && cause.getMessage().contains("waiting for emulator to come online")) {
          ErrorReporter.reportInternalError(environment.getProject(), "IDE failed to start the emulator", cause.getMessage(), cause);
        } else if (e instanceof ExecutionException) {
          ErrorReporter.handleExecution((ExecutionException) e);
        } else {
          ErrorReporter.handleUncaught(environment.getProject(), e);
        }
      }
    };

    boolean launchImmediately = false;
    try {
      // true means compat has already launched; false leaves the launch to the base runner below.
      launchImmediately = compat.launchImmediately(state, launcher);
    } catch (Exception e) {
      // Compat failures are sorted by message text: a killed emulator process or "Could not start
      // AVD" becomes EmulatorCrashedException, an AVD already running becomes
      // AVDAlreadyRunningException, and anything else is rethrown.
      if (e.getMessage().contains("The emulator process") && e.getMessage().contains("was killed")) throw new EmulatorCrashedException();

      if (e.getMessage().contains("Could not start AVD")) throw new EmulatorCrashedException();

      if (e.getMessage().contains("AVD") && e.getMessage().contains("is already running")){
        logger.debug("exception message {}", e.getMessage());
        throw new AVDAlreadyRunningException();
      }
      
      throw e;
    }

    if (!launchImmediately) {
      // hand a state wrapping our launcher on to super
      RunProfileState newState = JRebelRunner.applyAppLauncher(state, launcher);
      logger.debug("Passing execution on to super.");
      // The descriptor from super is discarded; this method returns null in both branches.
      super.doExecute(newState, environment);
    } else {
      logger.debug("Launching immediately");
    }
    return null;
  }

  private boolean handleAdbIntegrationError(Project project, ExecutionException e) {
    // Matched by exact string equality on the message.
    if (!"Instant Run requires 'Tools | Android | Enable ADB integration' to be enabled.".equals(e.getMessage())) {
      return false;
    }
    NotificationsImpl.showErrorNotification(project, "", "JRebel for Android requires 'Tools | Android | Enable ADB integration' to be enabled.");
    return true;
  }

  static Logger getLogger() {
    return logger;
  }

  /**
   * Raw Set; showPreparationDialog treats its elements as ProjectPreparationDialog.
   */
  static Set getRunningDialogs() {
    return runningDialogs;
  }

  /**
   * Lets the launcher re-enter launchWithCallback on the given runner.
   */
  static void executeBase(JRebelAndroidRunner jRebelRunner, @NotNull ExecutionEnvironment environment, Callback callback, @NotNull RunProfileState state) throws ExecutionException {
    jRebelRunner.launchWithCallback(environment, callback, state);
  }
}
