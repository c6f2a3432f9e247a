/*
 * Collects a build's output in one UTF-8 buffer together with a success flag and any exception.
 * Its setters and stream getters are package-private, so only code in this package fills it in.
 */
package com.talnolio.jrebel.android;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BuildResult {
    /**
     * Both stream getters return this same buffer, so error and standard output text end up in one
     * string.
     */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(8_192);
    boolean success;
    Exception exception;

    public String getOutput() {
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public boolean isSuccess() {
        return success;
    }

    public Throwable getException() {
        return exception;
    }

    BuildResult() {
    }

    void setException(Exception exception) {
        this.exception = exception;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    OutputStream getErrorStream() {
        return buffer;
    }

    OutputStream getOutputStream() {
        return buffer;
    }

}
