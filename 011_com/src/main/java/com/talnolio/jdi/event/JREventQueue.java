/*
 * Returns event sets from a JDI event queue wrapped by JREventWrapper. When the configuration
 * enables pumping, the constructor starts a daemon thread that drains the underlying queue into an
 * in-memory list, and both remove methods wait on this object's monitor for that list. The pump
 * thread, the consumers and any timer thread share the list and the interrupted, closed and
 * timed-out flags, all under this object's lock, and notifyAll wakes the waiters after each
 * change.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMOutOfMemoryException;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.Logger;

import java.util.LinkedList;

public class JREventQueue extends JRMirror implements EventQueue {

    /**
     * Read once per queue. It decides both whether the pump thread starts and which path the
     * remove methods take.
     */
    private final boolean pumpEvents = Configuration.getInstance().pumpEvents();

    public JREventQueue(JRVirtualMachine virtualMachine, EventQueue underlying) {
        super(virtualMachine, underlying);
        // Field initializers, including the list and flags declared below, have already run by
        // this point, so the pump thread finds them ready.
        if (pumpEvents) {
            pumpEvents();
        }
    }

    @Override
    protected EventQueue underlying() {
        return (EventQueue)super.underlying();
    }

    private void pumpEvents() {
        Thread eventPumpThread = new Thread("rebel-jdi-event-pump") {
            @Override
            public void run() {
                log.log("rebel-jdi-event-pump started runnig");
                try
                {
                    // The loop ends only when an exception escapes the inner catches: a
                    // disconnect, or any other failure, which is logged, and both paths close the
                    // queue.
                    while (true)
                    {
                        try {
                            enqueue(JREventWrapper.wrap(jrVirtualMachine(), underlying().remove()));
                        } catch (InterruptedException e) {
                            // An interrupt of the blocking read becomes a flag for a waiting
                            // consumer instead of stopping the pump.
                            interruptQueue();
                        } catch (VMOutOfMemoryException oome) {
                            log.log("VMOutOfMemoryException encountered... we will survive");
                            log.error(oome);
                        } catch (InconsistentDebugInfoException idie) {
                            log.log("InconsistentDebugInfoException encountered... we will survive");
                            log.error(idie);
                        } catch (ObjectCollectedException oce) {
                            log.log("ObjectCollectedException encountered... we will survive");
                            log.error(oce);
                        } catch (ClassNotPreparedException cnpe) {
                            log.log("ClassNotPreparedException encountered... we will survive");
                            log.error(cnpe);
                        }
                    }
                }
                catch (VMDisconnectedException e)
                {
                    log.log("VM disconnected");
                    closeQueue();
                }
                catch (Throwable t)
                {
                    log.log("Unrecoverable error encountered, rebel-jdi-event-pump stopped");
                    log.error(t);
                    closeQueue();
                }
            }
        };
        eventPumpThread.setDaemon(true);
        eventPumpThread.start();
    }
    /**
     * Sets the flag that doRemove checks after each wakeup; the first waiter to see it clears it
     * and throws InterruptedException.
     */
    private synchronized void interruptQueue()
    {
        interrupted = true;
        notifyAll();
    }
    /**
     * Once the queue is closed, waiters stop waiting and get VMDisconnectedException only if no
     * event set is left, so sets already queued are still handed out first.
     */
    private synchronized void closeQueue()
    {
        closed = true;
        notifyAll();
    }

    @Override
    public EventSet remove() throws InterruptedException {

        try {
            if (pumpEvents) {
                return removeFromOurQueue(0);
            }

            return JREventWrapper.wrap(jrVirtualMachine(), underlying().remove());
        } catch (InterruptedException e) {
            // Rethrown explicitly, because the Throwable catch below would otherwise pass it to
            // ExceptionFilter.
            throw e;
        } catch (Throwable t) {
            return ExceptionFilter.processException(this, t);
        }
    }

    @Override
    public EventSet remove(long timeout) throws InterruptedException {

        try {
            if (pumpEvents) {
                // Negative timeouts are clamped to 0, which here means waiting with no timer, the
                // same as remove().
                return removeFromOurQueue(Math.max(timeout, 0));
            }

            return JREventWrapper.wrap(jrVirtualMachine(), underlying().remove(timeout));
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable t) {
            return ExceptionFilter.processException(this, t);
        }
    }

    //=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= PUMP EVENTS =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-

    private boolean interrupted;
    /**
     * FIFO of wrapped event sets; the pump thread appends and consumers take from the front,
     * always under this object's lock.
     */
    private final LinkedList<EventSet> eventSets = new LinkedList<>();
    private boolean closed;

    private final static Logger log = Logger.getLogger("evqueue");
    public EventSet removeFromOurQueue(long timeout) throws InterruptedException
    {
        // Empty event sets are skipped by trying again, and each retry starts a fresh full
        // timeout. A null result, meaning time ran out with nothing queued, ends the loop and is
        // returned.
        EventSet ret = null;
        do {
            ret = doRemove(timeout);
        } while (ret != null && ret.isEmpty());

        return ret;
    }

    private TimerThread startTimerThread(long timeout) {
        TimerThread timerThread = new TimerThread(timeout);
        timerThread.setDaemon(true);
        timerThread.start();
        return timerThread;
    }

    private boolean shouldWait(TimerThread timerThread) {
        // Waiting continues until the queue closes, an event set arrives or the timer, if there is
        // one, fires.
        return !closed && eventSets.isEmpty() && (timerThread == null || !timerThread.getTimedOut());
    }

    private EventSet doRemove(long timeout) throws InterruptedException {
        EventSet ret = null;
        synchronized (this)
        {
            if (!eventSets.isEmpty())
            {
                ret = eventSets.removeFirst();
            }
            else
            {
                TimerThread timerThread = null;

                try
                {
                    if (timeout > 0) {
                        timerThread = startTimerThread(timeout);
                    }

                    while (shouldWait(timerThread)) {
                        // wait() releases the lock so enqueue, closeQueue and the timer can run;
                        // the loop rechecks its conditions after every wakeup.
                        wait();
                        if (interrupted)
                        {
                            interrupted = false;
                            throw new InterruptedException();
                        }
                    }
                }
                finally
                {
                    // A timer that has not fired is interrupted, so it leaves its sleep without
                    // notifying.
                    if (timerThread != null && !timerThread.getTimedOut()) {
                        timerThread.interrupt();
                    }
                }

                //check whether we came here while ending
                if (eventSets.isEmpty())
                {
                    // The list can be empty here only after a close or a timeout: a close raises
                    // VMDisconnectedException, and a timeout falls through to return null.
                    if (closed)
                    {
                        throw new VMDisconnectedException();
                    }
                }
                else
                {
                    ret = eventSets.removeFirst();
                }
            }
        }
        return ret;
    }
    private synchronized void enqueue(EventSet events)
    {
        eventSets.add(events);
        // Wakes every waiter, but each rechecks the list, so only the first to get the lock takes
        // this set and the rest wait again.
        notifyAll();
    }

    /**
     * Sleeps for the timeout, then sets timedOut and notifies under the queue's lock so a waiter
     * wakes and sees it. An interrupt during the sleep ends the thread without doing either.
     */
    final class TimerThread extends Thread {
        private boolean timedOut = false;

        private long timeout;

        TimerThread(long timeout) {
            this.timeout = timeout;
        }

        boolean getTimedOut() {
            return timedOut;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(timeout);
                synchronized(JREventQueue.this) {
                    timedOut = true;
                    JREventQueue.this.notifyAll();
                }
            } catch (InterruptedException exc) {}
        }
    }
}
