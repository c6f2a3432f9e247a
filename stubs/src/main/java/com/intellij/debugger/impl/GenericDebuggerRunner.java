package com.intellij.debugger.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.wm.ToolWindowId;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.ClassPrepareRequest;

import java.net.ServerSocket;
import java.util.List;

/**
 * Stand-in for IntelliJ IDEA's GenericDebuggerRunner: starts the JVM with a JDWP socket and attaches the debugger to it
 * through the JDK's JDI (Bootstrap.virtualMachineManager(), which a plug-in may have replaced). The stand-in has no
 * debugger UI: the breakpoint is the line CLASS:LINE of the idea.breakpoint property, set when the class is prepared (or
 * at once when it is loaded already); each stop there is logged with the thread's frame, then the thread goes on.
 */
public class GenericDebuggerRunner extends DefaultJavaProgramRunner {
  private static final Logger LOG = Logger.getInstance("#com.intellij.debugger.impl.GenericDebuggerRunner");

  @Override
  public String getRunnerId() {
    return ToolWindowId.DEBUG;
  }

  @Override
  public boolean canRun(String executorId, RunProfile profile) {
    return ToolWindowId.DEBUG.equals(executorId) && profile instanceof ModuleRunProfile;
  }

  @Override
  public JDOMExternalizable createConfigurationData(ConfigurationInfoProvider settingsProvider) {
    return new GenericDebuggerRunnerSettings();
  }

  @Override
  public void patch(JavaParameters javaParameters, RunnerSettings settings, boolean beforeExecution) throws ExecutionException {
    String port = settings.getData() instanceof GenericDebuggerRunnerSettings ? ((GenericDebuggerRunnerSettings) settings.getData()).DEBUG_PORT : "";
    if (port == null || port.isEmpty()) {
      try (ServerSocket socket = new ServerSocket(0)) {
        port = String.valueOf(socket.getLocalPort());
      } catch (Exception e) {
        throw new ExecutionException(e.getMessage());
      }
    }
    javaParameters.getVMParametersList().add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + port);
  }

  @Override
  protected RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState state,
                                           RunContentDescriptor contentToReuse, ExecutionEnvironment env) throws ExecutionException {
    RunContentDescriptor descriptor = super.doExecute(project, executor, state, contentToReuse, env);
    String breakpoint = System.getProperty("idea.breakpoint");
    if (descriptor == null || breakpoint == null) return descriptor;
    String address = null;
    for (String p : ((JavaCommandLineState) state).getJavaParameters().getVMParametersList().getList()) {
      if (p.startsWith("-agentlib:jdwp=")) address = p.substring(p.lastIndexOf('=') + 1);
    }
    final String port = address;
    Thread debugger = new Thread(() -> debug(port, breakpoint.split(":")), "debugger of " + env.getRunProfile().getName());
    debugger.setDaemon(true);
    debugger.start();
    return descriptor;
  }

  private static void debug(String port, String[] breakpoint) {
    try {
      VirtualMachine vm = null;
      for (int i = 0; vm == null; i++) {
        try {
          vm = ProgramRunnerUtil.attach("127.0.0.1", port);
        } catch (Exception e) {
          if (i == 100) throw e;
          Thread.sleep(100);
        }
      }
      LOG.info("Debugger attached through " + vm.getClass().getName());
      ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
      prepare.addClassFilter(breakpoint[0]);
      prepare.enable();
      for (ReferenceType type : vm.classesByName(breakpoint[0])) setBreakpoint(vm, type, breakpoint[1]);
      while (true) {
        EventSet events = vm.eventQueue().remove();
        for (Event e : events) {
          if (e instanceof ClassPrepareEvent) setBreakpoint(vm, ((ClassPrepareEvent) e).referenceType(), breakpoint[1]);
          if (e instanceof BreakpointEvent) {
            BreakpointEvent hit = (BreakpointEvent) e;
            LOG.info("Stopped at breakpoint " + hit.location() + " in thread " + hit.thread().name() + ": "
                + hit.thread().frame(0).getValues(hit.thread().frame(0).visibleVariables()));
          }
        }
        events.resume();
      }
    } catch (Exception e) {
      LOG.info("Debugger detached: " + e);
    }
  }

  /** Sets the breakpoint on each location of the line in the prepared class; a line with no code there gets none. */
  private static void setBreakpoint(VirtualMachine vm, ReferenceType type, String line) throws Exception {
    List<Location> locations = type.locationsOfLine(Integer.parseInt(line));
    if (locations.isEmpty()) LOG.info("No code at line " + line + " of " + type.name());
    for (Location location : locations) vm.eventRequestManager().createBreakpointRequest(location).enable();
  }
}
