package com.zt.jrebel.android.gradle;

import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * A {@link Callable} implementation that wraps the creation of a {@link GradleProject} instance needed to run a
 * gradle build process through the Gradle tooling API, closing the project afterwards.
 */
class GradleBuildCallable implements Callable<GradleBuildResult> {

    private final Path javaHome;
    private final Path moduleRoot;
    private final String[] tasks;

    GradleBuildCallable(Path javaHome, Path moduleRoot, String[] tasks) {
        this.javaHome = javaHome;
        this.moduleRoot = moduleRoot;
        this.tasks = tasks;
    }

    /**
     * The project is created, used and closed on the same thread, as JrGradleProjectImpl requires.
     */
    @Override
    public GradleBuildResult call() throws Exception {
        // try-with-resources closes the connection even when build or invoke throws.
        try (GradleProject project = Gradle.obtainProject(this.javaHome, this.moduleRoot)) {
            return project.build(this.tasks).invoke();
        }
    }

}
