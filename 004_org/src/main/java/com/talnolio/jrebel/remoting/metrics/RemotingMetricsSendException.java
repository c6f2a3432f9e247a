/*
 * Wraps a failure that happened while metrics were being forwarded. When a cause is present,
 * toString returns the cause's full stack trace as text; otherwise it returns the default form.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RemotingMetricsSendException extends Exception {

    public RemotingMetricsSendException(Exception e) {
        super(e);
    }

    @Override
    public String toString() {
        Throwable cause = getCause();
        if (cause != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            cause.printStackTrace(pw);
            pw.flush();
            pw.close();
            return sw.toString();
        }
        return super.toString();
    }

}
