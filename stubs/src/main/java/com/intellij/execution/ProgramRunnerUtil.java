package com.intellij.execution;

import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;

import java.util.Map;

/**
 * Stand-in for IntelliJ IDEA's ProgramRunnerUtil. The host's part of a Remote configuration run with the debug
 * executor: the debugger attaches to HOST:PORT through the JDK's JDI (the VirtualMachineManager of
 * Bootstrap.virtualMachineManager(), which a plug-in may have replaced) and the session shows as a run content of the
 * configuration's name; other configurations run with their registered runner.
 */
public class ProgramRunnerUtil {
  private static final Logger LOG = Logger.getInstance("#com.intellij.execution.ProgramRunnerUtil");

  public static void executeConfiguration(Project project, RunnerAndConfigurationSettings settings, Executor executor) {
    if (settings.getConfiguration() instanceof RemoteConfiguration && executor instanceof DefaultDebugExecutor) {
      RemoteConfiguration remote = (RemoteConfiguration) settings.getConfiguration();
      try {
        final VirtualMachine vm = attach(remote.HOST, remote.PORT);
        ProcessHandler handler = new ProcessHandler(null) {
          @Override
          public void destroyProcess() {
            vm.dispose();
            super.destroyProcess();
          }
        };
        RunContentDescriptor descriptor = new RunContentDescriptor(null, (Process) null, settings.getName());
        descriptor.setProcessHandler(handler);
        descriptor.setAttachedContent(com.intellij.openapi.wm.ToolWindowManager.getInstance(project)
            .getToolWindow(executor.getToolWindowId()).getContentManager().addContent(settings.getName()));
        ExecutionManager.getInstance(project).getContentManager().showRunContent(executor, descriptor);
        handler.startNotify();
      } catch (Exception e) {
        LOG.warn("Cannot attach the debugger to " + remote.HOST + ":" + remote.PORT + ": " + e);
      }
    } else {
      LOG.warn("No runner for " + settings.getName() + " with " + executor.getId());
    }
  }

  /** Attaches to a JVM listening for a debugger on the host and port. */
  public static VirtualMachine attach(String host, String port) throws Exception {
    for (AttachingConnector connector : Bootstrap.virtualMachineManager().attachingConnectors()) {
      if ("dt_socket".equals(connector.transport().name())) {
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("hostname").setValue(host);
        arguments.get("port").setValue(port);
        return connector.attach(arguments);
      }
    }
    throw new IllegalStateException("No socket attaching connector");
  }
}
