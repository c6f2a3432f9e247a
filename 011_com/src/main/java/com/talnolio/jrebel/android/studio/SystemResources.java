/*
 * Reads total physical memory and processor count once, in a static initializer, and serves the
 * cached values to package callers.
 */
package com.talnolio.jrebel.android.studio;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemResources {
    private static final Logger logger = LoggerFactory.getLogger(SystemResources.class);
    /**
     * Holds null when the memory size could not be read.
     */
    private static Long totalMemoryBytes;
    private static int cpuCount;

    static {
        totalMemoryBytes = readTotalMemory();
        // The processor count is captured once at class load, so later changes are not reflected.
        cpuCount = Runtime.getRuntime().availableProcessors();
    }

    private static Long readTotalMemory() {
        Long ram = null;

        try {
            // The cast targets the com.sun.management interface. Catching Throwable covers
            // runtimes whose bean is not that type, leaving ram null.
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            ram = os.getTotalPhysicalMemorySize();
            logger.debug("Total RAM size: {} MB", ram / (1024.0 * 1024));
        } catch (Throwable t) {
            logger.debug("Could not detect RAM size: {}", t.toString());
        }
        return ram;
    }

    static Long getTotalMemory() {
        return totalMemoryBytes;
    }

    static int getCpuCount() {
        return cpuCount;
    }
}
