/*
 * Holds one tooling-API connection to the project directory, which the constructor opens and close
 * shuts. Task listing and build launchers both go through this connection. The constructing
 * thread's id is recorded, and every public method rejects calls from any other thread with an
 * IllegalStateException.
 */
package com.zt.jrebel.android.gradle;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.gradle.jarjar.org.apache.commons.io.output.NullOutputStream;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.gradle.tooling.model.GradleTask;

class JrGradleProjectImpl implements GradleProject {

    final ProjectConnection connection;
    final Path javaHome;
    final Path modulePath;
    final long threadId;

    JrGradleProjectImpl(Path javaHome, Path modulePath) {
        this.threadId = Thread.currentThread().getId();
        this.javaHome = javaHome;
        this.modulePath = modulePath;
        this.connection = GradleConnector.newConnector().forProjectDirectory(modulePath.toFile()).connect();
    }

    @Override
    public List<String> getTasks() {
        checkThread();
        List<String> tasks = new ArrayList<>();
        Queue<org.gradle.tooling.model.GradleProject> toProcess = new LinkedList<>();
        // Fetches the root project model with its output discarded, then walks the project tree
        // breadth first.
        toProcess.add(connection.model(org.gradle.tooling.model.GradleProject.class)
                .setJavaHome(javaHome.toFile())
                .setStandardOutput(new NullOutputStream())
                .setStandardError(new NullOutputStream())
                .get());

        while (!toProcess.isEmpty()) {
            org.gradle.tooling.model.GradleProject curr = toProcess.remove();
            // A project matches when its build script's folder equals modulePath. Path.equals
            // compares the paths as given without resolving them, so both must be in the same
            // form.
            if (!curr.getBuildScript().getSourceFile().getParentFile().toPath().equals(modulePath)) {
                for (org.gradle.tooling.model.GradleProject p : curr.getChildren()) {
                    toProcess.add(p);
                }
            } else {
                for(GradleTask task : curr.getTasks()) {
                    tasks.add(task.getPath());
                }
                // Stops at the first match; if no project matches, the whole tree is walked and an
                // empty list is returned.
                break;
            }
        }
        return tasks;
    }

    @Override
    public GradleInvokeBuilder build(String ...tasks) {
        checkThread();
        return new JrGradleInvokeBuilderImpl(javaHome, connection, tasks);
    }

    @Override
    public void close() throws Exception {
        checkThread();
        this.connection.close();
    }

    private void checkThread() throws IllegalStateException {
        if (Thread.currentThread().getId() != threadId) {
            throw new IllegalStateException("Invoked on an unexpected thread! Gradle tooling API is not thread safe.");
        }
    }

}
