/*
 * Reads the device clock with "adb shell date" and writes it to the debug log; a nonzero exit, the
 * 30-second timeout or any other failure is logged and swallowed, so callers never get an
 * exception.
 */
package com.talnolio.jrebel.android;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessOutput;

/**
 * Logs the current date reported by the device.
 */
public class DeviceDateReader {
    private static final Logger logger = LoggerFactory.getLogger(DeviceDateReader.class);

    public static void logDeviceDate(DeviceSession adb) {
        try {
            ProcessOutput output = AdbRunner.execute(adb.command("shell", "date").exitValueNormal().readOutput(true).timeout(30, TimeUnit.SECONDS).setMessageLogger(MessageLoggers.TRACE))
                    .getOutput();
            // The raw output goes through the decoration filter before logging.
            String date = AdbOutputFilters.decorationFilter.filter(output);
            logger.debug("Device date: {}", date);
        } catch (Exception ex) {
            logger.debug("Could not read device date:", ex);
        }
    }
}
