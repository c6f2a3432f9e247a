/*
 * Dumps a device's logcat buffer to a stream through the session's adb command, and offers a
 * line-by-line detector that flags one specific NullPointerException shutdown message in such
 * output.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.adb.AdbTimeoutException;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.stream.LogOutputStream;

public class LogcatReader {

    public static final Logger LOG = LoggerFactory.getLogger(LogcatReader.class);
    /**
     * -d dumps the current buffer and exits instead of following it; -v time prefixes each line
     * with a timestamp.
     */
    static final String[] LOGCAT_ARGS = new String[]{"logcat", "-d", "-v", "time"};
    final DeviceSession adb;

    public LogcatReader(DeviceSession adb) {
        this.adb = adb;
    }

    public void dumpTo(OutputStream outputStream) {
        try {
            // The run is capped at ten seconds and a timeout is swallowed, so dumpTo returns
            // normally after one.
            AdbRunner.execute(adb.command(LOGCAT_ARGS).redirectOutput(outputStream).timeout(10L, TimeUnit.SECONDS));
        } catch (AdbTimeoutException e) {
            /* ignore it */
        }
    }

    public static final class ShutdownLineDetector extends LogOutputStream {

        /**
         * Volatile so a thread other than the one feeding lines sees the flag; it is only ever
         * set, never cleared.
         */
        private volatile boolean found;

        private ShutdownLineDetector() {
        }

        @Override
        protected void processLine(String line) {
            boolean shutdownError = line.contains("java.lang.NullPointerException: Attempt to invoke interface method 'void android.app.IUiAutomationConnection.shutdown()' on a null ");
            if (shutdownError) {
                found = true;
                LOG.debug("Found line: {}", line);
            }
        }

        public static boolean isFound(ShutdownLineDetector w) {
            return w.found;
        }
    }}
