/*
 * Delegates JDI virtual machine manager calls to an underlying manager, adding connection wrapping
 * and a choice between returning a wrapped or a raw VirtualMachine. createVirtualMachine wraps the
 * connection through wrapConnection, asks the underlying manager to build the VM, notifies the
 * configured controller through afterVMCreation, and then decides what to return. Connector
 * lookups and interface versions pass straight through, with failures routed to
 * ExceptionFilter.processException, whose return value becomes the method's result. The controller
 * is fetched from the Configuration singleton on each call, so installing a new configuration
 * changes which controller is notified.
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

/**
 * Wrapper of com.sun.jdi.VirtualMachineManager
 */
public class JRVirtualMachineManager implements VirtualMachineManager {
    private static final Logger logger = Logger.getLogger("VMManager");

    /**
     * The manager that every call delegates to; it is fixed at construction.
     */
    private final VirtualMachineManager underlying;

    public JRVirtualMachineManager(VirtualMachineManager underlying) {
        this.underlying = underlying;

        // Rejects an underlying manager that JRWrapper already reports as wrapped, so delegation
        // never passes through two layers of this wrapper.
        if (JRWrapper.isWrapped(underlying)) {
            throw new IllegalArgumentException("double wrapping");
        }
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#allConnectors()
     */
    @Override
    public List<Connector> allConnectors() {
        return underlying.allConnectors();
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#attachingConnectors()
     */
    @Override
    public List<AttachingConnector> attachingConnectors() {
        return underlying.attachingConnectors();
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#connectedVirtualMachines()
     */
    @Override
    public List<VirtualMachine> connectedVirtualMachines() {
        // Connected VMs go through JRWrapper.wrapVirtualMachines, unlike the connector lists,
        // which are returned exactly as the underlying manager gives them.
        return JRWrapper.wrapVirtualMachines(underlying.connectedVirtualMachines());
    }

    /**
     * A connection that is already a ConnectionWrapper comes back unchanged, so passing the same
     * connection in twice never nests wrappers. The controller may be null, as in the default
     * Configuration; it is then handed to the wrapper as is and no notification is sent.
     */
    private Connection wrapConnection(Connection connection) {
        final VMConnectionController controller = Configuration.getInstance().getVMConnectionController();

        Connection result = connection;

        // Wrap only if not wrapped
        if (result instanceof ConnectionWrapper)  {
            return result;
        }

        result = new ConnectionWrapper(controller, result);

        if (controller != null) {
            // The controller receives both the new wrapper and the original connection, so it can
            // relate the two.
            controller.onConnectionWrapped(result, connection);
        }

        return result;
    }

    /**
     * Skipped when no controller is configured; otherwise the controller sees the raw VM, not the
     * wrapped one.
     */
    private void afterVMCreation(VirtualMachine vm, Connection con) {
        final VMConnectionController controller = Configuration.getInstance().getVMConnectionController();
        if (controller != null) {
            controller.onVirtualMachineCreated(vm, con);
        }
    }

    /**
     * @param process  may be null
     */
    @Override
    public VirtualMachine createVirtualMachine(
            Connection connection,
            Process process)
    throws IOException
    {
        // IOExceptions are logged and rethrown unchanged, while runtime exceptions are replaced by
        // whatever ExceptionFilter.processException returns, cast to VirtualMachine.
        try {
            Connection wrappedConnection = wrapConnection(connection);
            VirtualMachine nonwrappedJVM;

            // A null process selects the one-argument overload of the underlying manager.
            if(process == null)
                nonwrappedJVM = underlying.createVirtualMachine(wrappedConnection);
            else
                nonwrappedJVM = underlying.createVirtualMachine(wrappedConnection, process);

            // The controller is notified with the raw VM and the wrapped connection before any
            // decision about which VM to return.
            afterVMCreation(nonwrappedJVM, wrappedConnection);

            logger.log("Detected JVM class : " + nonwrappedJVM.getClass().getName());

            // The wrapped VM is built in every case, even on paths that end up returning the raw
            // one.
            VirtualMachine wrappedJVM = JRWrapper.wrap(nonwrappedJVM);

            boolean notRebelVm = VmUtil.isNotRebelVm(nonwrappedJVM);

            // Android VMs are always returned wrapped.
            if (VmUtil.isAndroid(nonwrappedJVM)) {
                logger.log("Android VM detected");
                logger.log("Wrapped Android VM : " + wrappedJVM.getClass().getName());
                return wrappedJVM;
            }

            // The raw VM is returned only when all three conditions hold: VmUtil.isNotRebelVm is
            // true, the system property is not "true" (Boolean.getBoolean ignores case), and
            // VmUtil does not report an Eclipse VM implementation. For example, setting the
            // property to true makes every non-Android VM come back wrapped.
            if (notRebelVm &&
                !Boolean.getBoolean("jrebel.di.force.wrap.vm") &&
                !VmUtil.isEclipseVMImpl(nonwrappedJVM)) {
                logger.log("Nonwrapped VM : " + nonwrappedJVM.getClass().getName());
                return nonwrappedJVM;
            }

            logger.log("Wrapped VM : " + wrappedJVM.getClass().getName());
            return wrappedJVM;

        } catch(IOException ex) {
            ExceptionFilter.logException(this, ex);
            throw ex;
        } catch (final RuntimeException thr) {
            return (VirtualMachine) ExceptionFilter.processException(this, thr);
        }
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#createVirtualMachine(com.sun.jdi.connect.spi.Connection)
     */
    @Override
    public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
        // Passes a null process, so the one-argument path above is taken.
        return createVirtualMachine(connection, null);
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#defaultConnector()
     */
    @Override
    public LaunchingConnector defaultConnector() {
        try {
            return underlying.defaultConnector();
        } catch (final Throwable thr) {
            // Catches every Throwable, including Errors, whereas createVirtualMachine catches only
            // IOException and RuntimeException.
            return (LaunchingConnector) ExceptionFilter.processException(this, thr);
        }
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#launchingConnectors()
     */
    @Override
    public List<LaunchingConnector> launchingConnectors() {
        try {
            return underlying.launchingConnectors();
        } catch (final Throwable thr) {
            return (List) ExceptionFilter.processException(this, thr);
        }
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#listeningConnectors()
     */
    @Override
    public List<ListeningConnector> listeningConnectors() {
        try {
            return underlying.listeningConnectors();
        } catch (final Throwable thr) {
            return (List) ExceptionFilter.processException(this, thr);
        }
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#majorInterfaceVersion()
     */
    @Override
    public int majorInterfaceVersion() {
        try {
            return underlying.majorInterfaceVersion();
        } catch (final Throwable thr) {
            // The filter's result is cast to Integer and unboxed to give the version number.
            return (Integer) ExceptionFilter.processException(this, thr);
    }
    }

    /*
     * @see com.sun.jdi.VirtualMachineManager#minorInterfaceVersion()
     */
    @Override
    public int minorInterfaceVersion() {
        try {
            return underlying.minorInterfaceVersion();
        } catch (final Throwable thr) {
            return (Integer) ExceptionFilter.processException(this, thr);
        }
    }
}
