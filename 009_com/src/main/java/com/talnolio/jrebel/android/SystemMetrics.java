/*
 * Reads host hardware figures from the JVM: total physical memory through the com.sun.management
 * bean, and the available processor count.
 */
package com.talnolio.jrebel.android;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMetrics {

  private static final Logger LOG = LoggerFactory.getLogger(SystemMetrics.class);

  public static Long getTotalRamBytes(boolean verbose) {
    Long totalRam = null;
    try {
      // The cast fails on a JVM whose bean lacks this extension; any failure is caught and null is
      // returned.
      totalRam = ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
      if (verbose) {
        LOG.debug("Total RAM size: {} MB", totalRam / (1024.0 * 1024));
        // In verbose mode this also prints the current thread's stack to standard error.
        Thread.dumpStack();
      }
    } catch (Throwable e) {
      if (verbose) {
        LOG.debug("Could not detect RAM size: {}", e.toString());
      }
    }
    return totalRam;
  }

  static int getCoreCount() {
    return Runtime.getRuntime().availableProcessors();
  }

}
