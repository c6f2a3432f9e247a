/*
 * Finds the debugger port of a given process on a given Android device and attaches the IDE
 * debugger to it through a socket remote-debug run configuration. scheduleDebuggerLaunch queues
 * the work on the application UI thread. attachDebuggerToDevice then looks up the device by serial
 * and the client by pid, retrying the lookup, and focusOrStartDebugSession either brings a live
 * console with the same port-derived title to the front or starts a new session. Lookup failures
 * travel as ExpectedIDEFailure and end in ErrorReporter.
 */
package com.talnolio.jrebel.android.studio;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.Client;
import com.android.ddmlib.IDevice;
import com.intellij.execution.ExecutionHelper;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.remote.RemoteConfigurationType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.NotNullFunction;
import com.talnolio.jrebel.android.util.retry.OutOfRetriesException;
import com.talnolio.jrebel.android.util.retry.RetryException;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.jetbrains.android.sdk.AndroidSdkUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attaches the IDE debugger to a debuggable process running on a connected device
 * through {@link com.intellij.execution.executors.DefaultDebugExecutor#getDebugExecutorInstance()}.
 */
public class DeviceDebugLauncher {
  public static final Logger logger = LoggerFactory.getLogger(DeviceDebugLauncher.class);

  /**
   * Schedules attaching the debugger on the application's UI thread.
   */
  public static void scheduleDebuggerLaunch(final Project project, final String deviceSerialNumber, final int debugPid) {
    // invokeLater returns at once; the lookup, the retries and the session start all happen later
    // on the UI thread, and every error is reported there rather than thrown to the caller.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        launchDebuggerWithErrorReporting(project, deviceSerialNumber, debugPid);
      }
    });
  }

  private static void attachDebuggerToDevice(Project project, String deviceSerialNumber, int debugPid) throws Exception {
    // With no debug bridge the device list is empty, which findDeviceBySerial turns into the
    // no-devices failure instead of a null dereference.
    final AndroidDebugBridge bridge = AndroidSdkUtils.getDebugBridge(project);
    final IDevice[] devices = bridge == null ? null : bridge.getDevices();
    // The device array is read once here, so each retry searches this same array again;
    // getClients, however, is asked again on each attempt.
    final int debugPort = findDebugPortWithRetry(devices != null ? devices : new IDevice[0], deviceSerialNumber, debugPid);
    focusOrStartDebugSession(project, debugPort);
  }

  private static void focusOrStartDebugSession(final Project project, final int debugPort) {
    final String title = debuggerTitle(debugPort);

    // Focus the existing console with the same title, or close it if it is not running anymore
    NotNullFunction<String, Boolean> filter = new NotNullFunction<String, Boolean>() {
      final String expectedTitle = title;

      public Boolean fun(String s) {
        return expectedTitle.equals(s);
      }
    };

    // Only consoles whose title equals this exact string match, e.g. port 8600 gives "Android
    // Debugger (8600)"; only the first match is looked at.
    Collection<RunContentDescriptor> descriptors = ExecutionHelper.findRunningConsoleByTitle(project, filter);

    if (descriptors.size() > 0) {
      RunContentDescriptor descriptor = descriptors.iterator().next();
      ProcessHandler handler = descriptor.getProcessHandler();
      Content content = descriptor.getAttachedContent();
      // If the descriptor lacks a process handler or attached content, nothing is focused or
      // removed and a new session is started below.
      if (handler != null && content != null) {
        Executor executor = DefaultDebugExecutor.getDebugExecutorInstance();
        if (!handler.isProcessTerminated()) {
          // bring the console in front of other windows
          ContentManager manager = content.getManager();
          manager.setSelectedContent(content);
          // Activates the debug tool window so the selected console is visible; returning here
          // avoids a second session on the same port.
          ToolWindowManager.getInstance(project).getToolWindow(executor.getToolWindowId()).activate(null, false, true);
          return;
        }
        try {
          // remove the dead content
          ExecutionManager.getInstance(project).getContentManager().removeRunContent(executor, descriptor);
        }
        catch (Throwable e) {
          // A failure to remove the dead console is reported but not rethrown, so a fresh session
          // is still started.
          ErrorReporter.reportInternalError(
              project,
              "Unable to properly close already running debugger session!",
              "IDE failure",
              e
          );
        }
      }
    }

    // launch the debugger
    startDebugSession(project, debugPort);
  }

  private static void startDebugSession(Project project, int debugPort) {
    RunnerAndConfigurationSettings runconfig = createRemoteDebugConfiguration(project, debugPort);
    // An ExpectedIDEFailure from createRemoteDebugConfiguration propagates up to
    // launchDebuggerWithErrorReporting.
    ProgramRunnerUtil.executeConfiguration(project, runconfig, DefaultDebugExecutor.getDebugExecutorInstance());
  }

  private static RunnerAndConfigurationSettings createRemoteDebugConfiguration(Project project, int debugPort) {
    try {
      ConfigurationFactory factory = RemoteConfigurationType.getInstance().getFactory();
      // The configuration is named with debuggerTitle, so a later call for the same port finds its
      // console through the title filter.
      RunnerAndConfigurationSettings settings =
          RunManager.getInstance(project).createRunConfiguration(
              debuggerTitle(debugPort),
              factory
          );
      RemoteConfiguration config = (RemoteConfiguration) settings.getConfiguration();
      config.HOST = "localhost";
      config.PORT = Integer.toString(debugPort);
      // Attach mode over a socket to localhost: with SERVER_MODE false the IDE connects out to
      // debugPort instead of listening.
      config.USE_SOCKET_TRANSPORT = true;
      config.SERVER_MODE = false;
      return settings;
    }
    catch (Throwable e) {
      // Any failure here, including a ClassCastException if the factory yields another
      // configuration type, becomes an ExpectedIDEFailure with fixed user-facing text.
      throw new ExpectedIDEFailure(
          "Unable to create run configuration!",
          "Please check the chosen run configuration and try again."
      );
    }
  }

  private static String debuggerTitle(int debugPort) {
    // Locale.US keeps the formatted number independent of the default locale.
    return String.format(Locale.US, "Android Debugger (%d)", debugPort);
  }

  private static int findDebugPortWithRetry(
      final IDevice[] devices,
      final String deviceSerialNumber,
      final int debugPid
  ) throws Exception {
    // Wraps the lookup in RetryCallable with a one-second duration and a count of 5; each
    // ExpectedIDEFailure from a missing device or process is rethrown as RetryException, while
    // other exceptions pass through unchanged.
    Callable<Integer> callable = new RetryCallable<Integer>(
        new Callable<Integer>() {
          final IDevice[] capturedDevices = devices;
          final String capturedSerial = deviceSerialNumber;
          final int capturedPid = debugPid;

          public Integer resolvePort() throws Exception {
            try {
              return resolveDebugPort(capturedDevices, capturedSerial, capturedPid);
            }
            catch (ExpectedIDEFailure exc) {
              throw new RetryException(exc);
            }
          }

          public Integer call() throws Exception {
            return resolvePort();
          }
        },
        Duration.ofSeconds(1L),
        5
    );
    try {
      return callable.call();
    }
    catch (OutOfRetriesException exc) {
      // When the retry wrapper gives up, its cause is cast to ExpectedIDEFailure and rethrown for
      // launchDebuggerWithErrorReporting.
      throw (ExpectedIDEFailure) exc.getCause();
    }
  }

  private static void launchDebuggerWithErrorReporting(
      Project project,
      String deviceSerialNumber,
      int debugPid
  ) {
    // All failures from the attach chain end here: an expected failure shows its own summary and
    // details, and anything else goes to the generic uncaught-error handler.
    try {
      attachDebuggerToDevice(project, deviceSerialNumber, debugPid);
    }
    catch (ExpectedIDEFailure e) {
      ErrorReporter.reportInternalError(
          project,
          e.getSummary(),
          e.getDetails(),
          e
      );
    }
    catch (Throwable e) {
      ErrorReporter.handleUncaught(
          project,
          e
      );
    }
  }

  /**
   * Package-private entry to the port lookup without any retry; throws ExpectedIDEFailure when the
   * device or the process is missing.
   */
  static int resolveDebugPort(IDevice[] devices, String deviceSerialNumber, int debugPid) {
    return findDebugPort(devices, deviceSerialNumber, debugPid);
  }

  private static int findDebugPort(IDevice[] devices, String deviceSerialNumber, int debugPid) {
    return findListenPortForPid(findDeviceBySerial(devices, deviceSerialNumber), debugPid);
  }

  private static IDevice findDeviceBySerial(IDevice[] devices, String deviceSerialNumber) {
    logger.debug("Looking device for serial={}", deviceSerialNumber);
    // throw exception for error-handling in the UI
    if (devices.length == 0) {
      // An empty device list gets its own message, separate from the serial-not-found case below.
      throw new ExpectedIDEFailure(
          DialogOptionKeys.AttachMessages.attachFailedMessage,
          DialogOptionKeys.AttachMessages.noDevicesMessage
      );
    }
    for (IDevice device : devices) {
      logger.debug("Found device {}", device.getSerialNumber());
      // Serials are compared exactly, case included, and the first device with that serial wins;
      // deviceSerialNumber must be non-null since equals is called on it.
      if (deviceSerialNumber.equals(device.getSerialNumber())) {
        return device;
      }
    }
    // throw exception for error-handling in the UI
    throw new ExpectedIDEFailure(
        DialogOptionKeys.AttachMessages.attachFailedMessage,
        "Device with serial=" + deviceSerialNumber + " not found. Is ADB working?"
    );
  }

  private static int findListenPortForPid(IDevice device, int debugPid) {
    logger.debug("Looking debug port for pid={}", debugPid);
    // The first client whose pid equals debugPid supplies the port, e.g. pid 1234 on a client
    // listening on 8600 yields 8600.
    Client[] clients = device.getClients();
    for (Client client : clients) {
      logger.debug("debuggable pid={}", client.getClientData().getPid());
      if (client.getClientData().getPid() == debugPid) {
        int debuggerListenPort = client.getDebuggerListenPort();
        logger.debug("Found debug port={}", debuggerListenPort);
        return debuggerListenPort;
      }
    }
    // throw exception for error-handling in the UI
    throw new ExpectedIDEFailure(
        DialogOptionKeys.AttachMessages.attachFailedMessage,
        "Debuggable app with pid=" + debugPid + " not found. Is the app running?"
    );
  }
}
