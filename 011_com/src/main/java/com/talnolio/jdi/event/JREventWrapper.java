package com.talnolio.jdi.event;

import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Wraps the event queue, event sets and events of the wrapped VM. An event is a proxy of all the event
 * interfaces of the underlying event: {@link JREvent}/{@link JRLocatableEvent} answer what they declare,
 * the rest is asked of the underlying event and its result wrapped.
 */
public class JREventWrapper {

    public static EventQueue wrap(JRVirtualMachine vm, EventQueue queue) {
        return queue == null ? null : JRWrapper.p(new JREventQueue(vm, queue));
    }

    public static EventSet wrap(JRVirtualMachine vm, EventSet set) {
        return set == null ? null : JRWrapper.p(new JREventSet(vm, set));
    }

    public static Event wrap(JRVirtualMachine vm, Event e) {
        if (e == null || e instanceof FakeMethodEntryEvent || isWrapped(e)) {
            return e;
        }
        JREvent jr;
        if (e instanceof MethodEntryEvent) {
            jr = new JRMethodEntryEvent(vm, (MethodEntryEvent) e);
        } else if (e instanceof MethodExitEvent) {
            jr = new JRMethodExitEvent(vm, (MethodExitEvent) e);
        } else if (e instanceof LocatableEvent) {
            jr = new JRLocatableEvent(vm, (LocatableEvent) e);
        } else {
            jr = new JREvent(vm, e);
        }
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
            collectEventInterfaces(c, interfaces);
        }
        return (Event) Proxy.newProxyInstance(JREventWrapper.class.getClassLoader(),
            interfaces.toArray(new Class<?>[0]), new Handler(vm, jr, e));
    }

    private static void collectEventInterfaces(Class<?> c, Set<Class<?>> interfaces) {
        for (Class<?> i : c.getInterfaces()) {
            if (Event.class.isAssignableFrom(i)) {
                interfaces.add(i);
            }
            collectEventInterfaces(i, interfaces);
        }
    }

    private static boolean isWrapped(Object o) {
        return Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Handler;
    }

    /**
     * @return the underlying event of a wrapped event, or o itself
     */
    @SuppressWarnings("unchecked")
    public static <T> T unwrap(T o) {
        if (o != null && isWrapped(o)) {
            return (T) ((Handler) Proxy.getInvocationHandler(o)).underlying;
        }
        return o;
    }

    private static class Handler implements InvocationHandler {
        private final JRVirtualMachine vm;
        private final JREvent jr;
        private final Event underlying;

        Handler(JRVirtualMachine vm, JREvent jr, Event underlying) {
            this.vm = vm;
            this.jr = jr;
            this.underlying = underlying;
        }

        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
            try {
                try {
                    return jr.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(jr, args);
                } catch (NoSuchMethodException e) {
                    return wrapResult(m.invoke(underlying, args));
                }
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        private Object wrapResult(Object o) {
            if (o instanceof Value) {
                return JRWrapper.wrap(vm, (Value) o);
            } else if (o instanceof Type) {
                return JRWrapper.wrap(vm, (Type) o);
            } else if (o instanceof Field) {
                return JRWrapper.wrap(vm, (Field) o);
            } else if (o instanceof Method) {
                return JRWrapper.wrap(vm, (Method) o);
            } else if (o instanceof Location) {
                return JRWrapper.wrap(vm, (Location) o);
            }
            return o;
        }
    }
}
