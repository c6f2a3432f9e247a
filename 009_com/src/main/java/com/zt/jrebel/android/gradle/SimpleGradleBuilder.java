/*
 * Runs one named Gradle task for a module and variant, opening a fresh Gradle project for each run
 * and closing it afterwards.
 */
package com.zt.jrebel.android.gradle;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public class SimpleGradleBuilder implements  GradleBuilder{
    private final Path javaHome;
    private final Path moduleRoot;
    private final String applicationVariant;
    private final String modulePath;


    public SimpleGradleBuilder(Path gradleJavaHome, Path moduleRoot, String applicationVariant, String modulePath) {
        this.javaHome = gradleJavaHome;
        this.moduleRoot = moduleRoot;
        this.applicationVariant = applicationVariant;
        this.modulePath = modulePath;
    }

    @Override
    public GradleBuildResult buildForlayout() throws Exception {
        return runGradleTask("jrebelPrepare");
    }

    @Override
    public GradleBuildResult buildForReloading() throws Exception {
        return runGradleTask("jrebelCompile");
    }


    /**
     * Builds the task path from modulePath, a colon if one is not already trailing, the task name
     * and the capitalized variant. For example, ':app' with variant 'debug' gives
     * ':app:jrebelPrepareDebug', while ':' gives ':jrebelPrepareDebug'.
     */
    private GradleBuildResult runGradleTask(String rebelTask) throws Exception {
        StringBuilder jrebelTaskPathBld = new StringBuilder(modulePath);

        if (!modulePath.endsWith(":")) {
            jrebelTaskPathBld.append(":");
        }
        jrebelTaskPathBld.append(rebelTask);
        jrebelTaskPathBld.append(StringUtils.capitalize(applicationVariant));


        // Build failures come back inside the result. Exceptions thrown here come from opening the
        // connection, creating the launcher or closing the project.
        try (GradleProject gradleProject = Gradle.obtainProject(this.javaHome, this.moduleRoot)) {
            return gradleProject.build(jrebelTaskPathBld.toString()).invoke();
        }
    }

}
