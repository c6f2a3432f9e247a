/*
 * Wraps a JDI event queue. When the configuration asks for event pumping, the constructor starts a
 * daemon thread that keeps taking event sets from the underlying queue, wraps them and appends
 * them to a local list; remove then takes from that list, waiting on this object's monitor, with
 * an optional timer thread for timeouts. Otherwise remove simply delegates and wraps. The pump
 * survives several per-event exceptions. A disconnect or any other Throwable closes the queue, and
 * once the list is drained, waiters get VMDisconnectedException. An interrupt of the pump reaches
 * the next waiting remover as an InterruptedException.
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
   * A field initializer, so the value is already set when the constructor decides whether to start
   * the pump.
   */
  private final boolean pumpEvents = Configuration.getInstance().pumpEvents();
  /**
   * Guarded by this object's monitor; it is set by the pump and cleared by the first waiter that
   * sees it.
   */
  private boolean interrupted; // set when the pump thread is interrupted while reading events

  private static final Logger log = Logger.getLogger("evqueue");

  public JREventQueue(final JRVirtualMachine virtualMachine, final EventQueue underlying) {
    super(virtualMachine, underlying);
    if (pumpEvents) {
      pumpEvents();
    }
  }

  protected EventQueue underlying() {
    return (EventQueue)super.underlying();
  }

  private void pumpEvents() {
    Thread t = new Thread("rebel-jdi-event-pump") {
      public void run() {
        log.log("rebel-jdi-event-pump started runnig");
        try {
          while (true) {
            try {
              // Blocks on the underlying queue; each set that arrives is wrapped before it is
              // appended, so removers only ever see wrapped sets.
              enqueue(JREventWrapper.wrap(jrVirtualMachine(), underlying().remove()));
            } catch (InterruptedException e) {
              // The loop keeps running after an interrupt; it only signals waiting removers.
              interruptQueue();
            } catch (VMOutOfMemoryException vmme) {
              log.log("VMOutOfMemoryException encountered... we will survive");
              log.error(vmme);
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
        } catch (VMDisconnectedException e) {
          log.log("VM disconnected");
          // Wakes all waiters; sets already queued can still be removed before
          // VMDisconnectedException is thrown.
          closeQueue();
        } catch (Throwable t) {
          // for unexpected exceptions, close the queue
          log.log("Unrecoverable error encountered, rebel-jdi-event-pump stopped");
          log.error(t);
          closeQueue();
        }
      }
    };
    // As a daemon, the blocked pump thread does not keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  private synchronized void interruptQueue() {
    interrupted = true;
    notifyAll();
  }

  private synchronized void closeQueue() {
    closed = true;
    notifyAll();
  }

  public EventSet remove() throws InterruptedException {
    try {

      if (pumpEvents) {
        // A timeout of 0 means no timer thread, so the call waits until an event set arrives or
        // the queue closes.
        return removeFromOurQueue(0);
      } else {
        return JREventWrapper.wrap(jrVirtualMachine(), underlying().remove());
      }

    } catch (InterruptedException ex) {
      // Rethrown directly so the caller sees the interrupt, while every other Throwable goes
      // through ExceptionFilter.
      throw ex;
    } catch (Throwable thr) {
      return (EventSet)ExceptionFilter.processException(this, thr);
    }
  }

  public EventSet remove(final long timeout) throws InterruptedException {
    try {

      if (pumpEvents) {
        // A negative timeout is clamped to 0, so remove(-5) waits with no limit, just like
        // remove().
        return removeFromOurQueue(Math.max(timeout, 0));
      } else {
        return JREventWrapper.wrap(jrVirtualMachine(), underlying().remove(timeout));
      }

    } catch (InterruptedException ex) {
      throw ex;
    } catch (Throwable thr) {
      return (EventSet)ExceptionFilter.processException(this, thr);
    }
  }

  // Queue of events which are ready to be processed.
  private final LinkedList<EventSet> eventSets = new LinkedList<EventSet>();

  // true if closed
  private boolean closed = false;

  /**
   * Skips empty event sets and returns null only when the timeout expires with nothing queued.
   */
  public EventSet removeFromOurQueue(long timeout) throws InterruptedException {
    EventSet es;

    do {
      es = doRemove(timeout);
    } while (es != null && es.isEmpty());

    return es;
  }

  private TimerThread startTimerThread(long timeout) {
    TimerThread timerThread = new TimerThread(timeout);
    timerThread.setDaemon(true);
    timerThread.start();
    return timerThread;
  }

  /**
   * Sleeps for the timeout, then sets timedOut under the queue's monitor and wakes waiters; if it
   * is interrupted first, it ends without notifying anyone.
   */
  private final class TimerThread extends Thread {
    private boolean timedOut = false;
    private long timeout;

    TimerThread(long timeout) {
      this.timeout = timeout;
    }

    boolean getTimedOut() {
      return timedOut;
    }

    public void run() {
      try {
        Thread.sleep(this.timeout);
        synchronized (JREventQueue.this) {
          timedOut = true;
          JREventQueue.this.notifyAll();
        }
      } catch (InterruptedException e) {}
    }
  }

  /**
   * Keeps waiting only while the queue is open, the list is empty and any timer has not yet fired.
   */
  private boolean shouldWait(TimerThread timerThread) {
    return !closed && eventSets.isEmpty()
               && ((timerThread == null) || !timerThread.getTimedOut());
  }

  private EventSet doRemove(final long timeout) throws InterruptedException {
    EventSet es = null;

    // If nothing is waiting to be read from the event queue, wait.
    synchronized (JREventQueue.this) {
      // Fast path: a queued set is returned at once, without starting a timer.
      if (!eventSets.isEmpty()) { // Are events enqueued?
        es = eventSets.removeFirst();
      } else { // If events are not enqueued then block.
        TimerThread timerThread = null;

        try {
          if (timeout > 0) {
            timerThread = startTimerThread(timeout);
          }
          while (shouldWait(timerThread)) {
            JREventQueue.this.wait();
            if (interrupted) {
              interrupted = false;
              // The flag is cleared before throwing, so one waiter receives the interrupt and the
              // others go on waiting.
              throw new InterruptedException();
            }
          }
        } finally {
          // stop the timer thread if it has not timed out yet
          boolean timedOut = (timerThread == null) || timerThread.getTimedOut();
          // Interrupting an unexpired timer stops it from waking waiters later for a call that has
          // already returned.
          if (timerThread != null && !timedOut) {
            timerThread.interrupt();
          }
        }

        // After the wait, an empty and closed queue throws, while an empty open queue means the
        // timer fired and null is returned; for example, remove(100) with no events returns null
        // after about 100 ms.
        if (eventSets.isEmpty()) { // If still empty,
          if (closed) {
            throw new VMDisconnectedException();
          }
        } else { // Not empty -- we can proceed
          es = eventSets.removeFirst();
        }
      }
    }

    return es;
  }

  // Enqueue a single event set
  private synchronized void enqueue(EventSet eventSet) {
    // notifyAll wakes every waiter; one takes the set and the rest find the list empty again and
    // go back to waiting.
    eventSets.add(eventSet);
    notifyAll();
  }
}
