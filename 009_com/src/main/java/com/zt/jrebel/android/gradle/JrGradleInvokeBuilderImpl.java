/*
 * Wraps one tooling-API build launcher for a fixed task list. The tasks and Java home are set at
 * construction, and options are added through chained calls. Invoke then runs the build and
 * captures its output into a fresh result.
 */
package com.zt.jrebel.android.gradle;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.ProjectConnection;

class JrGradleInvokeBuilderImpl implements GradleInvokeBuilder {

    private final BuildLauncher launcher;
    private final String[] tasks;
    /**
     * JVM arguments accumulate across withJvmArgs calls and reach the launcher only when invoke
     * runs.
     */
    private final List<String> jvmArgs;

    public JrGradleInvokeBuilderImpl(Path javaHome, ProjectConnection connection, String ...tasks) {
        this.launcher = connection.newBuild()
                .forTasks(tasks)
                .setJavaHome(javaHome.toFile());

        this.jvmArgs = new ArrayList<>();
        this.tasks = tasks;
    }

    @Override
    public GradleInvokeBuilder withArgs(String... args) {
        this.launcher.withArguments(args);
        return this;
    }

    @Override
    public GradleInvokeBuilder withJvmArgs(String... args) {
        this.jvmArgs.addAll(Arrays.asList(args));
        return this;
    }

    @Override
    public GradleBuildResult invoke() {
        this.launcher.setJvmArguments(this.jvmArgs.toArray(new String[this.jvmArgs.size()]));

        JrGradleBuildResult result = new JrGradleBuildResult();
        result.setTasks(this.tasks);

        try {
            this.launcher.setStandardError(result.getStdErrConsumer());
            this.launcher.setStandardOutput(result.getStdOutConsumer());
            // Colour is turned off so the captured text carries no terminal escape codes.
            this.launcher.setColorOutput(false);
            this.launcher.run();

            result.setSuccess(true);

        } catch (Exception e) {
            // A failed run is reported through the result instead of being thrown, so callers must
            // check wasSuccess.
            result.setSuccess(false);
            result.setFailure(e);
        }

        return result;
    }
}
