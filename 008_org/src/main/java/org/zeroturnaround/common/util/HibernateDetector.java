/*
 * Schedules one background task on the shared scheduler every 5 seconds that notices when the gap
 * between two runs grows far beyond that period, such as after the process was suspended. A lazily
 * created singleton guards start so the task is scheduled at most once.
 */
package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class HibernateDetector {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);
    private static HibernateDetector instance = null;
    private boolean started = false;


    public static synchronized HibernateDetector getInstance() {
        if (instance == null) {
            instance = new HibernateDetector();
        }
        return instance;
    }

    public synchronized boolean start() {
        // Second and later calls return false without scheduling again.
        if (started) {
            return false;
        }
        started = true;
        final Runnable r = new Runnable() {
            final long allowedError = 15000;
            long beforeRun = System.currentTimeMillis();

            @Override
            public void run() {
                final long currentTime = System.currentTimeMillis();
                // With a 5 s period, only a gap above 15000 ms is logged: a last run at t=0 and
                // this one at t=20000 logs delta 20000. beforeRun is updated on every run, so each
                // gap is measured only from the previous run.
                if (currentTime > beforeRun + allowedError) {
                    log.info("hibernate detected. delta {}", (currentTime - beforeRun));
                }
                beforeRun = currentTime;

            }
        };
        log.trace("starting... at {}", System.currentTimeMillis());
        SharedScheduler.getExecutor().scheduleAtFixedRate(r, 5, 5, TimeUnit.SECONDS);
        return true;
    }

}
