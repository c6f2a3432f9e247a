/*
 * Creates daemon threads named "rebel-leaseManager-" followed by a counter, for the LeaseManager
 * executor.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class LeaseThreadFactory
    implements ThreadFactory
{
    private final AtomicInteger counter = new AtomicInteger(0);

    public final Thread newThread(Runnable r)
    {
        Thread t = new Thread(r, getName());
        // Daemon threads do not keep the JVM from exiting.
        t.setDaemon(true);
        return t;
    }

    private String getName()
    {
        // incrementAndGet keeps names unique across threads; the first is "rebel-leaseManager-1",
        // the next "-2".
        int counterValue = counter.incrementAndGet();
        return "rebel-leaseManager-" + counterValue;
    }
}
