/*
 * Debounces repeated requests. Each scheduleTrigger call starts, or restarts, a delay of sleepTime
 * milliseconds on a single daemon worker thread. onTrigger fires only once the calls have stopped
 * for that long. The pending state is the action's scheduled flag, which the caller and the worker
 * share. The worker is created on the first request and then loops forever, waiting on its job's
 * monitor while nothing is pending.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

import java.util.concurrent.TimeUnit;

public class TriggerBuffer {
    /**
     * Used only to number the worker thread names, and shared by every buffer.
     */
    private static int threadCounter = 0;

    private volatile TriggerJob job;
    private final TriggerAction triggerAction;
    private final int sleepTime;

    public TriggerBuffer(TriggerAction triggerAction, int waitingTimeMilliseconds) {
        this.sleepTime = waitingTimeMilliseconds;
        this.triggerAction = triggerAction;
    }

    public void scheduleTrigger() {
        synchronized (this) {
            if (job == null) job = new TriggerJob(triggerAction);
        }

        // When a request is already pending, interrupting the worker's sleep restarts the
        // countdown. With 500 ms, calls at 0 and 300 ms fire onTrigger at about 800 ms.
        if (triggerAction.getScheduled()) {
            job.interrupt();
        } else {
            triggerAction.setScheduled(true);
            synchronized (job) {
                // The worker is woken only if it is already waiting. If it has not reached wait
                // yet, it sees the flag set and skips the wait.
                if (job.thread.getState().equals(Thread.State.WAITING)) {
                    job.notify();
                }
            }
        }
    }

    public void halt() {
        if (job != null) {
            // Clearing the flag after the interrupt sends the worker back to waiting without
            // firing.
            job.interrupt();
            triggerAction.setScheduled(false);
        }
    }

    private final class TriggerJob implements Runnable {
        private final TriggerAction triggerAction;
        private final Thread thread;

        private volatile boolean locked = false;

        public TriggerJob(TriggerAction triggerAction) {
            this.triggerAction = triggerAction;
            thread = new Thread(this, "TriggerJob-" + (++threadCounter));
            thread.setDaemon(true);
            thread.start();
        }

        public void interrupt() {
            // While onTrigger runs, locked is true, so interrupts are ignored and the callback is
            // not cut short.
            if (!locked) {
                thread.interrupt();
            }
        }


        public void run() {
            while (true) {
                synchronized (this) {
                    try {
                        if (!triggerAction.getScheduled()) {
                            wait();
                        }
                        TimeUnit.MILLISECONDS.sleep(sleepTime);
                        locked = true;
                        // The flag is cleared before the callback, so a request that arrives
                        // during onTrigger schedules one more round.
                        triggerAction.setScheduled(false);
                        triggerAction.onTrigger();
                        locked = false;
                    } catch (InterruptedException e) {
                        locked = false;
                    }
                }
            }
        }
    }

}
