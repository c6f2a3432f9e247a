/*
 * Keeps a nesting counter separately for each thread: the ThreadLocal gives every thread its own
 * MonitorHolder, enter and exit move its count, and isActive reports a count above zero.
 * saveAndExit pushes the current count onto a per-thread stack and zeroes it, and restoreAndEnter
 * pops it back. The two must therefore come in matching pairs, with the count back at zero before
 * restoring.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import java.util.ArrayList;
import java.util.List;

public class CountingMonitor
{
    static class MonitorHolder
    {
        int count = 0;
        /**
         * Used as a stack: saved levels are appended and removed from the end, so nested save and
         * restore pairs unwind in reverse order.
         */
        List<Integer> savedCounts = new ArrayList<Integer>();
    }

    static class Monitor extends ThreadLocal
    {
        public MonitorHolder value()
        {
            return (MonitorHolder) get();
        }

        public void enter()
        {
            value().count++;
        }

        public void exit()
        {
            value().count--;
        }

        public boolean isActive()
        {
            return value().count > 0;
        }

        public void restoreAndEnter()
        {
            MonitorHolder v = value();
            // Restoring without a prior save fails, as does restoring while the thread is still
            // inside a nested enter; for example, a count of 1 at this point throws.
            if (v.savedCounts.isEmpty()) throw new IllegalStateException("Cannot restore monitor counter, no saved counters");
            if (v.count != 0) throw new IllegalStateException("Counter is expected to be 0 but is: " + value().count);
            v.count = v.savedCounts.remove(v.savedCounts.size() - 1);
        }

        public void saveAndExit()
        {
            MonitorHolder v = value();
            v.savedCounts.add(v.count);
            v.count = 0;
        }

        @Override
        protected Object initialValue()
        {
            return new MonitorHolder();
        }
    }

    /**
     * Each CountingMonitor owns its own ThreadLocal, so two instances never share counts, even on
     * the same thread.
     */
    private final Monitor monitor = new Monitor();

    public void enter()
    {
        monitor.enter();
    }

    public void exit()
    {
        monitor.exit();
    }

    public boolean isActive()
    {
        return monitor.isActive();
    }

    public int level()
    {
        MonitorHolder v = monitor.value();
        return v.count;
    }

    public void enter(int n)
    {
        MonitorHolder v = monitor.value();
        v.count += n;
    }

    public void exit(int n)
    {
        MonitorHolder v = monitor.value();
        v.count -= n;
    }

    public void restoreAndEnter()
    {
        monitor.restoreAndEnter();
    }

    public void saveAndExit()
    {
        monitor.saveAndExit();
    }
}
