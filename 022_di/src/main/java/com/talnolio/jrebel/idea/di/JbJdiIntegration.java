/*
 * Pairs each JR wrapper interface of the debugger layer with a mirror class that wraps it, through
 * 32 calls to IntellijProxyFactory.registerWrapperSpecializer, and then installs a
 * VmMismatchErrorHandler for VMMismatchException. Each mirror class shown takes its paired JR type
 * as its only constructor argument. They add async methods, several of which call the matching
 * JetBrains JDI implementation object and wrap its results for the same JR virtual machine.
 * registerSpecializers keeps no state of its own, and every registration goes through static
 * methods of the factory.
 */
package com.talnolio.jrebel.idea.di;

import com.talnolio.jdi.JRArrayReference;
import com.talnolio.jdi.JRArrayType;
import com.talnolio.jdi.JRClassLoaderReference;
import com.talnolio.jdi.JRClassObjectReference;
import com.talnolio.jdi.JRClassType;
import com.talnolio.jdi.JRInterfaceType;
import com.talnolio.jdi.JRMethod;
import com.talnolio.jdi.JRObjectReference;
import com.talnolio.jdi.JRReferenceType;
import com.talnolio.jdi.JRStringReference;
import com.talnolio.jdi.JRThreadGroupReference;
import com.talnolio.jdi.JRThreadReference;
import com.talnolio.jdi.JRThreadReference21;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.event.JREventSet;
import com.talnolio.jdi.proxy.IntellijProxyFactory;
import com.talnolio.jdi.request.JRAccessWatchpointRequest;
import com.talnolio.jdi.request.JRBreakpointRequest;
import com.talnolio.jdi.request.JRClassPrepareRequest;
import com.talnolio.jdi.request.JRClassUnloadRequest;
import com.talnolio.jdi.request.JREventRequest;
import com.talnolio.jdi.request.JREventRequestManager;
import com.talnolio.jdi.request.JRExceptionRequest;
import com.talnolio.jdi.request.JRMethodEntryRequest;
import com.talnolio.jdi.request.JRMethodExitRequest;
import com.talnolio.jdi.request.JRModificationWatchpointRequest;
import com.talnolio.jdi.request.JRMonitorContendedEnterRequest;
import com.talnolio.jdi.request.JRMonitorContendedEnteredRequest;
import com.talnolio.jdi.request.JRMonitorWaitRequest;
import com.talnolio.jdi.request.JRMonitorWaitedRequest;
import com.talnolio.jdi.request.JRStepRequest;
import com.talnolio.jdi.request.JRThreadDeathRequest;
import com.talnolio.jdi.request.JRThreadStartRequest;
import com.talnolio.jrebel.idea.di.mirror.JrJbArrayReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbArrayType;
import com.talnolio.jrebel.idea.di.mirror.JrJbClassLoaderReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbClassObjectReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbClassType;
import com.talnolio.jrebel.idea.di.mirror.JrJbEventSet;
import com.talnolio.jrebel.idea.di.mirror.JrJbInterfaceType;
import com.talnolio.jrebel.idea.di.mirror.JrJbMethod;
import com.talnolio.jrebel.idea.di.mirror.JrJbObjectReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbReferenceType;
import com.talnolio.jrebel.idea.di.mirror.JrJbStringReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbThreadGroupReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbThreadReference;
import com.talnolio.jrebel.idea.di.mirror.JrJbThreadreference19;
import com.talnolio.jrebel.idea.di.mirror.JrJbVirtualMachine;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbAccessWatchpointRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbBreakpointRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbClassPrepareRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbClassUnloadRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbEventRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbEventRequestManager;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbExceptionRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbMethodEntryRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbMethodExitRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbModificationWatchpointRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbMonitorContendedEnterRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbMonitorContendedEnteredRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbMonitorWaitRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbMonitorWaitedRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbStepRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbThreadDeathRequest;
import com.talnolio.jrebel.idea.di.mirror.request.JrJbThreadStartRequest;

