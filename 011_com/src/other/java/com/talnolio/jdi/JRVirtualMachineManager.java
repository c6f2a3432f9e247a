/*
 * Wraps a JDI VirtualMachineManager, forwarding connector queries and routing virtual machine
 * creation through a connection wrapper and the configured VMConnectionController.
 * createVirtualMachine wraps the connection, creates the VM on it and notifies the controller,
 * then decides whether to return the wrapped or the raw VM. defaultConnector, the launching and
 * listening connector lists and the version queries pass any Throwable to
 * ExceptionFilter.processException and return its result cast to the expected type.
 */
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.spi.Connection;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.ConnectionWrapper;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.io.IOException;
import java.util.List;

public class JRVirtualMachineManager implements VirtualMachineManager {
  private final VirtualMachineManager underlying;
  private static final Logger logger = Logger.getLogger("VMManager");

  /**
   * Throws IllegalArgumentException when JRWrapper reports the given manager as already wrapped,
   * so managers are never wrapped twice.
   */
  public JRVirtualMachineManager(VirtualMachineManager underlying) {
    this.underlying = underlying;
    if (JRWrapper.isWrapped(underlying)) {
      throw new IllegalArgumentException("double wrapping");
    }
  }

  public List<Connector> allConnectors() {
    return underlying.allConnectors();
  }

  public List<AttachingConnector> attachingConnectors() {
    return underlying.attachingConnectors();
  }

  /**
   * Unlike the connector lists, the connected VMs are returned through
   * JRWrapper.wrapVirtualMachines.
   */
  public List<VirtualMachine> connectedVirtualMachines() {
    return JRWrapper.wrapVirtualMachines(underlying.connectedVirtualMachines());
  }

  /**
   * A connection that is already a ConnectionWrapper is returned unchanged, so repeated calls
   * never nest wrappers. Otherwise it is wrapped with the current controller, which may be null,
   * and a non-null controller is told about both the wrapper and the original connection.
   */
  private Connection wrapConnection(Connection connection) {
    VMConnectionController vmConnectionController = Configuration.getInstance().getVMConnectionController();
    Connection wrappedConnection = connection;
    if (wrappedConnection instanceof ConnectionWrapper) {
      return wrappedConnection;
    }
    wrappedConnection = new ConnectionWrapper(vmConnectionController, wrappedConnection);
    if (vmConnectionController != null) {
      vmConnectionController.onConnectionWrapped((ConnectionWrapper) wrappedConnection, connection);
    }
    return wrappedConnection;
  }

  /**
   * Passes the newly created raw VM and the connection given here to the configured controller;
   * with no controller set this does nothing.
   */
  private void afterVMCreation(VirtualMachine real, Connection realConnection) {
    VMConnectionController vmConnectionController = Configuration.getInstance().getVMConnectionController();
    if (vmConnectionController != null) {
      vmConnectionController.onVirtualMachineCreated(real, realConnection);
    }
  }

  public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
    try {
      Connection wrappedConnection = wrapConnection(connection);
      // A null process selects the one-argument underlying factory, which is how the
      // single-argument overload is served.
      VirtualMachine real =
          process == null ? underlying.createVirtualMachine(wrappedConnection) : underlying.createVirtualMachine(wrappedConnection, process);
      afterVMCreation(real, wrappedConnection);
      logger.log("Detected JVM class : " + real.getClass().getName());
      // The wrapper is built before the choice below, even when the raw VM ends up being returned.
      VirtualMachine wrap = JRWrapper.wrap(real);
      boolean notRebelVM = VmUtil.isNotRebelVm(real);
      // Android VMs always get the wrapper, since this check comes first. Otherwise the raw VM is
      // returned only when isNotRebelVm is true, the force-wrap system property is not true and
      // isEclipseVMImpl is false. For example, a VM for which isNotRebelVm and isEclipseVMImpl
      // give true and false, with the property unset, comes back unwrapped.
      if (VmUtil.isAndroid(real)) {
        logger.log("Android VM detected");
        logger.log("Wrapped Android VM : " + wrap.getClass().getName());
        return wrap;
      } else if (notRebelVM && !Boolean.getBoolean("jrebel.di.force.wrap.vm") && !VmUtil.isEclipseVMImpl(real)) {
        logger.log("Nonwrapped VM : " + real.getClass().getName());
        return real;
      } else {
        logger.log("Wrapped VM : " + wrap.getClass().getName());
        return wrap;
      }
    } catch (IOException e) {
      ExceptionFilter.logException(this, e);
      throw e;
    } catch (RuntimeException e) {
      return (VirtualMachine) ExceptionFilter.processException(this, e);
    }
  }

  public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
    return createVirtualMachine(connection, null);
  }

  /**
   * Any Throwable, errors included, goes to ExceptionFilter.processException, and its result is
   * returned cast to LaunchingConnector.
   */
  public LaunchingConnector defaultConnector() {
    try {
      return underlying.defaultConnector();
    } catch (Throwable t) {
      return (LaunchingConnector) ExceptionFilter.processException(this, t);
    }
  }

  public List<LaunchingConnector> launchingConnectors() {
    try {
      return underlying.launchingConnectors();
    } catch (Throwable t) {
      return (List<LaunchingConnector>) ExceptionFilter.processException(this, t);
    }
  }

  public List<ListeningConnector> listeningConnectors() {
    try {
      return underlying.listeningConnectors();
    } catch (Throwable t) {
      return (List<ListeningConnector>) ExceptionFilter.processException(this, t);
    }
  }

  /**
   * The filter's result is cast to Integer and unboxed to form the int return value.
   */
  public int majorInterfaceVersion() {
    try {
      return underlying.majorInterfaceVersion();
    } catch (Throwable t) {
      return (Integer) ExceptionFilter.processException(this, t);
    }
  }

  public int minorInterfaceVersion() {
    try {
      return underlying.minorInterfaceVersion();
    } catch (Throwable t) {
      return (Integer) ExceptionFilter.processException(this, t);
    }
  }
}
