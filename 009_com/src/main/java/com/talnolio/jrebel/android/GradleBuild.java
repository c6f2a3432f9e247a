/*
 * Configures and runs one build of the given tasks over a tooling-API project connection,
 * capturing its output in a BuildResult. The constructor sets the tasks and Java home on the
 * launcher; jvmArguments may be filled in before run(), which copies them into the launcher.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.ProjectConnection;

public class GradleBuild {
    final BuildLauncher launcher;
    final List<String> jvmArguments;
    final String[] tasks;

    public GradleBuild(Path javaHome, ProjectConnection connection, String... tasks) {
        this.launcher = connection.newBuild().forTasks(tasks).setJavaHome(javaHome.toFile());
        this.jvmArguments = new ArrayList<>();
        this.tasks = tasks;
    }

    public BuildResult run() {
        // Copied at run time, so arguments added after construction still apply.
        launcher.setJvmArguments(jvmArguments.toArray(new String[]{}));
        BuildResult result = new BuildResult();
        try {
            launcher.setStandardError(result.getErrorStream());
            launcher.setStandardOutput(result.getOutputStream());
            launcher.setColorOutput(false);
            launcher.run();
            result.setSuccess(true);
        } catch (Exception exception) {
            result.setSuccess(false);
            result.setException(exception);
        }
        return result;
    }
}