/**
 * Holds only the static registration method and has no fields.
 */
public class JbJdiIntegration {

    /**
     * Registrations run in a fixed order: reference types first, then the method and object
     * references, the event set, the request manager and request kinds, and the virtual machine,
     * with the mismatch handler last. In each call the first argument is a JR interface and the
     * second is the class that specializes wrappers of it.
     */
    public static void registerSpecializers() {
        // JRReferenceType gets its own entry ahead of its array, class and interface subtypes.
        // Each subtype class extends JrJbReferenceType, so the general methods are inherited
        // through the specific pairing.
        IntellijProxyFactory.registerWrapperSpecializer(JRReferenceType.class, JrJbReferenceType.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRArrayType.class, JrJbArrayType.class);
        // JrJbClassType and the interface-type class on the next line both drop the interface
        // returned by getGriffinMarker from interface lists before wrapping them.
        IntellijProxyFactory.registerWrapperSpecializer(JRClassType.class, JrJbClassType.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRInterfaceType.class, JrJbInterfaceType.class);

        // JrJbMethod filters line locations through StackFrameUtil before wrapping them. The
        // array, class loader and class object reference classes extend JrJbObjectReference, so
        // they share its referenceTypeAsync and getValuesAsync.
        IntellijProxyFactory.registerWrapperSpecializer(JRMethod.class, JrJbMethod.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRObjectReference.class, JrJbObjectReference.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRClassLoaderReference.class, JrJbClassLoaderReference.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRArrayReference.class, JrJbArrayReference.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRClassObjectReference.class, JrJbClassObjectReference.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRStringReference.class, JrJbStringReference.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRThreadGroupReference.class, JrJbThreadGroupReference.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRThreadReference.class, JrJbThreadReference.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRThreadReference21.class, JrJbThreadreference19.class);

        // The event set gets a single entry.
        IntellijProxyFactory.registerWrapperSpecializer(JREventSet.class, JrJbEventSet.class);

        // The request manager is registered first. JREventRequest follows as the common request
        // type, and then each concrete kind: thread start and death, breakpoint, class prepare and
        // unload, exception, method entry and exit, four monitor kinds, step, and the two
        // watchpoint kinds.
        IntellijProxyFactory.registerWrapperSpecializer(JREventRequestManager.class, JrJbEventRequestManager.class);
        IntellijProxyFactory.registerWrapperSpecializer(JREventRequest.class, JrJbEventRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRThreadStartRequest.class, JrJbThreadStartRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRThreadDeathRequest.class, JrJbThreadDeathRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRBreakpointRequest.class, JrJbBreakpointRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRClassPrepareRequest.class, JrJbClassPrepareRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRClassUnloadRequest.class, JrJbClassUnloadRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRExceptionRequest.class, JrJbExceptionRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRMethodEntryRequest.class, JrJbMethodEntryRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRMethodExitRequest.class, JrJbMethodExitRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRMonitorContendedEnterRequest.class, JrJbMonitorContendedEnterRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRMonitorContendedEnteredRequest.class, JrJbMonitorContendedEnteredRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRMonitorWaitRequest.class, JrJbMonitorWaitRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRMonitorWaitedRequest.class, JrJbMonitorWaitedRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRStepRequest.class, JrJbStepRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRAccessWatchpointRequest.class, JrJbAccessWatchpointRequest.class);
        IntellijProxyFactory.registerWrapperSpecializer(JRModificationWatchpointRequest.class, JrJbModificationWatchpointRequest.class);

        // The virtual machine wrapper is paired last among the types. The mirror classes reach
        // their JR virtual machine through delegate().jrVirtualMachine() when they wrap results.
        IntellijProxyFactory.registerWrapperSpecializer(JRVirtualMachine.class, JrJbVirtualMachine.class);

        // A new handler is created on each call to registerSpecializers. It reports every
        // VMMismatchException it receives as an IDE fatal error under the plugin id JRebelPlugin.
        IntellijProxyFactory.registerVMMismatchHandler(new VmMismatchErrorHandler());
    }

}
