/*
 * Mutable build result that the invoke builder fills in. It collects the task names, the success
 * flag, any exception and the build's console text.
 */
package com.zt.jrebel.android.gradle;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class JrGradleBuildResult implements GradleBuildResult {

    /**
     * Standard output and standard error both write into this one buffer, so text from the two
     * streams is interleaved in the order it was written.
     */
    private ByteArrayOutputStream combinedOutput;
    private Exception failure;
    private boolean success;
    private String[] tasks;

    JrGradleBuildResult() {
        this.combinedOutput = new ByteArrayOutputStream(8 * 1024);
    }

    @Override
    public String getOutput() {
        // Decodes everything buffered so far as UTF-8 on each call.
        return new String(this.combinedOutput.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean wasSuccess() {
        return this.success;
    }

    @Override
    public Throwable getFailure() {
        return this.failure;
    }

    @Override
    public String[] getTasks() {
        return this.tasks;
    }

    void setFailure(Exception failure) {
        this.failure = failure;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    void setTasks(String[] tasks) {
        this.tasks = tasks;
    }

    OutputStream getStdErrConsumer() {
        return this.combinedOutput;
    }

    OutputStream getStdOutConsumer() {
        return this.combinedOutput;
    }
}
