/*
 * Opens a tooling-API connection to a project directory and hands out builds that use a fixed Java
 * home. It records the thread that created it and rejects newBuild and close on any other thread.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;

public final class GradleConnection implements GradleSession {
    private ProjectConnection connection;
    private Path javaHome;
    /**
     * Id of the constructing thread; checkThread compares the current thread's id against it.
     */
    private long ownerThreadId;

    public GradleConnection(Path javaHome, Path projectDir) {
        this.ownerThreadId = Thread.currentThread().getId();
        this.javaHome = javaHome;
        this.connection = GradleConnector.newConnector().forProjectDirectory(projectDir.toFile()).connect();
    }

    @Override
    public final GradleBuild newBuild(String... tasks) {
        checkThread();
        return new GradleBuild(javaHome, connection, tasks);
    }

    @Override
    public final void close() {
        checkThread();
        connection.close();
    }

    private void checkThread() {
        // Throws before touching the connection, so a call from the wrong thread leaves it
        // untouched.
        if (Thread.currentThread().getId() != ownerThreadId) {
            throw new IllegalStateException("Invoked on an unexpected thread! Gradle tooling API is not thread safe.");
        }
    }
}
