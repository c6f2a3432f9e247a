package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MonitorContendedEnterEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMStartEvent;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.JRSuspendStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper of an {@link EventSet}: the events of the agent are handled (see RebelEventManager) and taken out,
 * the others wrapped; resuming goes through the {@link JRSuspendStrategy}.
 */
public class JREventSet extends JRMirror implements EventSet {

    private final JRSuspendStrategy suspendStrategy;
    private final List<Event> events = new ArrayList<Event>();

    public JREventSet(JRVirtualMachine virtualMachine, EventSet underlying) {
        super(virtualMachine, underlying);
        suspendStrategy = new JRSuspendStrategy(this, underlying);
        for (Event e : virtualMachine.eventManager().handleEvents(suspendStrategy, new ArrayList<Event>(underlying))) {
            events.add(JREventWrapper.wrap(virtualMachine, e));
        }
    }

    @Override
    protected EventSet underlying() {
        return (EventSet) super.underlying();
    }

    /**
     * @return the thread of the underlying events, or null if they have none
     */
    public ThreadReference getEventThread() {
        for (Event e : underlying()) {
            if (e instanceof LocatableEvent) {
                return ((LocatableEvent) e).thread();
            } else if (e instanceof ClassPrepareEvent) {
                return ((ClassPrepareEvent) e).thread();
            } else if (e instanceof ThreadStartEvent) {
                return ((ThreadStartEvent) e).thread();
            } else if (e instanceof ThreadDeathEvent) {
                return ((ThreadDeathEvent) e).thread();
            } else if (e instanceof VMStartEvent) {
                return ((VMStartEvent) e).thread();
            } else if (e instanceof MonitorContendedEnterEvent) {
                return ((MonitorContendedEnterEvent) e).thread();
            }
        }
        return null;
    }

    public int suspendPolicy() {
        return underlying().suspendPolicy();
    }

    public EventIterator eventIterator() {
        final Iterator<Event> i = events.iterator();
        return new EventIterator() {
            public Event nextEvent() {
                return i.next();
            }

            public boolean hasNext() {
                return i.hasNext();
            }

            public Event next() {
                return i.next();
            }

            public void remove() {
                i.remove();
            }
        };
    }

    public void resume() {
        jrVirtualMachine().threadStateChanged();
        suspendStrategy.onResume();
    }

    public int size() {
        return events.size();
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }

    public boolean contains(Object o) {
        return events.contains(o);
    }

    public Iterator<Event> iterator() {
        return eventIterator();
    }

    public Object[] toArray() {
        return events.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return events.toArray(a);
    }

    public boolean add(Event e) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> c) {
        return events.containsAll(c);
    }

    public boolean addAll(Collection<? extends Event> c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "JREventSet" + events;
    }
}
