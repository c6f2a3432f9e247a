/*
 * Runs the prepare or compile task of one configuration by building a qualified task name and
 * executing it over a new project connection that is closed after each run.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public class GradleTaskRunner {
    final Path javaHome;
    final Path projectDir;
    final String configName;
    final String taskPrefix;

    public BuildResult prepare() {
        return runTask("jrebelPrepare");
    }

    public BuildResult compile() {
        return runTask("jrebelCompile");
    }

    public GradleTaskRunner(Path javaHome, Path projectDir, String configName, String taskPrefix) {
        this.javaHome = javaHome;
        this.projectDir = projectDir;
        this.configName = configName;
        this.taskPrefix = taskPrefix;
    }

    BuildResult runTask(String taskName) {
        // Builds prefix + ':' + task + capitalized config; e.g. prefix ':app', task 'compile' and
        // config 'debug' give ':app:compileDebug', and a prefix already ending in ':' gets no
        // second colon.
        StringBuilder taskNameBuilder = new StringBuilder(taskPrefix);
        if (!taskPrefix.endsWith(":")) {
            taskNameBuilder.append(":");
        }
        taskNameBuilder.append(taskName);
        taskNameBuilder.append(StringUtils.capitalize(configName));

        // A new connection per call, closed by try-with-resources on the same thread, which the
        // connection's thread check requires.
        try (GradleSession session = new GradleConnection(javaHome, projectDir)) {
            return session.newBuild(taskNameBuilder.toString()).run();
        } catch (Exception e) {
            // Failures while opening or closing the connection propagate unchanged; a failing
            // build is instead reported inside the returned BuildResult.
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions from AutoCloseable.close() without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
